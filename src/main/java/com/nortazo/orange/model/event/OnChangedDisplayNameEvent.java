/*
 * Holds one user id; only the class type tells this event apart from the avatar and short-desc
 * events.
 */
package com.nortazo.orange.model.event;

public class OnChangedDisplayNameEvent {

    private String userId;

    public OnChangedDisplayNameEvent(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
