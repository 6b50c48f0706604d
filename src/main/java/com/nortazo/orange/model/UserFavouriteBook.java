/*
 * Holds one favourite-book record: its own id, the bookId, the User, two keyword lists, an extras
 * map and a time, through plain getters and setters. It overrides neither equals nor hashCode, so
 * records compare by identity even when their ids match.
 */
package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class UserFavouriteBook implements Serializable {
    private String id;
    /**
     * bookId is separate from id. Nothing in this class requires the two to match or checks either
     * one for null.
     */
    private String bookId;
    private User user;
    private List<String> keywords;
    /**
     * exactKeywords is set independently of keywords, and nothing here keeps the two lists in
     * step.
     */
    private List<String> exactKeywords;
    private Map<String, Object> extras;
    /**
     * time is a boxed Long and stays null until set.
     */
    private Long time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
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
}
