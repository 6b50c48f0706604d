/*
 * Pairs a Book with a selected flag. Both fields have setters, so a receiver can swap the book or
 * flip the flag after construction.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.Book;

public class OnSelectBookEvent {
    private Book book;
    private boolean selected;

    public OnSelectBookEvent(Book book, boolean selected) {
        this.book = book;
        this.selected = selected;
    }

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
