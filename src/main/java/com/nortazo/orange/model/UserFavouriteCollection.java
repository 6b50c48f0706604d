/*
 * Serializable holder that ties a User to a collection id, together with two keyword lists and a
 * time; every member is a plain getter or setter over one field, and nothing is checked.
 */
package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.List;

public class UserFavouriteCollection implements Serializable {
    private String id;
    private String collectionId;
    private User user;
    /**
     * Both lists start null. The setters keep the caller's list and the getters return that same
     * instance, so edits made through either reference change this record.
     */
    private List<String> keywords;
    private List<String> exactKeywords;
    private Long time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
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

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
