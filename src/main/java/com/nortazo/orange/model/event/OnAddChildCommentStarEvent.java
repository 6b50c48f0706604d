/*
 * Holds a parent comment id, a child comment id, a star count and an int plus value, all fixed at
 * construction.
 */
package com.nortazo.orange.model.event;

public class OnAddChildCommentStarEvent {

    private String parentCommentId, commentId;
    private long starCount;
    private int plus;

    /**
     * The parent id comes before the child id; both are String, so swapping them is not caught by
     * the compiler.
     */
    public OnAddChildCommentStarEvent(String parentCommentId, String commentId, long starCount, int plus) {
        this.parentCommentId = parentCommentId;
        this.commentId = commentId;
        this.starCount = starCount;
        this.plus = plus;
    }

    public String getParentCommentId() {
        return parentCommentId;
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
}
