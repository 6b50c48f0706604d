/*
 * Describes one quotations entry as a serializable bean: a name, two description fields, a source,
 * a BookType, an Author, supplement categories and a BookStatistic. Every field goes through a
 * plain getter and setter with no checks or copying.
 */
package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * Quotations are equal when their ids are equal.
 */
public class Quotations implements Serializable {
    private String id;
    private String name;
    private String description;
    /**
     * enDescription is stored beside description. Nothing in this class chooses between them, so
     * the code that shows an entry must pick one.
     */
    private String enDescription;
    private String source;
    private BookType bookType;
    private Author author;
    /**
     * The category list is stored by reference as given, and a null list stays null.
     */
    private List<Category> supplementCategories;
    /**
     * statistic is a separate object that the setter stores as given, so it may be null.
     */
    private BookStatistic statistic;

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

    public String getEnDescription() {
        return enDescription;
    }

    public void setEnDescription(String enDescription) {
        this.enDescription = enDescription;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public BookType getBookType() {
        return bookType;
    }

    public void setBookType(BookType bookType) {
        this.bookType = bookType;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public List<Category> getSupplementCategories() {
        return supplementCategories;
    }

    public void setSupplementCategories(List<Category> supplementCategories) {
        this.supplementCategories = supplementCategories;
    }

    public BookStatistic getStatistic() {
        return statistic;
    }

    public void setStatistic(BookStatistic statistic) {
        this.statistic = statistic;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check keeps a subclass instance from equalling a plain Quotations, so
        // equals stays symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        Quotations that = (Quotations) o;
        // Only id decides equality; name, author and statistic are ignored. Adding an updated copy
        // with the same id to a HashSet leaves the old object in place, because add keeps the
        // equal element already present.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Hashes id alone so the hash agrees with equals.
        return Objects.hash(id);
    }
}
