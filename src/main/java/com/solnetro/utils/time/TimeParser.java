/*
 * Reads a time string laid out exactly like its pattern. Each field's offset and width in the
 * pattern serve as the offset and digit count in the time string, so "yyyy-MM-dd" reads the year
 * from characters 0 to 3 and the month from 5 and 6. Parsing starts from epoch millisecond 0, so
 * fields missing from the pattern keep their values at that instant in the calendar's time zone.
 * Letters without a setter, such as h, are skipped like literal characters.
 */
package com.solnetro.utils.time;

import com.solnetro.utils.string.StringUtil;

import java.util.Calendar;

public class TimeParser {

    private final Calendar calendar;

    public TimeParser() {
        this.calendar = Calendar.getInstance();
    }

    /**
     * Synchronized because the calendar field is shared; setTimeInCalendar itself only touches the
     * calendar passed in.
     */
    public synchronized long getLongTime(String time, String format) {
        setTimeInCalendar(calendar, time, format);
        return calendar.getTimeInMillis();
    }

    public void setTimeInCalendar(Calendar calendar, String time, String format) {
        int index = 0;
        calendar.setTimeInMillis(0);
        // Literal pattern characters only advance the index, which keeps pattern and time offsets
        // aligned.
        while (index < format.length()) {
            char ch = format.charAt(index);
            switch (ch) {
                case TimeUtil.CHAR_YEAR:
                    index = setYear(calendar, time, format, index);
                    break;
                case TimeUtil.CHAR_MONTH_OF_YEAR:
                    index = setMonth(calendar, time, format, index);
                    break;
                case TimeUtil.CHAR_DAY_OF_MONTH:
                    index = setDayOfMonth(calendar, time, format, index);
                    break;
                case TimeUtil.CHAR_HOUR_24_IN_DAY:
                    index = setHourInDay(calendar, time, format, index);
                    break;
                case TimeUtil.CHAR_MINUTE_IN_HOUR:
                    index = setMinuteInHour(calendar, time, format, index);
                    break;
                case TimeUtil.CHAR_SECONDS_IN_MINUTE:
                    index = setSecondsInMinute(calendar, time, format, index);
                    break;
                case TimeUtil.CHAR_MILLISECOND:
                    index = setMilliseconds(calendar, time, format, index);
                    break;
                default:
                    index++;
                    break;
            }
        }
    }

    /**
     * The run length of the letter gives the width, and at most that many digits are read from the
     * same offset of time. parseInteger skips non-digits first, so a field that starts on a
     * non-digit reads the next digits it finds. Each setter returns the index after its run.
     */
    private int setYear(Calendar calendar, String time, String format, int index) {
        int startIndex = index;
        while (index < format.length() && format.charAt(index) == TimeUtil.CHAR_YEAR) {
            index++;
        }
        int year = StringUtil.parseInteger(time, startIndex, index - startIndex);
        calendar.set(Calendar.YEAR, year);
        return index;
    }

    private int setMonth(Calendar calendar, String time, String format, int index) {
        int startIndex = index;
        while (index < format.length() && format.charAt(index) == TimeUtil.CHAR_MONTH_OF_YEAR) {
            index++;
        }
        // The text month is 1-based while Calendar.MONTH is 0-based, so "03" sets 2.
        int month = StringUtil.parseInteger(time, startIndex, index - startIndex) - 1;
        calendar.set(Calendar.MONTH, month);
        return index;
    }

    private int setDayOfMonth(Calendar calendar, String time, String format, int index) {
        int startIndex = index;
        while (index < format.length() && format.charAt(index) == TimeUtil.CHAR_DAY_OF_MONTH) {
            index++;
        }
        int dayOfMonth = StringUtil.parseInteger(time, startIndex, index - startIndex);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return index;
    }

    /**
     * Only H is read here. Calendar.set does not check ranges, and a lenient calendar rolls excess
     * values over when the time is computed.
     */
    private int setHourInDay(Calendar calendar, String time, String format, int index) {
        int startIndex = index;
        while (index < format.length() && format.charAt(index) == TimeUtil.CHAR_HOUR_24_IN_DAY) {
            index++;
        }
        int hourOfDay = StringUtil.parseInteger(time, startIndex, index - startIndex);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        return index;
    }

    private int setMinuteInHour(Calendar calendar, String time, String format, int index) {
        int startIndex = index;
        while (index < format.length() && format.charAt(index) == TimeUtil.CHAR_MINUTE_IN_HOUR) {
            index++;
        }
        int minute = StringUtil.parseInteger(time, startIndex, index - startIndex);
        calendar.set(Calendar.MINUTE, minute);
        return index;
    }

    private int setSecondsInMinute(Calendar calendar, String time, String format, int index) {
        int startIndex = index;
        while (index < format.length() && format.charAt(index) == TimeUtil.CHAR_SECONDS_IN_MINUTE) {
            index++;
        }
        int seconds = StringUtil.parseInteger(time, startIndex, index - startIndex);
        calendar.set(Calendar.SECOND, seconds);
        return index;
    }

    private int setMilliseconds(Calendar calendar, String time, String format, int index) {
        int startIndex = index;
        while (index < format.length() && format.charAt(index) == TimeUtil.CHAR_MILLISECOND) {
            index++;
        }
        int milliseconds = StringUtil.parseInteger(time, startIndex, index - startIndex);
        calendar.set(Calendar.MILLISECOND, milliseconds);
        return index;
    }
}
