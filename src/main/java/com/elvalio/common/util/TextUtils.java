package com.elvalio.common.util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Utility class for text checks and random strings.
 */
public class TextUtils {

    private static final char[] ALPHANUMERIC =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    /**
     * @param text the text
     * @return true if the text is null or has no characters
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Returns a random alphanumeric string from a cryptographically strong random generator.
     *
     * @param length the length of the string
     * @return the random string
     * @throws NoSuchAlgorithmException if no strong random generator is available
     */
    public static String randomString(int length) throws NoSuchAlgorithmException {
        // The same SecureRandom setup is created again on every call.
        SecureRandom random = SecureRandom.getInstanceStrong();
        // A negative length throws NegativeArraySizeException; a length of 0 gives "".
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Each character is one of 62, about 5.95 bits; 16 characters give about 95 bits.
            chars[i] = ALPHANUMERIC[random.nextInt(ALPHANUMERIC.length)];
        }
        return new String(chars);
    }

    private TextUtils() {}
}
