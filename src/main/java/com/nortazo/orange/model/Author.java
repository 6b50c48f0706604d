/*
 * Holds an author's id, name, description, date-of-birth text and cover file, with plain getters
 * and setters.
 */
package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Authors are equal when their ids are equal.
 */
public class Author implements Serializable {
    private String id;
    private String name;
    private String description;
    /**
     * Kept as text; nothing here parses or checks it.
     */
    private String dob;
    /**
     * File resolves to the model package's File type, since java.io.File is not imported.
     */
    private File cover;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public File getCover() {
        return cover;
    }

    public void setCover(File cover) {
        this.cover = cover;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass test means an instance of a subclass never equals an Author.
        if (o == null || getClass() != o.getClass()) return false;
        Author author = (Author) o;
        // Two authors whose ids are both null are equal.
        return Objects.equals(id, author.id);
    }

    @Override
    public int hashCode() {
        // Hashes only the id, matching equals; a null id gives Objects.hash(null), which is 31.
        return Objects.hash(id);
    }
}
