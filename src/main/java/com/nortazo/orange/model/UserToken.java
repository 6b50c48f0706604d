/*
 * Serializable holder for an id, a token string and a time, each read and written through one
 * plain accessor pair.
 */
package com.nortazo.orange.model;

import java.io.Serializable;

/**
 * A device's push token for a user.
 */
public class UserToken implements Serializable {
    private String id;
    private String token;
    /**
     * Boxed, so a record read without a time holds null.
     */
    private Long time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
