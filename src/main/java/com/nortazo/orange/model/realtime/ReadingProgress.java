/*
 * Serializable progress record. Gson maps the user, book, chapter and device ids and the updated
 * time from snake_case keys, while progression and extras keep their own names. It defines no
 * equals, so instances compare by identity.
 */
package com.nortazo.orange.model.realtime;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.Map;

/**
 * A user's reading position in a book, shared between the user's devices. updatedTime is stored
 * negated, so ascending order lists the newest first.
 */
public class ReadingProgress implements Serializable {
    @SerializedName("user_id")
    private String userId;
    @SerializedName("book_id")
    private String bookId;
    @SerializedName("chapter_id")
    private String chapterId;
    @SerializedName("device_id")
    private String deviceId;
    /**
     * Kept as an opaque string; this class neither parses nor checks it.
     */
    private String progression;
    /**
     * Untyped values, null until set.
     */
    private Map<String, Object> extras;
    /**
     * A save at 5000 is stored as -5000, which sorts before an older save at 4000 stored as -4000.
     */
    @SerializedName("updated_time")
    private Long updatedTime;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getProgression() {
        return progression;
    }

    public void setProgression(String progression) {
        this.progression = progression;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    public Long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(Long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
