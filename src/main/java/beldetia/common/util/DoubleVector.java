package beldetia.common.util;

import java.util.Arrays;

/**
 * A growable array of primitive doubles.
 */
public class DoubleVector {

    private double[] data = new double[10];
    private int size;

    public void add(double value) {
        if (size == data.length) {
            // Capacity starts at 10 and only doubles, so it is never 0 and size * 2 always grows.
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = value;
    }

    public double[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
