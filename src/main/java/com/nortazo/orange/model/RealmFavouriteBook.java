package com.nortazo.orange.model;

/**
 * A book marked as favourite on this device, with the time it was marked.
 */
public class RealmFavouriteBook {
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
