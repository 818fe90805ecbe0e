/*
 * Converts between Date and the stored "yyyy-MM-dd HH:mm:ss" text, shifts dates by whole days, and
 * checks a stored time's calendar day against today or tomorrow and its hour against quiet hours,
 * all in the default time zone.
 */
package com.mirobex.flashcardcommon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateHelper {

    // Stored times are local time in SQLite's datetime form.
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static Date convertDate(String date) {
        try {
            // Text that does not fit the pattern becomes an IllegalArgumentException; a new
            // formatter per call keeps calls from sharing formatter state.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Date convertDate(Date date) {
        // The round trip through text drops milliseconds, so 12:00:00.750 comes back as
        // 12:00:00.000.
        return convertDate(new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date));
    }

    public static Date getAddDate(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adds calendar days, keeping the clock time across daylight saving changes; a negative
        // count goes back.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static boolean isToday(String date) {
        return isDaysFromToday(date, 0);
    }

    public static boolean isTomorrow(String date) {
        return isDaysFromToday(date, 1);
    }

    // Reminders make no sound from 22:00 to 08:00.
    public static boolean isQuietTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        return hour >= 22 || hour < 8;
    }

    private static boolean isDaysFromToday(String date, int days) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Only the yyyy-MM-dd parts are compared, so "2026-01-05 23:59:59" is today on 2026-01-05
        // and tomorrow on 2026-01-04.
        return day.format(convertDate(date)).equals(day.format(getAddDate(new Date(), days)));
    }
}
