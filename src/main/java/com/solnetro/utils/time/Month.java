package com.solnetro.utils.time;

/**
 * Months in the order of Calendar.MONTH, which counts from 0.
 */
public enum Month {
    JANUARY("January"), FEBRUARY("February"), MARCH("March"), APRIL("April"), MAY("May"), JUNE("June"),
    JULY("July"), AUGUST("August"), SEPTEMBER("September"), OCTOBER("October"), NOVEMBER("November"),
    DECEMBER("December");

    private final char[] name;

    Month(String name) {
        this.name = name.toCharArray();
    }

    /**
     * @param calendarMonth the month as Calendar.MONTH gives it, 0 for January
     */
    public static Month of(int calendarMonth) {
        // The order of the constants must match Calendar.MONTH. A value outside 0 to 11 throws
        // ArrayIndexOutOfBoundsException.
        return values()[calendarMonth];
    }

    /**
     * Returns the shared array; a change made by a caller changes the name seen by everyone.
     */
    public char[] getCharArray() {
        return name;
    }
}
