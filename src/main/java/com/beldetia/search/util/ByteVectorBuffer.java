package com.beldetia.search.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer for serializing structures: values are appended with the put methods
 * and read back in the same order with the get methods (big-endian). Strings are written as a
 * length (-1 for null) and UTF-8 bytes; int arrays as a length (-1 for null) and the values.
 */
public class ByteVectorBuffer {

    private byte[] data;
    private int size;
    private int position;

    /** An empty buffer for writing. */
    public ByteVectorBuffer() {
        // The initial capacity; ensure grows it.
        data = new byte[64];
    }

    /** A buffer for reading the given bytes. */
    public ByteVectorBuffer(byte[] bytes) {
        data = bytes;
        size = bytes.length;
    }

    /** The read position. */
    public int position() {
        return position;
    }

    /** The bytes written (or given). */
    public byte[] toArray() {
        // Trimmed copy: later writes do not change the returned array.
        return Arrays.copyOf(data, size);
    }

    private void ensure(int extra) {
        if (size + extra > data.length) {
            // Doubles the capacity, or grows to the exact need if that is larger, so repeated puts
            // copy rarely.
            data = Arrays.copyOf(data, Math.max(data.length * 2, size + extra));
        }
    }

    public void putByte(byte b) {
        ensure(1);
        data[size++] = b;
    }

    public void putShort(short s) {
        // High byte first, matching getShort.
        putByte((byte) (s >> 8));
        putByte((byte) s);
    }

    public void putInt(int v) {
        ensure(4);
        data[size++] = (byte) (v >> 24);
        data[size++] = (byte) (v >> 16);
        data[size++] = (byte) (v >> 8);
        data[size++] = (byte) v;
    }

    public void putFloat(float f) {
        // Raw bits, so NaN and -0.0 round-trip unchanged.
        putInt(Float.floatToIntBits(f));
    }

    public void putString(String s) {
        if (s == null) {
            putInt(-1);
            return;
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // The length counts UTF-8 bytes, not chars: "é" writes 2.
        putInt(b.length);
        ensure(b.length);
        System.arraycopy(b, 0, data, size, b.length);
        size += b.length;
    }

    public void putIntArray(int[] a) {
        if (a == null) {
            putInt(-1);
            return;
        }
        putInt(a.length);
        for (int v : a) {
            putInt(v);
        }
    }

    private void check(int n) {
        // Reading past the written size fails, and the position stays put.
        if (position + n > size) {
            throw new IllegalArgumentException("Unexpected end of data");
        }
    }

    public byte getByte() {
        check(1);
        return data[position++];
    }

    public short getShort() {
        check(2);
        // Masking with 0xff stops sign extension of negative bytes from spoiling the upper bits.
        int v = ((data[position] & 0xff) << 8) | (data[position + 1] & 0xff);
        position += 2;
        return (short) v;
    }

    public int getInt() {
        check(4);
        int v = ((data[position] & 0xff) << 24) | ((data[position + 1] & 0xff) << 16)
                | ((data[position + 2] & 0xff) << 8) | (data[position + 3] & 0xff);
        position += 4;
        return v;
    }

    public float getFloat() {
        return Float.intBitsToFloat(getInt());
    }

    public String getString() {
        int n = getInt();
        // Any negative length reads as null, not only -1.
        if (n < 0) {
            return null;
        }
        check(n);
        String s = new String(data, position, n, StandardCharsets.UTF_8);
        position += n;
        return s;
    }

    public int[] getIntArray() {
        int n = getInt();
        if (n < 0) {
            return null;
        }
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = getInt();
        }
        return a;
    }
}
