/*
 * Carries a full Book object instead of an id, set once by the constructor.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.Book;

public class OnDeleteOneReadBookWithDataEvent {

    private Book book;

    public OnDeleteOneReadBookWithDataEvent(Book book) {
        this.book = book;
    }

    public Book getBook() {
        return book;
    }
}
