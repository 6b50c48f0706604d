/*
 * Holds a comment id and an optional book id, with no setters to change either.
 */
package com.nortazo.orange.model.event;

public class OnDeleteCommentEvent {

    private String commentId, bookId;

    /**
     * This form leaves bookId null, so a reader of getBookId must allow for null.
     */
    public OnDeleteCommentEvent(String commentId) {
        this.commentId = commentId;
    }

    public OnDeleteCommentEvent(String commentId, String bookId) {
        this.commentId = commentId;
        this.bookId = bookId;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getBookId() {
        return bookId;
    }
}
