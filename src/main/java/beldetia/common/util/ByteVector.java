package beldetia.common.util;

import java.util.Arrays;

/**
 * A growable array of primitive bytes.
 */
public class ByteVector {

    private byte[] data = new byte[16];
    private int size;

    private void ensureCapacity(int min) {
        if (min > data.length) {
            // Grows to at least double, so appends cost amortized constant time. Example: 10 bytes
            // held in 16, and adding 40 more asks for 50 > 32, so 50 is allocated.
            data = Arrays.copyOf(data, Math.max(min, data.length * 2));
        }
    }

    /** Appends all the given bytes. */
    public void addAll(byte[] values) {
        addElements(values, 0, values.length);
    }

    /** Appends {@code length} bytes of the array starting at {@code offset}. */
    public void addElements(byte[] values, int offset, int length) {
        ensureCapacity(size + length);
        System.arraycopy(values, offset, data, size, length);
        size += length;
    }

    /** @return the length of the backing array */
    public int capacity() {
        return data.length;
    }

    /** @return a copy of the elements from {@code from} (inclusive) to {@code to} (exclusive) */
    public byte[] copyOfRange(int from, int to) {
        // Checked against size, not capacity, so stale bytes past the end cannot be read.
        if (to > size) {
            throw new ArrayIndexOutOfBoundsException(to);
        }
        return Arrays.copyOfRange(data, from, to);
    }

    public int size() {
        return size;
    }

    public byte[] toArray() {
        return Arrays.copyOf(data, size);
    }

    /** Shrinks the backing array to the size. */
    public void trimToSize() {
        if (data.length != size) {
            // After trimming an empty vector the array has length 0; ensureCapacity still grows
            // it, because it takes max(min, 0).
            data = Arrays.copyOf(data, size);
        }
    }
}
