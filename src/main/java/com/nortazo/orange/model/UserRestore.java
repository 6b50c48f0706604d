/*
 * Serializable holder linking a backup id to a user id, with extra values and a time; unlike
 * UserPurchaseHistory, it keeps the user as a plain id string rather than a User object.
 */
package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.Map;

public class UserRestore implements Serializable {
    private String id;
    private String backupId;
    private String userId;
    /**
     * Values are untyped Objects, and the map starts null.
     */
    private Map<String, Object> extras;
    private Long time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBackupId() {
        return backupId;
    }

    public void setBackupId(String backupId) {
        this.backupId = backupId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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
