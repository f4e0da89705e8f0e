package com.solnetro.utils.bytearray;

/**
 * Provides implementation of base64 conversions to and from.
 * It does not support url safe conventions.
 */

public class Base64 {
    /**
     * '=' sits at index 64, so a padding character decodes to 64. The decoder's "< 64" checks rely
     * on that. Characters not in the table give -1.
     */
    private final static String CODES = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

    /**
     * Decodes base64 data in place.
     *
     * @param data    - input/output data. The input base64 bytes are replaced by the output bytes.
     * @param offset  - The offset in data to start from
     * @param datalen - the data length. The offset + datalen should not exceed the data array size.
     * @return length of the output buffer
     */

    public static int base64Decode(byte[] data, int offset, int datalen) {
        // Built with the platform default charset. The input is expected to be ASCII base64 text.
        String message = new String(data, offset, datalen);

        if (message.length() % 4 != 0) {
            throw new IllegalArgumentException("Invalid base64 length: " + message.length() +
                    ". Length must be multiple of 4");
        }

        // Three bytes per 4 chars, less one per char from the first '=' onward. For example,
        // "QQ==" gives 3 - 2 = 1 byte.
        byte b[] = new byte[(message.length() * 3 / 4) - (message.indexOf("=") > 0 ?
                (message.length() - message.indexOf("=")) : 0)];
        char dataChars[] = message.toCharArray();

        int k = 0;
        int i = 0;
        int b0, b1, b2, b3;

        while (i < dataChars.length) {
            b0 = CODES.indexOf(dataChars[i++]);
            b1 = CODES.indexOf(dataChars[i++]);
            b2 = CODES.indexOf(dataChars[i++]);
            b3 = CODES.indexOf(dataChars[i++]);


            // The first byte of each group is always written. The second and third are skipped
            // when their char is padding.
            b[k++] = ((byte) ((b0 << 2) | (b1 >> 4)));
            if (b2 < 64) {
                b[k++] = ((byte) ((b1 << 4) | (b2 >> 2)));
                if (b3 < 64) {
                    b[k++] = ((byte) ((b2 << 6) | b3));
                }
            }
        }

        // Decoded output is never longer than the input, so writing it back in place always fits.
        System.arraycopy(b, 0, data, offset, b.length);
        return b.length;
    }

    /**
     * Encodes the data to base64 in place. The encoded output is about 4/3rds of len, so the data
     * array must have room for it starting at offset, otherwise the copy fails.
     *
     * @param data   input/output data
     * @param offset offset to start encoding from
     * @param len    data length
     * @return length of the encoded output
     */
    public static int base64Encode(byte[] data, int offset, int len) {

        byte[] output = encode(data, offset, len).getBytes();
        System.arraycopy(output, 0, data, offset, output.length);
        return output.length;
    }


    public static String encode(byte[] buf) {
        return encode(buf, 0, buf.length);
    }

    public static String encode(byte[] buf, int offset, int len) {
        // This is only an initial capacity. The real length is 4 * ceil(len / 3), e.g. 4 bytes
        // encode to 8 chars.
        StringBuilder out = new StringBuilder(len * 4 / 3);
        int b2;
        // Each 3-byte group yields 4 chars. A final group of 1 or 2 bytes is padded with "==" or
        // "=".
        for (int i = 0; i < len; i += 3) {
            b2 = (buf[i + offset] & 0xFC) >> 2;
            out.append(CODES.charAt( b2));
            b2 = (buf[i + offset] & 0x3) << 4;
            if (i + 1 < len) {
                b2 = b2 | ((buf[i + offset + 1] & 0xF0) >> 4);
                out.append(CODES.charAt( b2));
                b2 = (buf[i + offset + 1] & 0x0F) << 2;
                if (i + 2 < len) {
                    b2 = b2 | ((buf[i + offset + 2] & 0xC0) >> 6);
                    out.append(CODES.charAt( b2));
                    b2 = buf[i + offset + 2] & 0x3F;
                    out.append(CODES.charAt( b2));
                } else {
                    out.append(CODES.charAt( b2));
                    out.append('=');
                }
            } else {
                out.append(CODES.charAt( b2));
                out.append("==");
            }
        }
        return out.toString();
    }

    public static byte[] getEncodedBytes(byte[] buffer, int offset, int len) {
        return encode(buffer, offset, len).getBytes();
    }

    public static byte[] getEncodedBytes(byte[] buffer) {
        return encode(buffer, 0, buffer.length).getBytes();
    }

}
