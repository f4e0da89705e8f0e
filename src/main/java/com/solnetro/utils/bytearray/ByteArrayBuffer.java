/*
 * Builds byte content inside a fixed, caller-supplied array. The valid bytes are data[offset,
 * offset + length), each append writes at offset + length and advances length, and each copy calls
 * reset first so new content starts at index 0. No method here replaces or grows data, so the
 * array size caps the content. Most methods lock on this, which serializes concurrent appends and
 * copies. String appends encode through an encoder and a char buffer and a byte buffer that are
 * created lazily and then reused.
 */
package com.solnetro.utils.bytearray;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

/** Implementation for ByteArrayInterface
 *
 */
public class ByteArrayBuffer extends ByteArrayInterface {

    /**
     * Created on the first String append with the platform default charset; malformed or
     * unmappable input is replaced rather than rejected.
     */
    private CharsetEncoder encoder;
    /**
     * Reused across String appends and reallocated only when a longer string arrives.
     */
    private CharBuffer charBuffer;
    /**
     * Wraps data; rebuilt only when data has been swapped for another array.
     */
    private ByteBuffer byteBuffer;

    /** Constructor
     *
     * @param arr
     */
    public ByteArrayBuffer(byte[] arr) {
        if(arr == null) {
            throw new IllegalArgumentException("Invalid Argument. Parameter array is null");
        } else {
            // The array is kept as is, so appends write straight into the caller's array.
            this.data = arr;
        }
        reset();
    }

    /**
     * Copies Source bytes to this.
     * This method is synchronized internally. It is thread safe
     * @param source
     * @return
     */
    public ByteArrayBuffer copy(ByteArrayInterface source) {
        // reset and append run under one lock, so no other thread can append between clearing and
        // writing.
        synchronized (this) {
            reset();
            return append(source);
        }
    }

    /**
     * Copies Source bytes to this.
     * This method is synchronized internally. It is thread safe
     * @param bytes
     * @return
     */
    @Override
    public ByteArrayBuffer copy(byte[] bytes) {
        synchronized (this) {
            reset();
            return append(bytes);
        }
    }

    /**
     * Copies Source bytes to this.
     * This method is synchronized internally. It is thread safe
     * @param bytes
     * @param srcOffset
     * @param srcLength
     * @return
     */
    @Override
    public ByteArrayBuffer copy(byte[] bytes, int srcOffset, int srcLength) {
        synchronized (this) {
            reset();
            return append(bytes, srcOffset, srcLength);
        }
    }

    /**
     * Copies string bytes to this.
     * This method is synchronized internally. It is thread safe
     * @param text
     * @return
     */
    @Override
    public ByteArrayBuffer copy(String text) {
        synchronized (this) {
            reset();
            return append(text);
        }
    }

    @Override
    public void reset() {
        synchronized (this) {
            // Only the bounds are cleared; old bytes stay in data until later appends overwrite
            // them.
            length = 0;
            offset = 0;
        }
    }

    @Override
    public int hashCode() {
        synchronized (this) {
            // The four-slot scratch array is kept in a field so repeated calls do not allocate.
            if (hashBuffer == null) {
                hashBuffer = new int[4];
            }
            Arrays.fill(hashBuffer, 0);
            for (int i = 0; i < length; i++) {
                // Byte i is added to slot i mod 4; for example 'a','b' (97, 98) fill slots 0 and
                // 1, giving 98 << 8 | 97 = 25185.
                hashBuffer[i & 3] += data[i + offset];
            }
            return (hashBuffer[3] << 24 | hashBuffer[2] << 16 | hashBuffer[1] << 8 | hashBuffer[0]);
        }
    }

    /**
     * This method is synchronized internally. It is thread safe
     * @param obj
     * @return
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ByteArrayInterface)) {
            return false;
        }
        ByteArrayInterface other = (ByteArrayInterface) obj;
        synchronized (this) {
            // Only the valid slices are compared, so different offsets or array sizes do not
            // matter.
            if (this.length != other.length) {
                return false;
            }

            for (int i = 0; i < length; i++) {
                if (this.data[this.offset + i] != other.data[other.offset + i]) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Converts to a string after synchronize
     * @return
     */
    @Override
    public String toString() {
        synchronized (this) {
            // Decodes with the platform default charset, the same charset append(String) encodes
            // with.
            return new String(data, offset, length);
        }
    }

    @Override
    public ByteArrayBuffer append(byte[] bytes) {
        if (bytes == null) {
            return this;
        }
        return append(bytes, 0, bytes.length);
    }

    /**
     * This method is synchronized internally. It is thread safe
     * @param bytes
     * @param srcOffset
     * @param srcLength
     * @return
     */
    @Override
    public ByteArrayBuffer append(byte[] bytes, int srcOffset, int srcLength) {
        // Out-of-range source arguments append nothing and return silently; only a range that does
        // not fit the remaining room throws.
        if (bytes == null || srcOffset < 0 || srcLength < 0 || srcOffset + srcLength > bytes.length) {
            return this;
        }
        synchronized (this) {
            // Remaining room is data.length - offset - length; a 16-byte array with offset 0 and
            // length 10 accepts at most 6 more bytes.
            if (srcLength > data.length - offset - length) {
                throw new IllegalArgumentException("Given Byte Array is larger than remaining capacity: " + (data.length - offset - length));
            }
            System.arraycopy(bytes, srcOffset, data, offset + length, srcLength);
            length += srcLength;
        }

        return this;
    }

    /**
     * This method is synchronized internally. It is thread safe
     * @param source
     * @return
     */
    @Override
    public ByteArrayBuffer append(ByteArrayInterface source) {
        return append(source.data, source.offset, source.length);
    }

    @Override
    public ByteArrayBuffer append(int n) {
        synchronized (this) {
            // Zero is written here because appendInt writes nothing for 0.
            if (n == 0) {
                this.data[offset + length++] = ASCII_VALUE_FOR_ZERO;
            } else if (n < 0) {
                // For Integer.MIN_VALUE, -n stays MIN_VALUE, and appendInt still writes the right
                // digits because it takes Math.abs of each remainder.
                this.data[offset + length++] = '-';
                appendInt(-n);
            } else {
                appendInt(n);
            }
        }
        return this;
    }

    @Override
    public ByteArrayBuffer append(byte b) {
        synchronized (this) {
            this.data[offset + length++] = b;
        }
        return this;
    }

    /**
     * Recurses on n / 10 before writing n % 10, so digits come out most significant first; 305
     * writes '3', '0', '5'.
     */
    private void appendInt(int n) {
        if (n == 0) {
            return;
        }
        synchronized (this) {
            int remainder = n % 10;
            n /= 10;
            appendInt(n);
            this.data[offset + length++] = (byte) (ASCII_VALUE_FOR_ZERO + Math.abs(remainder));
        }
    }

    /**
     * This method is synchronized internally. It is thread safe
     * @param str
     * @return
     */
    @Override
    public ByteArrayBuffer append(String str) {
        if (str == null) {
            return this;
        }
        synchronized (this) {
            if(encoder == null) {
                encoder = Charset.defaultCharset().newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
                        .onUnmappableCharacter(CodingErrorAction.REPLACE);
            }
            // The wrap's limit is data.length, so one wrap serves every append while data is
            // unchanged.
            if(byteBuffer == null || byteBuffer.array() != data) {
                byteBuffer = ByteBuffer.wrap(data, offset + length, data.length - offset - length);
            }
            int oldPosition = offset + length;
            // Encoding starts right after the current content, whatever position the previous call
            // left.
            byteBuffer.position(oldPosition);

            if(charBuffer == null || charBuffer.capacity() < str.length()) {
                charBuffer = CharBuffer.allocate(str.length());
            }
            // The buffer is refilled and its limit set to the string length because a reused
            // buffer may be larger.
            charBuffer.clear();
            charBuffer.append(str);
            charBuffer.position(0);
            charBuffer.limit(str.length());

            // On overflow the bytes already encoded stay in data but length is not advanced, so
            // they are not part of the content.
            if (encoder.encode(charBuffer, byteBuffer, true).isOverflow()) {
                throw new BufferOverflowException();
            }
            // Byte count can differ from str.length() in multi-byte charsets; with offset 0,
            // length 3 and "hi" in a single-byte charset, position moves from 3 to 5 and length
            // becomes 5.
            int byteLength = byteBuffer.position() - oldPosition;
            length += byteLength;
        }
        return this;
    }

    @Override
    public ByteArrayBuffer append(char ch) {
        synchronized (this) {
            // Only the low 8 bits of the char are stored.
            data[offset + length++] = (byte) ch;
        }
        return this;
    }

    @Override
    public ByteArrayBuffer append(char... chars) {
        synchronized (this) {
            if(chars == null || chars.length == 0) {
                return this;
            }
            for(char c : chars) {
                data[offset + length++] = (byte) c;
            }
        }
        return this;
    }

    @Override
    public ByteArrayBuffer appendRandomHexChars(int length) {
        synchronized (this) {
            // The parameter shadows the field, so the content length is this.length.
            if (length <= 0) {
                return this;
            }

            // Random hex bytes go right after the current content, and length then grows by
            // exactly the requested count.
            ByteArrayUtil.getRandomHexData(this.data, offset + this.length, length);

            this.length += length;
        }
        return this;
    }

    @Override
    public ByteArrayBuffer appendAsHexString(byte[] data, int offset, int length) {
        synchronized (this) {
            // Parameters shadow the fields: the source slice comes from the arguments, the write
            // position from this.offset + this.length, and length grows by the count
            // copyAsHexString returns.
            this.length += ByteArrayUtil.copyAsHexString(data, offset, length, this.data, this.offset + this.length);
        }
        return this;
    }

    /**
     * Returns the length to the user
     * @return length
     */
    @Override
    public int getLength() {
        return length;
    }
}
