/*
 * Durations in milliseconds. MONTH and YEAR are long because 30 days, 2,592,000,000 ms, is past
 * the int maximum of 2,147,483,647.
 */
package com.elvalio.common.util;

public class TimeUtil {

    public static int SECOND = 1000;
    public static int MINUTE = 60 * SECOND;
    public static int HOUR = 60 * MINUTE;
    public static int DAY = 24 * HOUR;
    public static int WEEK = 7 * DAY;
    public static long MONTH = 30L * DAY;
    public static long YEAR = 365L * DAY;
}
