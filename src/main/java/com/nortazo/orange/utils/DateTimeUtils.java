/*
 * Formats epoch milliseconds as strings and computes period boundaries. The string helpers for the
 * current or previous day, week, month and year all format in the Asia/Jakarta zone through
 * formatTimeWithDefaultTimeZone. The getStartOf methods work on a Calendar in the device default
 * zone and return epoch milliseconds. Every call makes a new SimpleDateFormat, so no formatter is
 * shared between threads.
 */
package com.nortazo.orange.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateTimeUtils {
    public static final String YYYY_MM = "yyyyMM";
    public static final String UTC_0 = "UTC0";
    /**
     * Holds a region id, not an offset string; every Jakarta-zone formatter and Calendar here uses
     * it.
     */
    public static final String UTC_7 = "Asia/Jakarta";

    public static String formatTime(long timeMilis, String format) {
        // Uses the device default zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(timeMilis));
    }

    public static String formatTimeWithDefaultTimeZone(long timeMilis, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone(DateTimeUtils.UTC_7));
        return sdf.format(new Date(timeMilis));
    }

    public static String formatTimeWithTimeZone(long timeMilis, String format, TimeZone timeZone) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(timeZone);
        return sdf.format(new Date(timeMilis));
    }

    public static long getNowTime() {
        return System.currentTimeMillis();
    }

    public static String currentDay() {
        return formatTimeWithDefaultTimeZone(getNowTime(), "yyyyMMdd");
    }

    /**
     * The week number follows the default locale's week rules, such as the first day of the week
     * and the minimal days in week one.
     */
    public static String currentWeek() {
        // YYYY is the week-based year, so late-December days that fall in week 01 format with the
        // next year.
        return formatTimeWithDefaultTimeZone(getNowTime(), "YYYYww");
    }

    public static String currentMonth() {
        return formatTimeWithDefaultTimeZone(getNowTime(), YYYY_MM);
    }

    public static String previousMonth() {
        // The month is computed and formatted in the Asia/Jakarta zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(UTC_7));
        // Moving to day 1 before stepping back keeps the result inside the previous month,
        // whatever the current day is.
        calendar.set(Calendar.DATE, 1);
        calendar.add(Calendar.MONTH, -1);
        return formatTimeWithDefaultTimeZone(calendar.getTimeInMillis(), YYYY_MM);
    }

    public static String currentYear() {
        return formatTimeWithDefaultTimeZone(getNowTime(), "yyyy");
    }

    public static String previousYear() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(UTC_7));
        // Only the year is formatted, so it does not matter where in the year the date lands after
        // stepping back.
        calendar.add(Calendar.YEAR, -1);
        return formatTimeWithDefaultTimeZone(calendar.getTimeInMillis(), "yyyy");
    }

    public static long getStartOfDay() {
        Calendar calendar = Calendar.getInstance();
        // The device default zone decides where this midnight falls.
        calendar.clear(Calendar.MILLISECOND);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MINUTE);
        calendar.set(Calendar.HOUR_OF_DAY, 0);

        return calendar.getTimeInMillis();
    }

    public static long getStartOfNextDay() {
        // Adds a fixed 86,400,000 ms (24 hours), not one calendar day; the two differ only where
        // the default zone shifts its clocks.
        return getStartOfDay() + 86400000L;
    }

    public static long getStartOfWeek() {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.clear(Calendar.MILLISECOND);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MINUTE);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        // With Monday set as the first day, this moves to the Monday of the current Monday-first
        // week.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());

        return calendar.getTimeInMillis();
    }

    public static long getStartOfNextWeek() {
        // Adds seven fixed 24-hour days to that Monday.
        return getStartOfWeek() + 604800000L;
    }

    public static long getStartOfNextMonth() {
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);
        calendar.clear(Calendar.MILLISECOND);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MINUTE);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.DATE, 1);
        // Calendar is lenient by default, so month 12 after December rolls over to January of the
        // next year; day 1 is set first, so the result is the first of that month.
        calendar.set(Calendar.MONTH, month + 1);

        return calendar.getTimeInMillis();
    }

    public static long getStartOfPreviousMonth() {
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);
        calendar.clear(Calendar.MILLISECOND);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MINUTE);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.DATE, 1);
        // In January, month - 1 is -1, which the lenient Calendar resolves to December of the
        // previous year.
        calendar.set(Calendar.MONTH, month - 1);

        return calendar.getTimeInMillis();
    }

    public static long getStartOfMonthFromTime(long timeMilis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMilis);
        int month = calendar.get(Calendar.MONTH);
        calendar.clear(Calendar.MILLISECOND);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MINUTE);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.DATE, 1);
        // Setting the same month again changes nothing; the result is the first day of timeMilis's
        // month at midnight in the default zone.
        calendar.set(Calendar.MONTH, month);

        return calendar.getTimeInMillis();
    }

    public static long getStartOfPreviousMonthFromTime(long timeMilis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMilis);
        int month = calendar.get(Calendar.MONTH);
        calendar.clear(Calendar.MILLISECOND);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MINUTE);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.MONTH, month - 1);

        return calendar.getTimeInMillis();
    }

    public static long getStartOfNextYear() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        calendar.clear(Calendar.MILLISECOND);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MINUTE);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.YEAR, year + 1);

        return calendar.getTimeInMillis();
    }

    public static long getStartOfPreviousYear() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        calendar.clear(Calendar.MILLISECOND);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MINUTE);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.YEAR, year - 1);

        return calendar.getTimeInMillis();
    }

}
