/*
 * Serializable record of one book on a portfolio: its own entry id, the book's id, a title, a
 * weight and extra values; identity rests on the entry id alone.
 */
package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * A book shown on a portfolio, in weight order. Entries are equal when their ids are equal.
 */
public class UserPortfolioBook implements Serializable {
    private String id;
    private String bookId;
    private String title;
    /**
     * Boxed, so an entry without a weight holds null rather than 0.
     */
    private Integer weight;
    private Map<String, Object> extras;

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserPortfolioBook that = (UserPortfolioBook) o;
        // Two entries for different books that share an id are equal, and so are two entries with
        // null ids.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Matches equals; a null id hashes to 31.
        return Objects.hash(id);
    }
}
