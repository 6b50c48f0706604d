package com.nortazo.orange.model;

/**
 * Tab index of each tab in all notification screen.
 */
public class NotificationTypeTabConst {
    /**
     * Index of system tab.
     */
    public static final int SYSTEM = 0;

    /**
     * Index of user tab.
     */
    public static final int USER = 1;

    /**
     * Index of activity tab.
     */
    public static final int ACTIVITY = 2;
}
