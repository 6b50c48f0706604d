package com.nortazo.orange.service;

import com.nortazo.orange.model.realtime.NotificationStatusTypeEnum;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The signed-in user's unread notification counts, one per type, as the realtime notification
 * statuses report them. The badge shows their sum.
 */
public class NotificationStatusService {
    private static final NotificationStatusService INSTANCE = new NotificationStatusService();

    private final Map<NotificationStatusTypeEnum, Integer> unreadCounts = new ConcurrentHashMap<>();

    public static NotificationStatusService getInstance() {
        return INSTANCE;
    }

    /**
     * Starts from no unread notifications, before the listener reports the current statuses.
     */
    public void init() {
        unreadCounts.clear();
    }

    public void clear() {
        unreadCounts.clear();
    }

    /**
     * A null count reads as 0.
     */
    public void updateUnreadCountByType(NotificationStatusTypeEnum type, Integer unreadCount) {
        if (type == null) return;
        unreadCounts.put(type, unreadCount == null ? 0 : Math.max(0, unreadCount));
    }

    public Long getUnreadCount() {
        long total = 0;
        for (Integer count : unreadCounts.values()) {
            total += count;
        }
        return total;
    }
}
