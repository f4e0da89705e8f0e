package com.solnetro.utils.bytearray;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Big-endian (network order) reading and writing of numbers in byte arrays, and hex helpers.
 */
public class ByteArrayUtil {

    private static final byte[] HEX_DIGITS = "0123456789abcdef".getBytes();

    /**
     * Writes the lowest numberOfBytes bytes of value, most significant first.
     *
     * @return the position after the written bytes
     */
    public static int putValue(byte[] data, int position, long value, int numberOfBytes) {
        // Bytes above numberOfBytes are dropped. For example, value 0x1234 with 2 bytes at
        // position 0 writes 0x12 then 0x34 and returns 2.
        for (int i = numberOfBytes - 1; i >= 0; i--) {
            data[position + i] = (byte) (value & 0xFF);
            value >>= 8;
        }
        return position + numberOfBytes;
    }

    /**
     * Reads numberOfBytes bytes, most significant first, as an unsigned number.
     */
    public static int getIntValue(byte[] data, int position, int numberOfBytes) {
        int value = 0;
        for (int i = 0; i < numberOfBytes; i++) {
            // The & 0xFF stops sign extension, so {0x01, 0xFF} reads as 511. The result is an int,
            // so 4 bytes with the top bit set come out negative, and for more than 4 bytes the
            // leading bytes are shifted out.
            value = (value << 8) | (data[position + i] & 0xFF);
        }
        return value;
    }

    /**
     * Fills length bytes from offset with random hex characters.
     */
    public static void getRandomHexData(byte[] data, int offset, int length) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < length; i++) {
            data[offset + i] = HEX_DIGITS[random.nextInt(HEX_DIGITS.length)];
        }
    }

    /**
     * Writes length bytes of src as hex characters, two for each byte, into dst.
     *
     * @return the number of characters written
     */
    public static int copyAsHexString(byte[] src, int srcOffset, int length, byte[] dst, int dstOffset) {
        for (int i = 0; i < length; i++) {
            int value = src[srcOffset + i] & 0xFF;
            // The high nibble comes first, so 0xAB becomes 'a', 'b'. dst needs room for 2 * length
            // bytes from dstOffset.
            dst[dstOffset + 2 * i] = HEX_DIGITS[value >> 4];
            dst[dstOffset + 2 * i + 1] = HEX_DIGITS[value & 0x0F];
        }
        return length * 2;
    }

    /**
     * @return true if both ranges hold the same bytes
     */
    public static boolean arraysEqual(byte[] a, int aOffset, int aLength, byte[] b, int bOffset, int bLength) {
        // The lengths are compared before any byte is read; two empty ranges are equal.
        if (aLength != bLength) {
            return false;
        }
        for (int i = 0; i < aLength; i++) {
            if (a[aOffset + i] != b[bOffset + i]) {
                return false;
            }
        }
        return true;
    }

    private ByteArrayUtil() {}
}
