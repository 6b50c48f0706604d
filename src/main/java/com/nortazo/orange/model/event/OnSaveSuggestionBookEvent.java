/*
 * Carries one book id string, stored as given and read through getBookId.
 */
package com.nortazo.orange.model.event;

public class OnSaveSuggestionBookEvent {
    private String bookId;

    public OnSaveSuggestionBookEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
