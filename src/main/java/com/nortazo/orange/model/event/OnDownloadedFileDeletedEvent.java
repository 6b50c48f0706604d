/*
 * Describes a deletion by book id, optionally narrowed by a chapter id and an update-chapter URL;
 * the three constructors fill progressively more fields and nothing changes them later.
 */
package com.nortazo.orange.model.event;

public class OnDownloadedFileDeletedEvent {
    private String bookId;
    private String chapterId;
    private String updateChapterUrl;

    /**
     * Leaves chapterId and updateChapterUrl null, so both of their getters return null for events
     * built this way.
     */
    public OnDownloadedFileDeletedEvent(String bookId) {
        this.bookId = bookId;
    }

    /**
     * updateChapterUrl stays null with this overload.
     */
    public OnDownloadedFileDeletedEvent(String bookId, String chapterId) {
        this.bookId = bookId;
        this.chapterId = chapterId;
    }

    public OnDownloadedFileDeletedEvent(String bookId, String chapterId, String updateChapterUrl) {
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.updateChapterUrl = updateChapterUrl;
    }

    public String getBookId() {
        return bookId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public String getUpdateChapterUrl() {
        return updateChapterUrl;
    }
}
