package com.nortazo.orange.model;

/**
 * One key-value entry of the app's local state, filed under the time it was made.
 */
public class RealmState {
    private String key;
    private String value;
    private long time = System.currentTimeMillis();

    public RealmState(String key, String value) {
        this.key = key;
        this.value = value;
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
