/*
 * Renders a time as text from a pattern built from the letters in TimeUtil. getFormattedTime walks
 * the pattern, copying plain characters as they are. At each field letter, a helper counts how
 * often the letter repeats, appends the calendar field in the form that run length selects, and
 * returns the index after the run. Run lengths a helper does not support are copied literally. The
 * builder and calendar are reused across calls, so both public methods are synchronized on the
 * instance.
 */
package com.solnetro.utils.time;

import com.solnetro.utils.string.StringBuilderUtil;
import com.solnetro.utils.string.StringUtil;

import java.util.Calendar;

public class TimeFormatter {

    /**
     * Cleared at the start of each call; toString copies the result out before the synchronized
     * method returns.
     */
    private final StringBuilder stringBuilder;
    private final Calendar calendar;

    public TimeFormatter() {
        this.stringBuilder = new StringBuilder();
        this.calendar = Calendar.getInstance();
    }

    public synchronized String getFormattedTime(long time, String format) {
        // Loads the shared calendar and reenters the other overload, which the same monitor
        // allows.
        calendar.setTimeInMillis(time);
        return getFormattedTime(calendar, format);
    }

    public synchronized String getFormattedTime(Calendar time, String format) {
        stringBuilder.setLength(0);
        int index = 0;
        while (index < format.length()){
            char ch = format.charAt(index);
            switch (ch) {
                case TimeUtil.CHAR_YEAR:
                    index = appendYear(stringBuilder, time, format, index);
                    break;
                case TimeUtil.CHAR_MONTH_OF_YEAR:
                    index = appendMonth(stringBuilder, time, format, index);
                    break;
                case TimeUtil.CHAR_DAY_OF_MONTH:
                    index = appendDay(stringBuilder, time, format, index);
                    break;
                case TimeUtil.CHAR_HOUR_24_IN_DAY:
                case TimeUtil.CHAR_HOUR_12_IN_DAY:
                    index = appendHour(stringBuilder, time, format, index, ch);
                    break;
                case TimeUtil.CHAR_MINUTE_IN_HOUR:
                    index = appendMinute(stringBuilder, time, format, index);
                    break;
                case TimeUtil.CHAR_SECONDS_IN_MINUTE:
                    index = appendSeconds(stringBuilder, time, format, index);
                    break;
                case TimeUtil.CHAR_MILLISECOND:
                    index = appendMilliseconds(stringBuilder, time, format, index);
                    break;
                default:
                    stringBuilder.append(ch);
                    index++;
                    break;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * One or three y's print four digits, two print the last two (2024 gives "24"), and four or
     * more print that many zero-padded digits.
     */
    private static int appendYear(StringBuilder stringBuilder, Calendar time, String format, int index) {
        int count = StringUtil.getConsecutiveCharCount(format, TimeUtil.CHAR_YEAR, index);
        int value = time.get(Calendar.YEAR);
        int digits = count;
        if (count != 2 && count < 4) {
            digits = 4;
        }
        StringBuilderUtil.appendNumber(stringBuilder, value, digits);
        return index + count;
    }

    /**
     * A single M or a run longer than four is copied literally. MM prints the 1-based month two
     * digits wide. MMM prints the first three characters of Month.of for the 0-based month, and
     * MMMM prints all of them.
     */
    private static int appendMonth(StringBuilder stringBuilder, Calendar time, String format, int index) {
        int count = StringUtil.getConsecutiveCharCount(format, TimeUtil.CHAR_MONTH_OF_YEAR, index);
        if (count < 2 || count > 4) {
            while (count > 0){
                stringBuilder.append(format.charAt(index++));
                count--;
            }
            return index;
        }
        int value = time.get(Calendar.MONTH);
        switch (count) {
            case 2:
                StringBuilderUtil.appendNumber(stringBuilder, value + 1, count);
                break;
            case 3:
                stringBuilder.append(Month.of(value).getCharArray(), 0, 3);
                break;
            case 4:
                stringBuilder.append(Month.of(value).getCharArray());
                break;
            default:
                break;
        }
        return index + count;
    }

    /**
     * d or dd prints DAY_OF_MONTH with exactly that many digits; longer runs are copied literally.
     */
    private static int appendDay(StringBuilder stringBuilder, Calendar time, String format, int index) {
        int count = StringUtil.getConsecutiveCharCount(format, TimeUtil.CHAR_DAY_OF_MONTH, index);
        if (count < 1 || count > 2) {
            while (count > 0){
                stringBuilder.append(format.charAt(index++));
                count--;
            }
            return index;
        }
        int value = time.get(Calendar.DAY_OF_MONTH);
        StringBuilderUtil.appendNumber(stringBuilder, value, count);
        return index + count;
    }

    /**
     * Serves both H and h; only a run of exactly two prints a value.
     */
    private static int appendHour(StringBuilder stringBuilder, Calendar time, String format, int index, char hourChar) {
        int count = StringUtil.getConsecutiveCharCount(format, hourChar, index);
        if (count != 2) {
            while (count > 0){
                stringBuilder.append(format.charAt(index++));
                count--;
            }
            return index;
        }
        int value = time.get(Calendar.HOUR_OF_DAY);
        // For h, hour 0 prints as 12 and later hours drop 12, so 15 prints "03"; hour 12 stays 12.
        if (hourChar == TimeUtil.CHAR_HOUR_12_IN_DAY && value != 12) {
            value = value == 0 ? 12 : value % 12;
        }
        StringBuilderUtil.appendNumber(stringBuilder, value, count);
        return index + count;
    }

    /**
     * Minutes, and seconds below, print only for a run of exactly two, zero-padded.
     */
    private static int appendMinute(StringBuilder stringBuilder, Calendar time, String format, int index) {
        int count = StringUtil.getConsecutiveCharCount(format, TimeUtil.CHAR_MINUTE_IN_HOUR, index);
        if (count != 2) {
            while (count > 0){
                stringBuilder.append(format.charAt(index++));
                count--;
            }
            return index;
        }
        int value = time.get(Calendar.MINUTE);
        StringBuilderUtil.appendNumber(stringBuilder, value, count);
        return index + count;
    }

    private static int appendSeconds(StringBuilder stringBuilder, Calendar time, String format, int index) {
        int count = StringUtil.getConsecutiveCharCount(format, TimeUtil.CHAR_SECONDS_IN_MINUTE, index);
        if (count != 2) {
            while (count > 0){
                stringBuilder.append(format.charAt(index++));
                count--;
            }
            return index;
        }
        int value = time.get(Calendar.SECOND);
        StringBuilderUtil.appendNumber(stringBuilder, value, count);
        return index + count;
    }

    /**
     * Three or more S print milliseconds zero-padded to the run length, so 7 ms with SSS gives
     * "007"; shorter runs are copied literally.
     */
    private static int appendMilliseconds(StringBuilder stringBuilder, Calendar time, String format, int index) {
        int count = StringUtil.getConsecutiveCharCount(format, TimeUtil.CHAR_MILLISECOND, index);
        if (count < 3) {
            while (count > 0){
                stringBuilder.append(format.charAt(index++));
                count--;
            }
            return index;
        }
        int value = time.get(Calendar.MILLISECOND);
        StringBuilderUtil.appendNumber(stringBuilder, value, count);
        return index + count;
    }
}
