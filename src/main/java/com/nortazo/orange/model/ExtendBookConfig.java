package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * A shelf of the extended book screen: its books are those of categoryIds. Configs are equal when
 * their ids are equal.
 */
public class ExtendBookConfig implements Serializable {
    private String id;
    private String name;
    private List<String> categoryIds;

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

    public List<String> getCategoryIds() {
        return categoryIds;
    }

    public void setCategoryIds(List<String> categoryIds) {
        this.categoryIds = categoryIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExtendBookConfig that = (ExtendBookConfig) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
