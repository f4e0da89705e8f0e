/*
 * Holds the pattern letters shared by TimeFormatter and TimeParser, plus a method that joins
 * calendar fields with underscores. The letters are protected so same-package classes can use them
 * as switch cases.
 */
package com.solnetro.utils.time;

import java.util.Calendar;

public class TimeUtil {

    protected static final char CHAR_YEAR = 'y';
    protected static final char CHAR_MONTH_OF_YEAR = 'M';
    protected static final char CHAR_DAY_OF_MONTH = 'd';
    protected static final char CHAR_HOUR_24_IN_DAY = 'H';
    protected static final char CHAR_HOUR_12_IN_DAY = 'h';
    protected static final char CHAR_MINUTE_IN_HOUR = 'm';
    protected static final char CHAR_SECONDS_IN_MINUTE = 's';
    protected static final char CHAR_MILLISECOND = 'S';
    protected static final char CHAR_ZONE = 'Z';

    /**
     * Joins year, 1-based month, day, 24-hour hour, minute, second and millisecond with
     * underscores, without padding, so single-digit fields take one character.
     */
    @Deprecated
    public static String getDayInYYYY_MM_DD_HH_MM_SS(Calendar calender) {
        String ret = "";
        ret += calender.get(Calendar.YEAR);
        ret += "_";
        ret += (calender.get(Calendar.MONTH) + 1);
        ret += "_";
        ret += (calender.get(Calendar.DAY_OF_MONTH));
        ret += "_";
        ret += (calender.get(Calendar.HOUR_OF_DAY));
        ret += "_";
        ret += (calender.get(Calendar.MINUTE));
        ret += "_";
        ret += (calender.get(Calendar.SECOND));
        ret += "_";
        ret += (calender.get(Calendar.MILLISECOND));
        return ret;
    }
}
