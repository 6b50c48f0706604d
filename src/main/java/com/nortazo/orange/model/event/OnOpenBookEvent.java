/*
 * Carries one book id string, fixed at construction and read through getBookId.
 */
package com.nortazo.orange.model.event;

public class OnOpenBookEvent {
    private String bookId;

    public OnOpenBookEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
