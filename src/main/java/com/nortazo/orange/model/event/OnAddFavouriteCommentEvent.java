/*
 * Holds one comment id for a favourite being added; set once by the constructor.
 */
package com.nortazo.orange.model.event;

public class OnAddFavouriteCommentEvent {

    private String commentId;

    public OnAddFavouriteCommentEvent(String commentId) {
        this.commentId = commentId;
    }

    public String getCommentId() {
        return commentId;
    }
}
