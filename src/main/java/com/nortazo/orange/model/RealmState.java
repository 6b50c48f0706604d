package com.nortazo.orange.model;

/**
 * A key and value kept on this device; time is when the value was saved, so that it can expire.
 */
public class RealmState {
    private String key;
    private String value;
    private long time;

    public RealmState(String key, String value) {
        this.key = key;
        this.value = value;
        this.time = System.currentTimeMillis();
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
