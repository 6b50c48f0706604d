/*
 * Carries one Book object, set once by the constructor, with no setter.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.Book;

public class OnChangeHighlightImageEvent {

    private Book book;

    public OnChangeHighlightImageEvent(Book book) {
        this.book = book;
    }

    public Book getBook() {
        return book;
    }
}
