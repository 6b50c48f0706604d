/*
 * Wraps one Comment, stored by reference at construction and returned unchanged by getComment.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.Comment;

public class OnNewRealtimeCommentEvent {
    private Comment comment;

    public OnNewRealtimeCommentEvent(Comment comment) {
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}
