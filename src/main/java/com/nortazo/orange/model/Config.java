package com.nortazo.orange.model;

import java.io.Serializable;

/**
 * A configuration document of the server, read by id.
 */
public class Config implements Serializable {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
