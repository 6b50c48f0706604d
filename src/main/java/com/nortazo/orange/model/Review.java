/*
 * Holds one review of a book: its book id, name, content, author User, PublicAccessEnum, two
 * keyword lists, a ReviewStatistic, an extras map and a time, through plain getters and setters.
 * Unlike several other models here, it overrides neither equals nor hashCode. Two Review objects
 * with the same id are therefore different in sets and in list lookups such as contains or remove.
 */
package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class Review implements Serializable {
    private String id;
    private String bookId;
    private String name;
    private String content;
    private User user;
    private PublicAccessEnum publicAccess;
    /**
     * keywords and exactKeywords are two lists that are set independently. Nothing in this class
     * keeps one in step with the other.
     */
    private List<String> keywords;
    private List<String> exactKeywords;
    /**
     * statistic itself may be null, and the counts inside it are null until counted, so readers
     * must check both levels.
     */
    private ReviewStatistic statistic;
    private Map<String, Object> extras;
    /**
     * time is a boxed Long that stays null until set.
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    public ReviewStatistic getStatistic() {
        return statistic;
    }

    public void setStatistic(ReviewStatistic statistic) {
        this.statistic = statistic;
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
