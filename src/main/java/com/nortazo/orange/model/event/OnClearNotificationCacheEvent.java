/*
 * Holds an optional NotificationTypeEnum that is set only through the one-argument constructor.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.NotificationTypeEnum;

public class OnClearNotificationCacheEvent {

    private NotificationTypeEnum type;

    /**
     * The no-argument form leaves type null, so a reader must handle a null getType result.
     */
    public OnClearNotificationCacheEvent() {
    }

    public OnClearNotificationCacheEvent(NotificationTypeEnum type) {
        this.type = type;
    }

    public NotificationTypeEnum getType() {
        return type;
    }
}
