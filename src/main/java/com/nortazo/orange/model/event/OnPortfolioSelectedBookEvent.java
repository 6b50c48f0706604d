/*
 * Immutable event wrapping one Book, set in the constructor and read through its getter.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.Book;

public class OnPortfolioSelectedBookEvent {
    private Book book;

    public OnPortfolioSelectedBookEvent(Book book) {
        this.book = book;
    }

    public Book getBook() {
        return book;
    }
}
