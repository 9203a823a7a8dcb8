package com.dorvanor.conference.SPIGlobal.helpers;

import org.threeten.bp.ZonedDateTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Day spans of events and "time since" labels of posts, comments and questions.
 */
public class DateFormatUtil {

    /**
     * Whole calendar days from the start's day to the end's day in the device's time zone: a
     * one-day event gives 0, an event ending the next day gives 1.
     */
    public static int retriveTimeDifferenceDays(Date start, Date end) {
        return (int) Math.round((startOfDay(end) - startOfDay(start)) / 86400000d);
    }

    public static int retrieveTimeDifferenceDays(Long startTimestamp, Long endTimestamp) {
        return retriveTimeDifferenceDays(new Date(startTimestamp), new Date(endTimestamp));
    }

    private static long startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The time since a timestamp in milliseconds, e.g. "Just now", "5m ago", "3h ago", "2d ago",
     * then the date. A null timestamp (not yet set by the server) counts as now.
     */
    public static String timeSinceSeconds(Long timestamp) {
        long now = System.currentTimeMillis();
        long seconds = Math.max(0, (now - (timestamp == null ? now : timestamp)) / 1000);
        if (seconds < 60) {
            return "Just now";
        }
        if (seconds < 3600) {
            return (seconds / 60) + "m ago";
        }
        if (seconds < 86400) {
            return (seconds / 3600) + "h ago";
        }
        if (seconds < 7 * 86400) {
            return (seconds / 86400) + "d ago";
        }
        return new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(new Date(timestamp));
    }

    public static String timeSince(ZonedDateTime dateTime) {
        return timeSinceSeconds(dateTime.toInstant().toEpochMilli());
    }
}
