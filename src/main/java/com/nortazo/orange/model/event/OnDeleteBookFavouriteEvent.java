/*
 * Holds one book id for a favourite to delete, set once by the constructor.
 */
package com.nortazo.orange.model.event;

public class OnDeleteBookFavouriteEvent {

    private String bookId;

    public OnDeleteBookFavouriteEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
