package com.nortazo.orange.model;

/**
 * Type of notification.
 * <li>{@link NotificationTypeEnum#system}</li>
 * <li>{@link NotificationTypeEnum#user}</li>
 * <li>{@link NotificationTypeEnum#data}</li>
 */
public enum NotificationTypeEnum {
    //system notification
    system,
    user,
    data,
    /**
     * Not in the list above, but a full value; name() gives "activity".
     */
    activity
}
