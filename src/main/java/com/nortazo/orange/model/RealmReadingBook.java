package com.nortazo.orange.model;

/**
 * A book in the reading history, with the time it was last read.
 */
public class RealmReadingBook {
    private String id;
    private long time = System.currentTimeMillis();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
