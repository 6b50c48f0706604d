/*
 * Carries one comment's ids, type, text, quoted passage, author, access level, statistics, extras,
 * replies and timestamps, with plain accessors. Equality and hashing depend on id alone. Replies
 * nest as Comment objects, so a reply can hold replies of its own.
 */
package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Comments (and reviews shown as comments) are equal when their ids are equal. userComments holds
 * the replies by id; adminComments the answers of the team.
 */
public class Comment implements Serializable {
    private String id;
    private String bookId;
    /**
     * parentId and bookId are separate fields; nothing here checks that a parent belongs to the
     * same book.
     */
    private String parentId;
    private CommentType type;
    private String content;
    /**
     * Kept apart from content, so text can be quoted alongside the comment.
     */
    private String quote;
    private User user;
    private PublicAccessEnum publicAccess;
    private BookStatistic statistic;
    /**
     * Values are Object, so readers must cast each one.
     */
    private Map<String, Object> extras;
    /**
     * Keyed by string, so a second reply put under the same key replaces the first; the iteration
     * order depends on the map that was set.
     */
    private Map<String, Comment> userComments;
    /**
     * A list, so order and duplicates are kept as given.
     */
    private List<Comment> adminComments;
    /**
     * time and createdTime are both nullable Longs; nothing here relates one to the other.
     */
    private Long time;
    private Long createdTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public CommentType getType() {
        return type;
    }

    public void setType(CommentType type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getQuote() {
        return quote;
    }

    public void setQuote(String quote) {
        this.quote = quote;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public PublicAccessEnum getPublicAccess() {
        return publicAccess;
    }

    public void setPublicAccess(PublicAccessEnum publicAccess) {
        this.publicAccess = publicAccess;
    }

    public BookStatistic getStatistic() {
        return statistic;
    }

    public void setStatistic(BookStatistic statistic) {
        this.statistic = statistic;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    /**
     * Returns the stored map itself, not a copy.
     */
    public Map<String, Comment> getUserComments() {
        return userComments;
    }

    public void setUserComments(Map<String, Comment> userComments) {
        this.userComments = userComments;
    }

    public List<Comment> getAdminComments() {
        return adminComments;
    }

    public void setAdminComments(List<Comment> adminComments) {
        this.adminComments = adminComments;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass test means an instance of a subclass never equals a Comment.
        if (o == null || getClass() != o.getClass()) return false;
        Comment comment = (Comment) o;
        // Compares ids only; two comments with null ids are equal.
        return Objects.equals(id, comment.id);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, matching equals.
        return Objects.hash(id);
    }
}
