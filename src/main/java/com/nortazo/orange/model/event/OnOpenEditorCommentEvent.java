/*
 * Wraps one Comment reference, set in the constructor and returned as-is by getComment.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.Comment;

public class OnOpenEditorCommentEvent {
    private Comment comment;

    public OnOpenEditorCommentEvent(Comment comment) {
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}
