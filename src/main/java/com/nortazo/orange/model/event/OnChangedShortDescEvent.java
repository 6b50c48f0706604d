/*
 * Holds one user id, set once by the constructor; the type alone names the changed field.
 */
package com.nortazo.orange.model.event;

public class OnChangedShortDescEvent {

    private String userId;

    public OnChangedShortDescEvent(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
