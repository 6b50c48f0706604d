/*
 * Holds one comment id for a bookmark to remove, set once by the constructor.
 */
package com.nortazo.orange.model.event;

public class OnDeleteBookmarkCommentEvent {

    private String commentId;

    public OnDeleteBookmarkCommentEvent(String commentId) {
        this.commentId = commentId;
    }

    public String getCommentId() {
        return commentId;
    }
}
