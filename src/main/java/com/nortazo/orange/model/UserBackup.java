/*
 * Holds one backup record: its name, the owning userId, a googleId, an autoJob flag, extras, the
 * latest UserRestore and a time, through plain getters and setters. Setters store values as given,
 * with no checks or copying.
 */
package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * A backup on Google Drive. Backups are equal when their ids are equal.
 */
public class UserBackup implements Serializable {
    private String id;
    private String name;
    private String userId;
    private String googleId;
    /**
     * autoJob is a primitive boolean and reads false until set, so a record that never set it
     * reads as false.
     */
    private boolean autoJob;
    private Map<String, Object> extras;
    /**
     * latestRestore is null until set. Each call to the setter replaces the previous value, so
     * only one restore is held.
     */
    private UserRestore latestRestore;
    private Long time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGoogleId() {
        return googleId;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public boolean isAutoJob() {
        return autoJob;
    }

    public void setAutoJob(boolean autoJob) {
        this.autoJob = autoJob;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    public UserRestore getLatestRestore() {
        return latestRestore;
    }

    public void setLatestRestore(UserRestore latestRestore) {
        this.latestRestore = latestRestore;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check keeps a subclass instance from equalling a plain UserBackup, so
        // equals stays symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        UserBackup that = (UserBackup) o;
        // Only id is compared: name, googleId, autoJob and time are ignored. Two backups whose ids
        // are both null are equal.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Hashes id alone to match equals, so a HashSet holds one backup per id.
        return Objects.hash(id);
    }
}
