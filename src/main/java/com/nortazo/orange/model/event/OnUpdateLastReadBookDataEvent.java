/*
 * Wraps one Book given at construction and returns it unchanged from getBook.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.Book;

public class OnUpdateLastReadBookDataEvent {
    private Book book;

    public OnUpdateLastReadBookDataEvent(Book book) {
        this.book = book;
    }

    public Book getBook() {
        return book;
    }
}
