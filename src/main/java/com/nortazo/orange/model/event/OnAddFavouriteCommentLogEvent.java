/*
 * Carries a full Comment object, set once by the constructor and read through getComment.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.Comment;

public class OnAddFavouriteCommentLogEvent {

    private Comment comment;

    public OnAddFavouriteCommentLogEvent(Comment comment) {
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}
