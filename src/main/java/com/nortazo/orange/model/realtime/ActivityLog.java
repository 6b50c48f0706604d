/*
 * Serializable activity-log entry. Gson's SerializedName maps the snake_case keys for the user,
 * comment and parent comment ids and for the two times onto camelCase fields. id, type, extras and
 * read keep their field names as keys.
 */
package com.nortazo.orange.model.realtime;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * An entry of a user's activity log in the realtime database (activity_log/month_/user_/log_).
 * createdTime and updatedTime are stored negated, so ascending order lists the newest first.
 * Entries are equal when their ids are equal.
 */
public class ActivityLog implements Serializable {
    private String id;
    private ActivityLogType type;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("comment_id")
    private String commentId;
    @SerializedName("parent_comment_id")
    private String parentCommentId;
    /**
     * Values are untyped Objects, and the map starts null.
     */
    private Map<String, Object> extras;
    /**
     * Primitive, so an entry read without a read key, or built without setRead, counts as unread
     * (false).
     */
    private boolean read;
    /**
     * Entries created at 1000 and 2000 are stored as -1000 and -2000, and ascending order puts
     * -2000, the newer one, first.
     */
    @SerializedName("created_time")
    private Long createdTime;
    @SerializedName("updated_time")
    private Long updatedTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ActivityLogType getType() {
        return type;
    }

    public void setType(ActivityLogType type) {
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getParentCommentId() {
        return parentCommentId;
    }

    public void setParentCommentId(String parentCommentId) {
        this.parentCommentId = parentCommentId;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public Long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(Long updatedTime) {
        this.updatedTime = updatedTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ActivityLog that = (ActivityLog) o;
        // Only id decides equality, so a re-read entry whose read flag or times have changed still
        // equals the old one, and null ids match each other.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals so that entries work in hash sets keyed by id; a null id hashes
        // to 31.
        return Objects.hash(id);
    }
}
