/*
 * Holds an optional token string; the no-argument constructor leaves it null.
 */
package com.nortazo.orange.model.event;

public class OnAddFcmTokenEvent {

    private String token;

    public OnAddFcmTokenEvent() {
    }

    public OnAddFcmTokenEvent(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
