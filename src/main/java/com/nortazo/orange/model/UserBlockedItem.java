/*
 * Records one blocked user with an extras map and a time, as a serializable bean with plain
 * getters and setters.
 */
package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * A blocked user; id is that user's id. Items are equal when their ids are equal.
 */
public class UserBlockedItem implements Serializable {
    private String id;
    private Map<String, Object> extras;
    private Long time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserBlockedItem that = (UserBlockedItem) o;
        // Only id is compared, so two items for the same user are equal whatever their time or
        // extras. Two items with null ids are equal too.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Hashes id alone, matching equals, so a HashSet holds one item per blocked user id.
        return Objects.hash(id);
    }
}
