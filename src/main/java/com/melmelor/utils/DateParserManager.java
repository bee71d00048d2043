package com.melmelor.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting and time-of-day timestamps.
 */
public class DateParserManager {

    /**
     * Formats epoch milliseconds with a SimpleDateFormat pattern in the default time zone.
     */
    public static String dateToString(long milliseconds, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(milliseconds));
    }

    /**
     * Epoch milliseconds of today at hour:minute, with seconds and milliseconds at zero, so two
     * values compare by time of day only.
     */
    public static long getTimestamp(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
