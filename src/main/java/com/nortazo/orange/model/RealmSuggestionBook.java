package com.nortazo.orange.model;

/**
 * A book opened on this device, for the suggestions shelf; time is when it was opened.
 */
public class RealmSuggestionBook {
    private String id;
    private long time;

    public RealmSuggestionBook(String id) {
        this.id = id;
        this.time = System.currentTimeMillis();
    }

    public String getId() {
        return id;
    }

    public long getTime() {
        return time;
    }
}
