/*
 * Holds one book id, fixed at construction and read through its getter.
 */
package com.nortazo.orange.model.event;

public class OnAddFavouriteBookEvent {

    private String bookId;

    public OnAddFavouriteBookEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
