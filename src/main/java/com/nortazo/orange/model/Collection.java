/*
 * Carries a collection's id, name, cover and list of book entries. Equality and hashing depend on
 * id alone.
 */
package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * A collection of books picked by the team. Collections are equal when their ids are equal.
 */
public class Collection implements Serializable {
    private String id;
    private String name;
    private File cover;
    /**
     * Each entry carries only a book id, not a Book, so the books are matched by id elsewhere.
     */
    private List<CollectionBook> collectionBooks;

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

    public File getCover() {
        return cover;
    }

    public void setCover(File cover) {
        this.cover = cover;
    }

    /**
     * Returns the stored list itself; the caller's changes show in the collection.
     */
    public List<CollectionBook> getCollectionBooks() {
        return collectionBooks;
    }

    public void setCollectionBooks(List<CollectionBook> collectionBooks) {
        this.collectionBooks = collectionBooks;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass test means an instance of a subclass never equals a Collection.
        if (o == null || getClass() != o.getClass()) return false;
        Collection that = (Collection) o;
        // Compares ids only; two collections with null ids are equal.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
