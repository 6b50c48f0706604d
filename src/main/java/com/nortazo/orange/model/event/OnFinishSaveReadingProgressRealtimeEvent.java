/*
 * Event carrying a book id fixed at construction, plus a book type, a chapter id and an extras map
 * filled in through setters.
 */
package com.nortazo.orange.model.event;

import java.util.Map;

/**
 * chapterId is set only for comics, from the last chapter read.
 */
public class OnFinishSaveReadingProgressRealtimeEvent {
    private String bookId;
    private String bookType;
    private String chapterId;
    /**
     * Unlike OnInitSaveReadingProgressRealtimeEvent, whose extras starts as an empty map, this one
     * stays null until setExtras is called, so readers must check it.
     */
    private Map<String, Object> extras;

    public OnFinishSaveReadingProgressRealtimeEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }

    public String getBookType() {
        return bookType;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }
}
