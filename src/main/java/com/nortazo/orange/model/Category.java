/*
 * Carries a category's id, name, parent id and parent name, type, book count and two flags.
 * Equality and hashing depend on id alone.
 */
package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Categories are equal when their ids are equal; selected is a list flag only.
 */
public class Category implements Serializable {
    private String id;
    private String name;
    /**
     * parentId and parentName are set separately; nothing here keeps them matching.
     */
    private String parentId;
    private String parentName;
    private CategoryType type;
    /**
     * Boxed, so it stays null until set, which is not the same as 0.
     */
    private Long bookCount;
    /**
     * Both flags start false.
     */
    private boolean enableDownload;
    private boolean selected;

    /**
     * Leaves every field at its default: references null, flags false.
     */
    public Category() {
    }

    /**
     * Sets only id and name; parent, type and count stay null.
     */
    public Category(String id, String name) {
        this.id = id;
        this.name = name;
    }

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

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public CategoryType getType() {
        return type;
    }

    public void setType(CategoryType type) {
        this.type = type;
    }

    public Long getBookCount() {
        return bookCount;
    }

    public void setBookCount(Long bookCount) {
        this.bookCount = bookCount;
    }

    public boolean isEnableDownload() {
        return enableDownload;
    }

    public void setEnableDownload(boolean enableDownload) {
        this.enableDownload = enableDownload;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass test means an instance of a subclass never equals a Category.
        if (o == null || getClass() != o.getClass()) return false;
        Category category = (Category) o;
        // Two categories built with new Category() both have null ids and are therefore equal.
        return Objects.equals(id, category.id);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, matching equals.
        return Objects.hash(id);
    }
}
