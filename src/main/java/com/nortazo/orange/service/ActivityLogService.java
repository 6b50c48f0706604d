package com.nortazo.orange.service;

import android.util.Log;

import com.nortazo.orange.Const;
import com.nortazo.orange.model.realtime.ActivityLog;
import com.nortazo.orange.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Pages through the signed-in user's activity logs, newest first. Logs are stored per month and
 * ordered by their negated update time, so the time cursor here is negative too.
 */
public class ActivityLogService {
    private static final ActivityLogService INSTANCE = new ActivityLogService();

    /**
     * Negated time the next page starts after: that of the last log read, or the end of the month
     * before one that had none left.
     */
    public volatile long lastTime = -1 * DateTimeUtils.getNowTime();

    public static ActivityLogService getInstance() {
        return INSTANCE;
    }

    public void resetTime() {
        lastTime = -1 * DateTimeUtils.getNowTime();
    }

    /**
     * The next page of logs after the negated time afterTime, read from afterTime's month. When that
     * month has no more, lastTime moves to the end of the month before, so that the next call
     * reads it.
     */
    public List<ActivityLog> getNextActivityLogs(String userId, long afterTime) {
        try {
            String month = DateTimeUtils.formatTimeWithDefaultTimeZone(-1 * afterTime, DateTimeUtils.YYYY_MM);
            List<ActivityLog> logs = RealtimeServiceFactory.pickService().getActivityLogs(userId, afterTime, month, Const.PAGE_SIZE_10);
            if (logs.isEmpty()) {
                lastTime = -1 * (startOfMonth(-1 * afterTime) - 1);
            } else {
                lastTime = logs.get(logs.size() - 1).getUpdatedTime();
            }
            return logs;
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return new ArrayList<>();
    }

    /**
     * The newest page of this month, leaving lastTime as it is.
     */
    public List<ActivityLog> getNewestActivityLogs(String userId) {
        try {
            long now = -1 * DateTimeUtils.getNowTime();
            return RealtimeServiceFactory.pickService().getActivityLogs(userId, now, DateTimeUtils.currentMonth(), Const.PAGE_SIZE_10);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return new ArrayList<>();
    }

    /**
     * Start of the month of the given time, in the zone the month keys are written in.
     */
    private static long startOfMonth(long time) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(DateTimeUtils.UTC_7));
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
