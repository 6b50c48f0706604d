/*
 * Holds one book id for a download to delete, set once by the constructor.
 */
package com.nortazo.orange.model.event;

public class OnDeleteBookDownloadEvent {

    private String bookId;

    public OnDeleteBookDownloadEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
