/*
 * Holds one user id; it has the same shape as the other changed-profile events, and only the type
 * tells them apart.
 */
package com.nortazo.orange.model.event;

public class OnChangedAvatarEvent {

    private String userId;

    public OnChangedAvatarEvent(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
