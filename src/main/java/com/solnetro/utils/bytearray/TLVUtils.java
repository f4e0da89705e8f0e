package com.solnetro.utils.bytearray;

/** Util Class for Attribute Operations
 *
 */
public class TLVUtils {

    /**
     * static Method
     * @param data
     * @param position
     * @param attributeType
     * @param attrValue
     * @return
     */
    public static int appendAttribute(byte data[], int position, int attributeType, boolean attrValue) {
        return appendAttribute(data, position, attributeType, (byte) (attrValue ? 1 : 0));
    }

    /** static Method
     *
     * @param data
     * @param position
     * @param attributeType
     * @param attrValue
     * @return
     */
    public static int appendAttribute(byte data[], int position, int attributeType, byte attrValue) {
        position = ByteArrayUtil.putValue(data, position, attributeType, 2);
        position = ByteArrayUtil.putValue(data, position, 1L, 2);
        // Put value
        data[position++] = attrValue;
        return position;
    }

    /**
     * static Method
     * @param data
     * @param position
     * @param attributeType
     * @param attrValue
     * @param numberOfBytes
     * @return
     */
    public static int appendAttribute(byte data[], int position, int attributeType, long attrValue, int numberOfBytes) {
        position = ByteArrayUtil.putValue(data, position, attributeType, 2);
        position = ByteArrayUtil.putValue(data, position, numberOfBytes, 2);
        position = ByteArrayUtil.putValue(data, position, attrValue, numberOfBytes);

        return position;
    }

    /**
     * static Method
     * @param data
     * @param position
     * @param attributeType
     * @param attrValue
     * @param numberOfBytes
     * @return
     */
    public static int appendAttribute(byte data[], int position, int attributeType, double attrValue,
                                      int numberOfBytes) {
        return appendAttribute(data, position, attributeType, Double.doubleToLongBits(attrValue), numberOfBytes);
    }

    /**
     * static Method
     * @param data
     * @param position
     * @param attributeType
     * @param attrValue
     * @return
     */
    public static int appendAttribute(byte data[], int position, int attributeType, String attrValue) {
        if (attrValue == null) {
            attrValue = "null";
        }

        position = ByteArrayUtil.putValue(data, position, attributeType, 2);
        int length = attrValue.length();
        position = ByteArrayUtil.putValue(data, position, length, 2);
        for (int i = 0; i < length; i++) {
            data[position++] = (byte) attrValue.charAt(i);
        }

        return position;
    }

    /**
     * @param data
     * @param position
     * @param attributeType
     * @param attrValue
     * @param offset
     * @param length
     * @return
     */
    public static int appendAttribute(byte data[], int position, int attributeType, byte attrValue[], int offset,
                                      int length) {
        position = ByteArrayUtil.putValue(data, position, attributeType, 2);
        position = ByteArrayUtil.putValue(data, position, length, 2);
        for (int i = 0; i < length; i++) {
            data[position++] = attrValue[offset + i];
        }
        return position;
    }

    /**
     * static Method
     * @param data
     * @param position
     * @param attributeType
     * @param attrValue
     * @return
     */
    public static int appendAttribute(byte data[], int position, int attributeType, ByteArray attrValue) {
        if (attrValue == null) {
            return position;
        }
        return appendAttribute(data, position, attributeType, attrValue.data, attrValue.offset, attrValue.length);
    }

    /** test method
     *
     */
    public static void test() {
        byte[] data = new byte[20];
        ByteArrayUtil.putValue(data, 0, 10L, 2);
        System.out.println(ByteArrayUtil.getIntValue(data, 0, 2));

    }
}
