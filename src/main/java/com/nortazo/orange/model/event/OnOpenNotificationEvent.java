/*
 * Immutable event wrapping one Notification, passed in the constructor and read back through its
 * only getter.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.Notification;

public class OnOpenNotificationEvent {
    private Notification notification;

    public OnOpenNotificationEvent(Notification notification) {
        this.notification = notification;
    }

    public Notification getNotification() {
        return notification;
    }
}
