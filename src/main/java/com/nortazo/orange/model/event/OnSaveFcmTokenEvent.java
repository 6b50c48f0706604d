/*
 * Carries a token string; the no-argument constructor leaves getToken returning null.
 */
package com.nortazo.orange.model.event;

public class OnSaveFcmTokenEvent {
    private String token;

    public OnSaveFcmTokenEvent() {
    }

    public OnSaveFcmTokenEvent(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
