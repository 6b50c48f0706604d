/*
 * Carries the id of one book, fixed at construction and exposed only through getBookId.
 */
package com.nortazo.orange.model.event;

public class OnFetchAndUpdateLastReadBookEvent {
    private String bookId;

    public OnFetchAndUpdateLastReadBookEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
