/*
 * Cuts text out of a message by key and delimiter, reads decimal numbers at a key or position,
 * strips runs of a character, and counts repeated characters. Key searches use the key's first
 * occurrence, and extracted text starts right after the key except in parseStringWithKey and
 * replaceString. TimeFormatter relies on getConsecutiveCharCount, and TimeParser on the
 * position-based parseInteger.
 */
package com.solnetro.utils.string;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    private static final char DIGIT_ZERO = '0';
    private static final char DIGIT_NINE = '9';
    private static final char MINUS = '-';
    @SuppressWarnings("unused")
    private static final char PLUS = '+';

    /**
     * True when both are null or both are equal; exactly one null gives false.
     */
    public static boolean isEqual(String a, String b) {
        if (a != null && b != null) {
            return a.equals(b);
        }
        return a == null && b == null;
    }

    /**
     * Returns the trimmed text between the key and the next delimiter, or up to the end when no
     * delimiter follows; returns null when the key is absent.
     */
    public static String parseString(String message, String key, String delimiter) {
        int index = message.indexOf(key);
        if (index >= 0) {
            index += key.length();
            int endIndex = message.indexOf(delimiter, index);
            if (endIndex < 0) {
                return message.substring(index).trim();
            } else {
                return message.substring(index, endIndex).trim();
            }
        }
        return null;
    }

    /**
     * Nothing is trimmed. A null delimiter returns the whole rest, while a delimiter not found
     * after the key gives null rather than the rest.
     */
    public static String parseStringWithoutTrim(String message, String key, String delimiter) {
        int index = message.indexOf(key);
        if (index >= 0) {
            index += key.length();
            if (delimiter == null) {
                return message.substring(index);
            }
            int endIndex = message.indexOf(delimiter, index);
            if (endIndex > 0) {
                return message.substring(index, endIndex);
            }
        }
        return null;
    }

    /**
     * The value ends at the first character matching any delimiter; with no delimiters given, or
     * none found, the trimmed rest is returned.
     */
    public static String parseString(String message, String key, char ... delimiters) {
        int index = message.indexOf(key);
        if (index >= 0) {
            index += key.length();

            if (delimiters.length == 0) {
                return message.substring(index).trim();
            }

            for (int endIndex = index; endIndex < message.length(); endIndex++) {
                for (char ch : delimiters) {
                    if (message.charAt(endIndex) == ch) {
                        return message.substring(index, endIndex).trim();
                    }
                }
            }
            return message.substring(index).trim();
        }
        return null;
    }

    /**
     * The result includes the key and excludes the delimiter; it is null if either is missing.
     */
    public static String parseStringWithKey(String message, String key, String delimiter) {
        int startIndex = message.indexOf(key);
        if (startIndex < 0) {
            return null;
        }

        int endIndex = message.indexOf(delimiter, startIndex + key.length());
        if (endIndex < 0) {
            return null;
        }

        return message.substring(startIndex, endIndex);
    }

    /**
     * Appends each untrimmed value to list and resumes the key search at that value's delimiter.
     * For example, "a=1;a=2;a=3" with key "a=" and ";" adds "1" and "2", because the last value
     * has no delimiter after it.
     */
    public static void parseStringCyclic(String message, String key, String delimiter, List<String> list) {
        int startIndex = message.indexOf(key);
        while (startIndex >= 0) {
            startIndex += key.length();
            int endIndex = message.indexOf(delimiter, startIndex);
            if (endIndex < 0) {
                break;
            }

            String value = message.substring(startIndex, endIndex);
            list.add(value);
            startIndex = message.indexOf(key, endIndex);
        }
    }

    /**
     * The long is narrowed by a cast, so only its low 32 bits are kept.
     */
    public static int parseInteger(String message, String key) {
        return (int) parseLong(message, key);
    }

    public static int parseInteger(String message, int index) {
        return parseInteger(message, index, -1);
    }

    public static int parseInteger(String message, int index, int digitCount) {
        return (int) parseLong(message, index, digitCount);
    }

    /**
     * Returns 0 when the key is absent, the same as for a parsed 0.
     */
    public static long parseLong(String message, String key) {
        long value = 0;

        int index = message.indexOf(key);
        if (index >= 0) {
            index += key.length();
            value = parseLong(message, index);
        }
        return value;
    }

    public static long parseLong(String message, int index) {
        return parseLong(message, index, -1);
    }

    /**
     * First skips non-digits from index. The result is negative only if the character just before
     * the first digit is '-', because each skipped character resets the flag. It then reads up to
     * digitCount digits: -1 never equals count, so all digits are read, and 0 reads none. "x=-42;"
     * from 0 gives -42, and text without digits gives 0.
     */
    public static long parseLong(String message, int index, int digitCount) {
        boolean negativeNumber = false;
        while (index < message.length()) {
            char ch = message.charAt(index);
            if (ch <= DIGIT_NINE && ch >= DIGIT_ZERO) {
                break;
            }
            negativeNumber = (ch == MINUS);
            index++;
        }

        int count = 0;

        long value = 0;
        while (index < message.length()) {
            char ch = message.charAt(index);
            if (ch > DIGIT_NINE || ch < DIGIT_ZERO || count == digitCount) {
                break;
            }
            index++;
            count++;
            value = value * 10 + (ch - DIGIT_ZERO);
        }

        if (negativeNumber) {
            value = -value;
        }
        return value;
    }

    /**
     * A string made only of ch becomes empty.
     */
    public static String removeLeadingChars(String s, char ch){
        int index = 0;
        while (index < s.length()) {
            if (s.charAt(index) != ch) {
                break;
            }
            index++;
        }
        return s.substring(index);
    }

    public static String removeTrailingChars(String s, char ch){
        int index = s.length() - 1;
        while (index >= 0) {
            if (s.charAt(index) != ch) {
                break;
            }
            index--;
        }
        return s.substring(0, index + 1);
    }

    /**
     * Strips ch from both ends.
     */
    public static String trim(String s, char ch) {
        s = removeLeadingChars(s, ch);
        s = removeTrailingChars(s, ch);
        return s;
    }

    /**
     * The matched span starts at the key's first occurrence, so its first literal occurrence is
     * that same span and replaceFirst swaps exactly it. If the key or the end string is missing,
     * message comes back unchanged.
     */
    public static String replaceString(String message, String startingString, String endString, String replacement) {
        String replacingString = parseStringWithKey(message, startingString, endString);
        if (replacingString == null) {
            return message;
        }
        // the found text and the replacement are taken literally, not as regex
        return message.replaceFirst(Pattern.quote(replacingString), Matcher.quoteReplacement(replacement));
    }

    /**
     * Counts the run of ch that begins at index, so "yyyy-MM" with 'y' at 0 gives 4. Null, empty,
     * or an index at or past the end gives 0.
     */
    public static int getConsecutiveCharCount(String message, char ch, int index){
        int count = 0;
        if (message == null || message.isEmpty()) {
            return count;
        }

        while (index < message.length()) {
            char charInMessage = message.charAt(index++);
            if (charInMessage == ch) {
                count++;
            } else {
                break;
            }
        }
        return count;
    }
}
