/*
 * Serializable holder for a portfolio's id, name and UserPortfolioBook map, with one plain
 * accessor pair per field.
 */
package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.Map;

/**
 * A user's portfolio: its books by portfolio-book id.
 */
public class UserPortfolio implements Serializable {
    private String id;
    private String name;
    /**
     * Starts null; the getter returns the stored map itself, so changes to it change this
     * portfolio.
     */
    private Map<String, UserPortfolioBook> portfolioBooks;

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

    public Map<String, UserPortfolioBook> getPortfolioBooks() {
        return portfolioBooks;
    }

    public void setPortfolioBooks(Map<String, UserPortfolioBook> portfolioBooks) {
        this.portfolioBooks = portfolioBooks;
    }
}
