package com.dorvanor.conference.SPIGlobal.helpers;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

/**
 * Session dates and times, shown in the device's time zone and 12/24-hour setting.
 */
public class DateUtil {

    public static boolean areSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        Calendar b = Calendar.getInstance();
        a.setTime(first);
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Whole minutes from start to end, e.g. 9:00 to 10:30 gives 90.
     */
    public static long retrieveTimeDifferenceInMins(Date start, Date end) {
        return (end.getTime() - start.getTime()) / 60000;
    }

    /**
     * The time of day, e.g. "9:00 AM" or "09:00".
     */
    public static String retrieveDateInSystemTime(Context context, Date date) {
        return DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * The day and the time span of a session, e.g. "Mon, May 1 | 9:00 AM - 10:30 AM".
     */
    public static String getSessionDetailsDateTime(Context context, long startTimestamp, long endTimestamp) {
        Date start = new Date(startTimestamp);
        return DateFormat.format("EEE, MMM d", start) + " | " + retrieveDateInSystemTime(context, start)
                + " - " + retrieveDateInSystemTime(context, new Date(endTimestamp));
    }
}
