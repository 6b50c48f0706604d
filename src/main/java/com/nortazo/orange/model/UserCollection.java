/*
 * Holds one user collection: its name, owner, access level, keyword lists, its books as a set of
 * UserCollectionBook, cover strings, a CollectionStatistic and a time. The books live in a HashSet
 * that relies on UserCollectionBook's id-only equality, so the set holds each book id once.
 * getCollectionBooksMap turns that set into a fresh map indexed by book id on each call.
 */
package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A user's collection of books. Collections are equal when their ids are equal; selected is a
 * list flag only.
 */
public class UserCollection implements Serializable {
    private String id;
    private String name;
    private User user;
    private PublicAccessEnum publicAccess;
    private List<String> keywords;
    private List<String> exactKeywords;
    /**
     * Starts as an empty HashSet so a new collection can take books without a null check.
     * setCollectionBooks can still replace it with null, and getCollectionBooksMap handles that
     * case.
     */
    private Set<UserCollectionBook> collectionBooks = new HashSet<>();
    /**
     * covers also starts empty, but its setter stores whatever list it gets, null included.
     */
    private List<String> covers = new ArrayList<>();
    private CollectionStatistic statistic;
    private Long time;
    /**
     * selected is a primitive flag, false until set. Because it is left out of equals and
     * hashCode, toggling it never changes where a collection sits in a hash set.
     */
    private boolean selected;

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

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public PublicAccessEnum getPublicAccess() {
        return publicAccess;
    }

    public void setPublicAccess(PublicAccessEnum publicAccess) {
        this.publicAccess = publicAccess;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    public List<String> getExactKeywords() {
        return exactKeywords;
    }

    public void setExactKeywords(List<String> exactKeywords) {
        this.exactKeywords = exactKeywords;
    }

    public Set<UserCollectionBook> getCollectionBooks() {
        return collectionBooks;
    }

    /**
     * The set is stored by reference, so later changes made through the caller's set show up here
     * and in the next map that is built.
     */
    public void setCollectionBooks(Set<UserCollectionBook> collectionBooks) {
        this.collectionBooks = collectionBooks;
    }

    public List<String> getCovers() {
        return covers;
    }

    public void setCovers(List<String> covers) {
        this.covers = covers;
    }

    public CollectionStatistic getStatistic() {
        return statistic;
    }

    public void setStatistic(CollectionStatistic statistic) {
        this.statistic = statistic;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The collection's books by book id, built from collectionBooks on each call; empty when there
     * are none.
     */
    public Map<String, UserCollectionBook> getCollectionBooksMap() {
        // A new HashMap is built on each call, so edits to the returned map never reach
        // collectionBooks.
        Map<String, UserCollectionBook> result = new HashMap<>();
        if (collectionBooks != null) {
            for (UserCollectionBook collectionBook : collectionBooks) {
                // Keys are book ids. Because the set already holds one entry per id, no key is
                // overwritten. For books with ids a and b the result is {a: entry a, b: entry b},
                // and an entry with a null id is stored under the null key.
                result.put(collectionBook.getId(), collectionBook);
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserCollection that = (UserCollection) o;
        // Only id is compared, so two collections with different books, covers or selected flags
        // are equal when their ids match.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Hashes id alone to match equals, so a HashSet holds one collection per id.
        return Objects.hash(id);
    }
}
