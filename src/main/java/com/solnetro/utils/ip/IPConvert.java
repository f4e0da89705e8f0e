/*
 * Converts IPv4 addresses between dotted-decimal text, a long holding the address in its low 32
 * bits, and four big-endian bytes.
 */
package com.solnetro.utils.ip;

public class IPConvert {
    public static String longToIp(long ip) {
        return ((ip >> 24) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                (ip & 0xFF);
    }

    public static byte[] longToBytes(long ip) {
        byte[] result = new byte[4];
        longToBytes(ip, result, 0);
        return result;
    }

    /**
     * Writes four bytes into result starting at index, most significant octet first, and returns
     * index + 4 so several addresses can be packed into one array one after another.
     */
    public static int longToBytes(long ip, byte[] result, int index) {
        for (int i = 3; i >= 0; i--) {
            result[index + i] = (byte) (ip & 0xFF);
            ip >>= 8;
        }
        return index + 4;
    }

    public static long stringToLong(String ip) {
        long ipAddress = 0;
        int byteSegment = 0;
        for (int i = 0; i < ip.length(); i++) {
            char ch = ip.charAt(i);
            if (ch == '.') {
                ipAddress <<= 8;
                ipAddress |= byteSegment;
                byteSegment = 0;
            } else {
                byteSegment = byteSegment * 10 + (ch - '0');
            }
        }
        ipAddress <<= 8;
        ipAddress |= byteSegment;
        return ipAddress;
    }

    @SuppressWarnings("unused")
    public static String longToString(long ip) {
        return longToIp(ip);
    }
}
