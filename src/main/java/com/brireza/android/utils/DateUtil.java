package com.brireza.android.utils;

import java.util.Calendar;

public class DateUtil {

    private DateUtil() {
    }

    /** Midnight at the start of the current day, in ms. */
    public static long getTimesMorning() {
        return today().getTimeInMillis();
    }

    /** The last millisecond of the current day. */
    public static long getTimesNight() {
        Calendar calendar = today();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis() - 1;
    }

    private static Calendar today() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
