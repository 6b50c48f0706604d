/*
 * Pairs an id with a display name as a serializable bean.
 */
package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Entries are equal when their ids are equal.
 */
public class QuotationsAlphabet implements Serializable {
    private String id;
    private String name;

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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QuotationsAlphabet that = (QuotationsAlphabet) o;
        // Only id is compared. Two entries with the same id but different names are equal, and two
        // entries with null ids are equal too.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Hashes id alone to stay consistent with equals.
        return Objects.hash(id);
    }
}
