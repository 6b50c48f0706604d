/*
 * Pairs each search comment option with a CommentType; ALL carries null, so both getters return
 * null for it, while the others return the constant and its name.
 */
package com.nortazo.orange.model;

/**
 * Type of comment.
 */
public enum SearchCommentType {
    ALL(null),
    NORMAL(CommentType.normal),
    REVIEW(CommentType.review),
    QUOTE(CommentType.quote);

    private CommentType type;

    SearchCommentType(CommentType type) {
        this.type = type;
    }

    public CommentType getType() {
        return type;
    }

    public String getTypeAsString() {
        if (type == null) return null;
        return type.name();
    }
}
