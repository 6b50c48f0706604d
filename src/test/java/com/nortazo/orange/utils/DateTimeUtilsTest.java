/*
 * Checks DateTimeUtils' time formatting and its start-of-period helpers. Results are compared with
 * java.util.Calendar fields in the JVM's default time zone; only the first test names a zone.
 */
package com.nortazo.orange.utils;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class DateTimeUtilsTest {
    @Test
    public void formatsInTheGivenZone() {
        // Epoch 0 is midnight UTC, which in a UTC+7 zone reads as hour 07 on 1 January 1970.
        assertEquals("1970-01-01 07", DateTimeUtils.formatTimeWithTimeZone(0L, "yyyy-MM-dd HH", TimeZone.getTimeZone(DateTimeUtils.UTC_7)));
    }

    @Test
    public void monthStartsAreTheFirstAtMidnight() {
        Calendar march15 = Calendar.getInstance();
        // 15 March at 13:45:10 must become 1 March at 00:00 in the same month.
        march15.set(2024, Calendar.MARCH, 15, 13, 45, 10);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(DateTimeUtils.getStartOfMonthFromTime(march15.getTimeInMillis()));
        assertEquals(Calendar.MARCH, start.get(Calendar.MONTH));
        assertEquals(1, start.get(Calendar.DATE));
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, start.get(Calendar.MINUTE));

        Calendar january = Calendar.getInstance();
        // From 31 January, the previous month crosses the year boundary, so its start is 1
        // December 2023.
        january.set(2024, Calendar.JANUARY, 31, 10, 0, 0);
        start.setTimeInMillis(DateTimeUtils.getStartOfPreviousMonthFromTime(january.getTimeInMillis()));
        assertEquals(2023, start.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, start.get(Calendar.MONTH));
        assertEquals(1, start.get(Calendar.DATE));
    }

    @Test
    public void weekStartsOnMondayAndDaysFollowEachOther() {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(DateTimeUtils.getStartOfWeek());
        assertEquals(Calendar.MONDAY, start.get(Calendar.DAY_OF_WEEK));
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
        // The start of the next day is expected exactly 86,400,000 ms, that is 24 hours, after the
        // start of today.
        assertEquals(86400000L, DateTimeUtils.getStartOfNextDay() - DateTimeUtils.getStartOfDay());
    }

    @Test
    public void yearBoundaries() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(DateTimeUtils.getStartOfNextYear());
        assertEquals(year + 1, next.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, next.get(Calendar.MONTH));
        assertEquals(1, next.get(Calendar.DATE));
        // One day past the start of the previous year keeps the formatted instant well inside that
        // year, so "yyyy" gives year - 1.
        assertEquals(String.valueOf(year - 1), DateTimeUtils.formatTimeWithDefaultTimeZone(DateTimeUtils.getStartOfPreviousYear() + 86400000L, "yyyy"));
    }
}
