/*
 * Carries a whole Comment object, not just an id, so a reader of the event has every field of the
 * comment.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.Comment;

public class OnAddBookmarkCommentLogEvent {

    private Comment comment;

    public OnAddBookmarkCommentLogEvent(Comment comment) {
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}
