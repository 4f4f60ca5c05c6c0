package beldetia.util;

/**
 * Sorts an array of doubles in place together with an int array of the same length (e.g. the
 * indexes of the values), so that the ints follow their values.
 */
public class DoubleIntQuickSort {

    private final int direction;
    private final double[] values;
    private final int[] ints;

    /**
     * @param direction +1 for ascending, -1 for descending order
     * @param values the values to sort
     * @param ints permuted along with the values
     */
    public DoubleIntQuickSort(int direction, double[] values, int[] ints) {
        if (values.length != ints.length) {
            throw new IllegalArgumentException("Array lengths differ: " + values.length + " and " + ints.length);
        }
        // Any negative direction means descending, anything else ascending. The comparisons below
        // multiply by it.
        this.direction = direction < 0 ? -1 : 1;
        this.values = values;
        this.ints = ints;
    }

    /** Sorts both arrays. */
    public void qsort() {
        sort(0, values.length - 1);
    }

    private void sort(int lo, int hi) {
        while (lo < hi) {
            // The middle element is the pivot. The unsigned shift keeps the midpoint right even if
            // lo + hi overflows int.
            double pivot = values[(lo + hi) >>> 1];
            int i = lo;
            int j = hi;
            while (i <= j) {
                // Double.compare orders NaN after all numbers and -0.0 before 0.0, so every pair
                // of values compares consistently.
                while (direction * Double.compare(values[i], pivot) < 0) {
                    i++;
                }
                while (direction * Double.compare(values[j], pivot) > 0) {
                    j--;
                }
                if (i <= j) {
                    swap(i++, j--);
                }
            }
            // Recurses into the smaller part and loops on the larger one, which keeps the stack
            // depth logarithmic in the length.
            if (j - lo < hi - i) {
                sort(lo, j);
                lo = i;
            } else {
                sort(i, hi);
                hi = j;
            }
        }
    }

    private void swap(int a, int b) {
        double v = values[a];
        values[a] = values[b];
        values[b] = v;
        int t = ints[a];
        ints[a] = ints[b];
        ints[b] = t;
    }
}
