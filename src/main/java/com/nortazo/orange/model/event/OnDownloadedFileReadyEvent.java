/*
 * Names a book id and, only when the two-argument constructor is used, a chapter id.
 */
package com.nortazo.orange.model.event;

public class OnDownloadedFileReadyEvent {
    private String bookId;
    private String chapterId;

    /**
     * chapterId stays null here, so getChapterId returns null.
     */
    public OnDownloadedFileReadyEvent(String bookId) {
        this.bookId = bookId;
    }

    public OnDownloadedFileReadyEvent(String bookId, String chapterId) {
        this.bookId = bookId;
        this.chapterId = chapterId;
    }

    public String getBookId() {
        return bookId;
    }

    public String getChapterId() {
        return chapterId;
    }
}
