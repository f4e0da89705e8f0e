/*
 * Tests the byte-array helpers: growing and fixed-size appends of text, numbers and lowercase hex,
 * type-length-value fields read back most significant byte first, and Base64 checked against the
 * JDK encoder. The tests share no state, and the TLV test puts System.out back when it is done.
 */
package com.solnetro.utils.bytearray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.BufferOverflowException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ByteArrayTest {

    @Test
    void byteArrayGrowsAndAppendsTextNumbersAndHex() {
        // Capacity 4 is less than the 15 bytes appended, so the array has to grow.
        ByteArray array = new ByteArray(4);
        // The zero-length byte append adds nothing, and the three hex bytes become six lowercase
        // digits.
        array.append("id=").append(-1205).append(',').append(new byte[]{(byte) 0xAB, 0x01}, 0, 0)
                .appendAsHexString(new byte[]{(byte) 0xAB, 0x01, 0x7F}, 0, 3);
        assertEquals("id=-1205,ab017f", array.toString());
        // Length counts bytes: 3 for id=, 5 for -1205, 1 for the comma and 6 hex digits make 15.
        assertEquals(15, array.getLength());

        array.reset();
        array.appendRandomHexChars(12);
        assertTrue(array.toString().matches("[0-9a-f]{12}"));
    }

    @Test
    void bufferAppendsIntoItsArrayAndEqualsComparesContent() {
        ByteArrayBuffer buffer = new ByteArrayBuffer(new byte[64]);
        buffer.append("key:").append(42).appendAsHexString(new byte[]{0x0A, (byte) 0xFF}, 0, 2);
        assertEquals("key:420aff", buffer.toString());

        ByteArray same = new ByteArray().append("key:420aff");
        assertTrue(buffer.equals(same));
        // The second text differs only in its last byte.
        assertFalse(buffer.equals(new ByteArray().append("key:420afe")));
        assertEquals("key:420aff", new ByteArrayBuffer(new byte[16]).copy(same).toString());
        // Five bytes overflow a four-byte backing array instead of growing it.
        assertThrows(BufferOverflowException.class, () -> new ByteArrayBuffer(new byte[4]).append("hello"));
    }

    @Test
    void tlvAttributesReadBackInNetworkOrder() {
        byte[] data = new byte[64];
        // Each attribute is a two-byte type, a two-byte length and then the value, so this one
        // ends at 2+2+4 = 8 and the string ends at 8+2+2+3 = 15.
        int position = TLVUtils.appendAttribute(data, 0, 7, 0x01020304L, 4);
        position = TLVUtils.appendAttribute(data, position, 9, "abc");
        position = TLVUtils.appendAttribute(data, position, 3, true);

        assertEquals(7, ByteArrayUtil.getIntValue(data, 0, 2));
        assertEquals(4, ByteArrayUtil.getIntValue(data, 2, 2));
        assertEquals(0x01020304, ByteArrayUtil.getIntValue(data, 4, 4));
        assertEquals(1, data[4]);
        assertEquals(9, ByteArrayUtil.getIntValue(data, 8, 2));
        assertEquals(3, ByteArrayUtil.getIntValue(data, 10, 2));
        assertEquals("abc", new String(data, 12, 3, StandardCharsets.US_ASCII));
        assertEquals(3, ByteArrayUtil.getIntValue(data, 15, 2));
        // The boolean's type is at 15, its length at 17 and its single value byte at 19, so the
        // next position is 20.
        assertEquals(1, data[19]);
        assertEquals(20, position);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        // The finally block restores System.out even if test() throws.
        try {
            TLVUtils.test();
        } finally {
            System.setOut(out);
        }
        assertEquals("10", printed.toString().trim());
    }

    @Test
    void base64RoundTripsWithEveryPadding() {
        // Lengths 1, 2, 3 and 11 leave remainders 1, 2, 0 and 2, so the loop covers two padding
        // characters, one and none.
        for (String text : new String[]{"a", "ab", "abc", "hello world"}) {
            String encoded = Base64.encode(text.getBytes(StandardCharsets.UTF_8));
            assertEquals(java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)), encoded);
            byte[] data = encoded.getBytes(StandardCharsets.US_ASCII);
            // Decoding is done in place, and the returned count marks where the decoded bytes end.
            int length = Base64.base64Decode(data, 0, data.length);
            assertEquals(text, new String(data, 0, length, StandardCharsets.UTF_8));
        }
    }
}
