package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.Map;

/**
 * A configuration document of the server, read by id: the app's settings by key and the newest
 * version of the app.
 */
public class Config implements Serializable {
    private String id;
    private Map<String, Object> settings;
    private String newestVersion;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    public String getNewestVersion() {
        return newestVersion;
    }
}
