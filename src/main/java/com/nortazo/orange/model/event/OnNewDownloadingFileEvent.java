/*
 * Describes one file with its Book, an optional Chapter and the File itself. Book and file are set
 * by either constructor, while eventId and downloadingFileId start null and change only through
 * their setters. Receivers reading the two ids must therefore allow for null until some code has
 * assigned them.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.Chapter;
import com.nortazo.orange.model.File;

public class OnNewDownloadingFileEvent {
    private String eventId;
    private String downloadingFileId;
    private Book book;
    private Chapter chapter;
    private File file;

    /**
     * Leaves chapter null, so getChapter returns null for events built through this overload.
     */
    public OnNewDownloadingFileEvent(Book book, File file) {
        this.book = book;
        this.file = file;
    }

    public OnNewDownloadingFileEvent(Book book, Chapter chapter, File file) {
        this.book = book;
        this.chapter = chapter;
        this.file = file;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public Book getBook() {
        return book;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public File getFile() {
        return file;
    }

    public String getDownloadingFileId() {
        return downloadingFileId;
    }

    public void setDownloadingFileId(String downloadingFileId) {
        this.downloadingFileId = downloadingFileId;
    }
}
