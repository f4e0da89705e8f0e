package com.solnetro.utils.bytearray;

import com.solnetro.utils.memory.Reusable;

/**
 * Byte Array Interface
 */
public abstract class ByteArrayInterface implements Reusable {

    public byte[] data;     // array of actual data
    public int offset;      // start of valid data
    public int length;      // length of valid data
    protected int[] hashBuffer;

    static final int ASCII_VALUE_FOR_ZERO = '0';

    public abstract ByteArrayInterface copy(byte[] data);

    public abstract ByteArrayInterface copy(byte[] bytes, int srcOffset, int srcLength);

    public abstract ByteArrayInterface copy(String data);

    public abstract ByteArrayInterface append(byte[] bytes);

    public abstract ByteArrayInterface append(byte[] bytes, int srcOffset, int srcLength);

    public abstract ByteArrayInterface append(ByteArrayInterface source);

    public abstract ByteArrayInterface append(char c);

    public abstract ByteArrayInterface append(char... chars);

    public abstract ByteArrayInterface append(byte value);

    public abstract ByteArrayInterface append(int n);

    public abstract ByteArrayInterface append(String str);

    public abstract ByteArrayInterface appendRandomHexChars(int length);

    public abstract ByteArrayInterface appendAsHexString(byte[] data, int offset, int length);

    public abstract int getLength();

    @Override
    public abstract String toString();

    @Override
    public abstract void reset();

    /**
     * This method is used to compare the contents of this byte array with respect to
     * the contents of other byte array passed as a reference.
     *
     * @param obj
     * @return
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ByteArrayInterface)) {
            throw new IllegalArgumentException("Comparing obj is not an instance of ByteArrayInterface");
        }

        ByteArrayInterface otherObj = (ByteArrayInterface) obj;
        return equals(otherObj.data, otherObj.offset, otherObj.length);
    }

    /**
     * @param data
     * @param offset
     * @param length
     * @return
     */
    public boolean equals(byte[] data, int offset, int length) {
        return ByteArrayUtil.arraysEqual(this.data, this.offset, this.length, data, offset, length);
    }
}
