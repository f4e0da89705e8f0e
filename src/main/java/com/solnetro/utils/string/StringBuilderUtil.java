/*
 * Appends a long in decimal by recursing on value / 10 first, so digits come out most significant
 * first. A negative value gets '-' and then its magnitude. The three methods differ only in how
 * digitCounts bounds the width.
 */
package com.solnetro.utils.string;

public class StringBuilderUtil {

    /**
     * Writes exactly digitCounts low-order digits, so 7 with 3 gives "007" and 2024 with 2 gives
     * "24".
     */
    public static StringBuilder appendNumber(StringBuilder stringBuilder, long value, int digitCounts) {
        if (digitCounts <= 0) {
            return stringBuilder;
        }
        if (value < 0) {
            stringBuilder.append('-');
            return appendNumber(stringBuilder, -value, digitCounts);
        }
        appendNumber(stringBuilder, value / 10, digitCounts - 1);
        return stringBuilder.append(value % 10);
    }

    /**
     * Pads to at least digitCounts digits but never cuts, so 7 with 3 gives "007" and 12345 with 2
     * gives "12345".
     */
    public static StringBuilder appendNumberForMinDigit(StringBuilder stringBuilder, long value, int digitCounts) {
        if (value < 0) {
            stringBuilder.append('-');
            return appendNumberForMinDigit(stringBuilder, -value, digitCounts);
        }

        if (value >= 10 || digitCounts > 1) {
            appendNumberForMinDigit(stringBuilder, value / 10, digitCounts - 1);
        }
        return stringBuilder.append(value % 10);
    }

    /**
     * Does not pad and keeps at most digitCounts low digits, so 12345 with 3 gives "345"; a value
     * of 0 appends nothing.
     */
    public static StringBuilder appendNumberForMaxDigit(StringBuilder stringBuilder, long value, int digitCounts) {
        if (digitCounts <= 0 || value == 0) {
            return stringBuilder;
        }
        if (value < 0) {
            stringBuilder.append('-');
            return appendNumberForMaxDigit(stringBuilder, -value, digitCounts);
        }
        appendNumberForMaxDigit(stringBuilder, value / 10, digitCounts - 1);
        return stringBuilder.append(value % 10);
    }
}
