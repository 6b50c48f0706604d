/*
 * Fixes NumberUtils' output strings: thousands grouped with dots, coordinates with eight decimals,
 * and compact view counts.
 */
package com.nortazo.orange.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberUtilsTest {
    @Test
    public void formatNumberGroupsWithDots() {
        assertEquals("1.234.567", NumberUtils.formatNumber(1234567));
    }

    @Test
    public void formatCoordinateKeepsEightDecimals() {
        // The ninth decimal, 9, rounds the eighth decimal up from 8 to 9.
        assertEquals("10.12345679", NumberUtils.formatCoordinate(10.123456789));
    }

    @Test
    public void viewCountsScaleToUnits() {
        assertEquals("0", NumberUtils.formatViewCount(0));
        assertEquals("999", NumberUtils.formatViewCount(999));
        // 1,234,567 becomes 1.23 millions, shown with two decimals.
        assertEquals("1.23M", NumberUtils.formatViewCount(1234567));
    }
}
