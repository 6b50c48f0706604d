/*
 * Serializable unread-count record; Gson's SerializedName maps user_id, unread_count and
 * updated_time, while type and data use their field names as keys. It defines no id and no equals,
 * so two instances are equal only when they are the same object.
 */
package com.nortazo.orange.model.realtime;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.Map;

/**
 * The unread count of one type of notification of a user, with the data of the latest one.
 */
public class NotificationStatus implements Serializable {
    @SerializedName("user_id")
    private String userId;
    private NotificationStatusTypeEnum type;
    /**
     * Boxed, so a missing count reads as null, not 0, and unboxing a null count throws
     * NullPointerException.
     */
    @SerializedName("unread_count")
    private Integer unreadCount;
    /**
     * Untyped values, and the map starts null.
     */
    private Map<String, Object> data;
    @SerializedName("updated_time")
    private Long updatedTime;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public NotificationStatusTypeEnum getType() {
        return type;
    }

    public void setType(NotificationStatusTypeEnum type) {
        this.type = type;
    }

    public Integer getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(Integer unreadCount) {
        this.unreadCount = unreadCount;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public Long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(Long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
