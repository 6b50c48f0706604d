/*
 * Holds one book id for an in-progress download file to delete; no setter exists.
 */
package com.nortazo.orange.model.event;

public class OnDeleteBookDownloadingFileEvent {

    private String bookId;

    public OnDeleteBookDownloadingFileEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
