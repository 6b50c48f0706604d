/*
 * Immutable event carrying the id of one book, set once in the constructor.
 */
package com.nortazo.orange.model.event;

public class OnDeleteHasReadingBookEvent {
    private String bookId;

    public OnDeleteHasReadingBookEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
