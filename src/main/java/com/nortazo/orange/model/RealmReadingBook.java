package com.nortazo.orange.model;

/**
 * A book being read on this device; time is when it was last read.
 */
public class RealmReadingBook {
    private String id;
    private Long time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
