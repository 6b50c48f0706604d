/*
 * Holds one comment bookmark: its CommentType, its own id, the bookmarked commentId, the User, an
 * extras map and a time. There is no equals or hashCode override, so two records compare by
 * identity even when their ids match.
 */
package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.Map;

public class UserBookmarkComment implements Serializable {
    private CommentType commentType;
    private String id;
    /**
     * commentId is set independently of id. Nothing in this class links the two or checks either
     * one for null.
     */
    private String commentId;
    private User user;
    private Map<String, Object> extras;
    /**
     * time is a boxed Long and stays null until set.
     */
    private Long time;

    public CommentType getCommentType() {
        return commentType;
    }

    public void setCommentType(CommentType commentType) {
        this.commentType = commentType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
