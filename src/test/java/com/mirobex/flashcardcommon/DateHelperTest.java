/*
 * Unit tests for DateHelper's day comparisons, built relative to the current time, and for the
 * quiet-hours limits, checked at fixed times on both sides of each limit.
 */
package com.mirobex.flashcardcommon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateHelperTest {

    /**
     * Gives the stored text form of now shifted by the given days, the input isToday and
     * isTomorrow expect.
     */
    private static String inDays(int days) {
        return new SimpleDateFormat(DateHelper.DATE_FORMAT, Locale.US).format(DateHelper.getAddDate(new Date(), days));
    }

    @Test
    public void todayTomorrowAndOtherDays() {
        assertTrue(DateHelper.isToday(inDays(0)));
        assertFalse(DateHelper.isTomorrow(inDays(0)));
        assertTrue(DateHelper.isTomorrow(inDays(1)));
        assertFalse(DateHelper.isToday(inDays(1)));
        assertFalse(DateHelper.isToday(inDays(-1)) || DateHelper.isTomorrow(inDays(-1)));
        assertFalse(DateHelper.isToday(inDays(2)) || DateHelper.isTomorrow(inDays(2)));
    }

    @Test
    public void quietHoursRunFromTenAtNightToEightInTheMorning() {
        // Times are parsed and read back in the same default zone, so the hours checked stay 21,
        // 22, 7 and 8 in any zone: 21:59:59 is not quiet, 22:00:00 and 07:59:59 are, and 08:00:00
        // is not.
        assertFalse(DateHelper.isQuietTime(DateHelper.convertDate("2026-01-05 21:59:59")));
        assertTrue(DateHelper.isQuietTime(DateHelper.convertDate("2026-01-05 22:00:00")));
        assertTrue(DateHelper.isQuietTime(DateHelper.convertDate("2026-01-06 07:59:59")));
        assertFalse(DateHelper.isQuietTime(DateHelper.convertDate("2026-01-06 08:00:00")));
    }
}
