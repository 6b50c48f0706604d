/*
 * Holds one book id, set once by the constructor and read through its getter.
 */
package com.nortazo.orange.model.event;

public class OnDeleteOneReadBookEvent {

    private String bookId;

    public OnDeleteOneReadBookEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
