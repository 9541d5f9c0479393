package com.calravel.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class TimeUtils {
    private TimeUtils() {
    }

    public static long seconds(long seconds) {
        return TimeUnit.SECONDS.toMillis(seconds);
    }

    public static long minutes(long minutes) {
        return TimeUnit.MINUTES.toMillis(minutes);
    }

    public static long days(long days) {
        return TimeUnit.DAYS.toMillis(days);
    }

    /** The feed's query dates, in UTC and URL-safe, e.g. "2024-05-01T13:00:00". A new instance per call. */
    public static DateFormat getDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** The feed's air dates, e.g. "2024-05-01T13:00:00+0000". A new instance per call. */
    public static DateFormat getAirDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    }

    /** Whole hours from one date to the other, rounded toward zero: 59 minutes give 0. */
    public static int getRangeInHours(Date from, Date to) {
        return (int) TimeUnit.MILLISECONDS.toHours(to.getTime() - from.getTime());
    }

    public static boolean isToday(Date date) {
        Calendar day = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        day.setTime(date);
        return day.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }
}
