package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * One book of a collection; id is the book's id. Entries are equal when their ids are equal, so a
 * collection holds a book once and removing by a new entry for the same book finds the stored one.
 */
public class UserCollectionBook implements Serializable {
    private String id;
    private Long time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
        UserCollectionBook that = (UserCollectionBook) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
