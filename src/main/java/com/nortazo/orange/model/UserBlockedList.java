/*
 * Holds one user's block list: its own id, the owning userId, a map of UserBlockedItem entries and
 * a time, through plain getters and setters.
 */
package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.Map;

/**
 * The users this user has blocked, by user id.
 */
public class UserBlockedList implements Serializable {
    private String id;
    private String userId;
    /**
     * The map is stored as given and may be null. Nothing in this class checks a map key against
     * the id of the item stored under it.
     */
    private Map<String, UserBlockedItem> blockedList;
    /**
     * time is a boxed Long and stays null until set.
     */
    private Long time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Map<String, UserBlockedItem> getBlockedList() {
        return blockedList;
    }

    public void setBlockedList(Map<String, UserBlockedItem> blockedList) {
        this.blockedList = blockedList;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
