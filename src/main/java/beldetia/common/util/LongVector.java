package beldetia.common.util;

import java.util.Arrays;

/**
 * A growable array of primitive longs.
 */
public class LongVector {

    private long[] data = new long[10];
    private int size;

    public void add(long value) {
        if (size == data.length) {
            // Capacity starts at 10 and doubles, so size * 2 always grows.
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = value;
    }

    public long get(int index) {
        // Checked against size, so slots past the end are not read; a negative index throws on
        // array access.
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return data[index];
    }
}
