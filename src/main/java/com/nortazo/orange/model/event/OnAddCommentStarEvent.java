/*
 * Holds a comment id, star count and plus value from the constructor; bookId is the only field
 * with a setter.
 */
package com.nortazo.orange.model.event;

public class OnAddCommentStarEvent {

    private String commentId, bookId;
    private long starCount;
    private int plus;

    /**
     * Leaves bookId null, so a reader gets null from getBookId unless setBookId was called after
     * construction.
     */
    public OnAddCommentStarEvent(String commentId, long starCount, int plus) {
        this.commentId = commentId;
        this.starCount = starCount;
        this.plus = plus;
    }

    public String getCommentId() {
        return commentId;
    }

    public long getStarCount() {
        return starCount;
    }

    public int getPlus() {
        return plus;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }
}
