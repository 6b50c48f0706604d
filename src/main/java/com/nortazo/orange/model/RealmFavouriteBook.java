package com.nortazo.orange.model;

/**
 * A book marked as favourite on this device.
 */
public class RealmFavouriteBook {
    private String id;
    private long time;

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
