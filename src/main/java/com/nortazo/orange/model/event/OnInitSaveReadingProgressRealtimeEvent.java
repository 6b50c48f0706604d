package com.nortazo.orange.model.event;

import java.util.HashMap;
import java.util.Map;

/**
 * bookType is a BookType name; extras starts empty and the sender adds the book's name and author.
 */
public class OnInitSaveReadingProgressRealtimeEvent {
    private String bookId;
    private String bookType;
    private Map<String, Object> extras = new HashMap<>();

    public OnInitSaveReadingProgressRealtimeEvent(String bookId, String bookType) {
        this.bookId = bookId;
        this.bookType = bookType;
    }

    public String getBookId() {
        return bookId;
    }

    public String getBookType() {
        return bookType;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }
}
