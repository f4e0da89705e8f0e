/*
 * Keeps a byte buffer whose live bytes are data[offset .. offset+length), using the data, offset,
 * length and hashBuffer fields inherited from ByteArrayInterface. copy methods reset the buffer
 * and then write; append methods write after the live bytes. Before writing, each fixed-size write
 * calls doubleTheSizeIfNeeded so the array has room. Strings are encoded with the platform default
 * charset, while chars are narrowed to one byte each and ints are written as ASCII digits. Writes
 * run inside synchronized(this), so writers on one instance are serialized.
 */
package com.solnetro.utils.bytearray;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

/**
 * Growable byte buffer with append helpers.
 *
 */
public class ByteArray extends ByteArrayInterface implements Serializable {

    /**
     * The encoder and the two NIO buffers are created on the first string append and reused while
     * they still fit.
     */
    private CharsetEncoder encoder;
    private CharBuffer charBuffer;
    private ByteBuffer byteBuffer;

    public ByteArray() {
        this(100);

    }

    /**
     * The initial capacity is packetSize bytes; reset then marks the buffer empty.
     */
    public ByteArray(int packetSize) {
        data = new byte[packetSize];
        reset();
    }

    /**
     * Returns early only if the live bytes plus appendSize fit with at least one byte to spare.
     * Otherwise it allocates twice the needed size and moves the live bytes to index 0. Example:
     * offset 0, length 90, capacity 100, appendSize 10 gives 100, which is not below 100, so a
     * 200-byte array is made.
     */
    private void doubleTheSizeIfNeeded(int appendSize) {
        if (offset + length + appendSize < data.length) {
            return;
        }

        //If current data size + appendSize need new buffer, double the buffer size
        int newSize = (length + appendSize) << 1;
        byte[] temp = new byte[newSize];
        System.arraycopy(data, offset, temp, 0, length);
        offset = 0;
        data = temp;
    }


    @Override
    public void reset() {
        synchronized (this) {
            offset = 0;
            length = 0;
        }
    }

    /**
     * Resetting first sizes the growth for buffer.length alone and makes the copy land at offset
     * 0.
     */
    public ByteArray copy(ByteArray buffer) {
        reset();
        synchronized (this) {
            doubleTheSizeIfNeeded(buffer.length);
            length = buffer.length;
            System.arraycopy(buffer.data, buffer.offset, data, offset, buffer.length);
        }
        return this;
    }

    @Override
    public ByteArray copy(byte[] buffer) {
        reset();
        return append(buffer);
    }

    @Override
    public ByteArray copy(byte[] buffer, int srcOffset, int appendSize) {
        reset();

        synchronized (this) {
            doubleTheSizeIfNeeded(appendSize);
            length = appendSize;
            System.arraycopy(buffer, srcOffset, data, offset, appendSize);
        }
        return this;
    }

    @Override
    public ByteArray copy(String buffer) {

        reset();
        return append(buffer);
    }



    @Override
    public ByteArray append(byte[] buffer) {
        return (buffer == null) ? this : append(buffer, 0, buffer.length);
    }

    @Override
    public ByteArray append(String buffer) {
        if (buffer == null) {
            return this;
        }

        synchronized (this) {
            if (encoder == null) {
                encoder = Charset.defaultCharset().newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
                        .onUnmappableCharacter(CodingErrorAction.REPLACE);
            }

            // Reserves the worst case, maxBytesPerChar times the char count, because the encoded
            // size is known only after encoding.
            int maxLength = (int) (encoder.maxBytesPerChar() * buffer.length());
            doubleTheSizeIfNeeded(maxLength);


            // The wrapper is rebuilt whenever growth has replaced data. Its limit is the array
            // end, and the write position is set just below.
            if (byteBuffer == null || byteBuffer.array() != data) {
                byteBuffer = ByteBuffer.wrap(data, offset + length, data.length - offset - length);
            }

            int oldPosition = offset + length;
            byteBuffer.position(oldPosition);

            // The char buffer is reallocated only when too small. Position and limit then bound
            // exactly the string's chars, so leftover capacity is not encoded.
            if (charBuffer == null || charBuffer.capacity() < buffer.length()) {
                charBuffer = CharBuffer.allocate(buffer.length());
            }

            charBuffer.clear();
            charBuffer.append(buffer);
            charBuffer.position(0);
            charBuffer.limit(buffer.length());

            // Malformed or unmappable input is replaced instead of failing. The length grows by
            // how far the encoder advanced the byte buffer.
            encoder.encode(charBuffer, byteBuffer, true);
            length += byteBuffer.position() - oldPosition;
        }
        return this;
    }

    @Override
    public ByteArray append(char c) {
        synchronized (this) {
            doubleTheSizeIfNeeded(1);
            // The cast keeps only the low eight bits of the char, so characters above 0xFF are not
            // preserved.
            data[offset + length++] = (byte) c;
        }
        return this;
    }

    @Override
    public ByteArray append(char... buffer) {
        if (buffer == null || buffer.length == 0) {
            return this;
        }

        synchronized (this) {
            doubleTheSizeIfNeeded(buffer.length);
            for (char c : buffer) {
                this.data[offset + length++] = (byte) c;
            }
        }
        return this;
    }

    @Override
    public ByteArray appendRandomHexChars(int length) {
        if (length <= 0) {
            return this;
        }

        synchronized (this) {
            doubleTheSizeIfNeeded(length);
            // The parameter named length shadows the field, so this.length gives the write
            // position.
            ByteArrayUtil.getRandomHexData(data, offset + this.length, length);
            this.length += length;
        }
        return this;
    }

    @Override
    public ByteArray appendAsHexString(byte[] buffer, int srcOffset, int len) {
        synchronized (this) {
            doubleTheSizeIfNeeded(len * 2);
            // Room is reserved for two output bytes per input byte. The length grows by the count
            // the helper returns.
            this.length += ByteArrayUtil.copyAsHexString(buffer, srcOffset, len, this.data, this.offset+ this.length);
        }
        return this;
    }


    @Override
    public int getLength() {
        return length;
    }


    @Override
    public ByteArray append(byte b) {
        synchronized (this) {
            doubleTheSizeIfNeeded(1);
            data[offset + length++] = b;
        }
        return this;
    }


    /**
     * Zero is written directly because appendInt writes nothing for 0. For a negative value the
     * sign is written first; for Integer.MIN_VALUE, -val stays negative, which appendInt handles
     * through Math.abs on each digit.
     */
    @Override
    public ByteArray append(int val) {
        synchronized (this) {
            if (val == 0) {
                doubleTheSizeIfNeeded(1);
                data[offset + length++] = '0';
            } else if (val < 0) {
                doubleTheSizeIfNeeded(1);
                data[offset + length++] = '-';
                appendInt(-val);
            } else {
                appendInt(val);
            }
        }
        return this;
    }

    @Override
    public ByteArray append(byte[] buffer, int srcOffset, int appendSize) {

        // A null buffer or an out-of-range slice is ignored without error, and the buffer is
        // returned unchanged.
        if (buffer == null || srcOffset < 0 || appendSize < 0 || srcOffset + appendSize > buffer.length) {
            return this;
        }

        synchronized (this) {
            doubleTheSizeIfNeeded(appendSize);
            System.arraycopy(buffer, srcOffset, data, offset + length, appendSize);
            length += appendSize;
        }
        return this;
    }

    @Override
    public ByteArray append(ByteArrayInterface buffer) {
        return append(buffer.data, buffer.offset, buffer.length);
    }


    /**
     * Recurses before writing, so the most significant digit comes out first. Example 305: the
     * calls reach 3 and then write '3', '0', '5' while unwinding.
     */
    private void appendInt(int val) {
        if (val == 0) {
            return;
        }

        synchronized (this) {

            int r = val % 10;
            val /= 10;
            appendInt(val);

            doubleTheSizeIfNeeded(1);
            data[offset + length++] = (byte) (Math.abs(r) + '0');
        }
    }

    @Override
    public synchronized int hashCode() {
        int hashcode;
        if (hashBuffer == null) {
            hashBuffer = new int[4];
        }

        Arrays.fill(hashBuffer, 0);
        synchronized (this) {
            for (int i = 0; i < length; i++) {
                // Byte i of the live data is added to lane i mod 4. Example "ab": lane 0 is 97 and
                // lane 1 is 98, giving 98<<8 | 97 = 25185. Lane sums can exceed eight bits, so the
                // shifted lanes may overlap in the OR.
                hashBuffer[i & 3] += data[i + offset];
            }

            hashcode = (hashBuffer[3] << 24) | (hashBuffer[2] << 16) | (hashBuffer[1] << 8) | hashBuffer[0];
        }

        return hashcode;
    }


    @Override
    public String toString() {
        // Decodes with the platform default charset, the same charset append(String) encodes with.
        return new String(data, offset, length);
    }
}
