/*
 * Holds one comment id for a favourite to remove; no setter exists.
 */
package com.nortazo.orange.model.event;

public class OnDeleteFavouriteCommentEvent {

    private String commentId;

    public OnDeleteFavouriteCommentEvent(String commentId) {
        this.commentId = commentId;
    }

    public String getCommentId() {
        return commentId;
    }
}
