/*
 * Holds one notification's title, body, image, meta map and creation time as a serializable bean.
 * Setters store what they are given without checks.
 */
package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * A notification. Notifications are equal when their ids are equal.
 */
public class Notification implements Serializable {
    private String id;
    private String title;
    private String body;
    private String image;
    /**
     * meta maps strings to strings, unlike the Object-valued extras maps of other models, so any
     * other value must be turned into a String before it is stored.
     */
    private Map<String, String> meta;
    private Long createdTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Map<String, String> getMeta() {
        return meta;
    }

    public void setMeta(Map<String, String> meta) {
        this.meta = meta;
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
        // The getClass check means a subclass instance never equals a plain Notification, which
        // keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        Notification that = (Notification) o;
        // Two notifications whose ids are both null compare equal, because Objects.equals treats
        // two nulls as equal.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Hashes id alone to match equals, so a HashSet keeps one notification per id.
        return Objects.hash(id);
    }
}
