/*
 * Holds one comment id, set by the constructor and never changed, for a bookmark being added.
 */
package com.nortazo.orange.model.event;

public class OnAddBookmarkCommentEvent {

    private String commentId;

    public OnAddBookmarkCommentEvent(String commentId) {
        this.commentId = commentId;
    }

    public String getCommentId() {
        return commentId;
    }
}
