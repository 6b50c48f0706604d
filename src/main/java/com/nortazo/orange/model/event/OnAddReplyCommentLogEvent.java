/*
 * Pairs a parent comment with its reply, both full Comment objects, fixed at construction.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.Comment;

public class OnAddReplyCommentLogEvent {

    private Comment parentComment;
    private Comment childComment;

    /**
     * Parent comes first and child second; both are Comment, so a swapped call compiles without
     * error.
     */
    public OnAddReplyCommentLogEvent(Comment parentComment, Comment childComment) {
        this.parentComment = parentComment;
        this.childComment = childComment;
    }

    public Comment getParentComment() {
        return parentComment;
    }

    public Comment getChildComment() {
        return childComment;
    }
}
