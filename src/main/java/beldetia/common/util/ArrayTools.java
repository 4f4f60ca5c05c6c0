package beldetia.common.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * Static helpers for arrays.
 */
public final class ArrayTools {

    private ArrayTools() {
    }

    /** @return true if the array holds an element equal to {@code o} */
    public static <T> boolean contains(T[] array, Object o) {
        return indexOf(array, o) >= 0;
    }

    /** @return true if the array holds the value */
    public static boolean contains(int[] array, int value) {
        for (int v : array) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /** @return the index of the first element equal to {@code o}, or -1 */
    public static <T> int indexOf(T[] array, Object o) {
        for (int i = 0; i < array.length; i++) {
            if (Objects.equals(array[i], o)) {
                return i;
            }
        }
        return -1;
    }

    /** @return a new array of the given length filled with {@code value} */
    public static int[] createArray(int length, int value) {
        int[] a = new int[length];
        Arrays.fill(a, value);
        return a;
    }

    /** @return a new array of the given length filled with {@code value} */
    public static boolean[] createArray(int length, boolean value) {
        boolean[] a = new boolean[length];
        Arrays.fill(a, value);
        return a;
    }

    /**
     * Intersection of two arrays sorted in ascending order.
     * @return the common values, sorted, each once
     */
    public static int[] getSortedIntersection(int[] a, int[] b) {
        // The result can never be longer than the shorter input; it is trimmed to n at the end.
        int[] r = new int[Math.min(a.length, b.length)];
        int n = 0;
        for (int i = 0, j = 0; i < a.length && j < b.length;) {
            if (a[i] < b[j]) {
                i++;
            } else if (a[i] > b[j]) {
                j++;
            } else {
                // Repeats within an input are written once. Example: {2, 2, 3} and {2, 2} give
                // {2}.
                if (n == 0 || r[n - 1] != a[i]) {
                    r[n++] = a[i];
                }
                i++;
                j++;
            }
        }
        return Arrays.copyOf(r, n);
    }

    /**
     * Union of two arrays sorted in ascending order.
     * @return the values of both, sorted, each once
     */
    public static int[] getSortedUnion(int[] a, int[] b) {
        int[] r = new int[a.length + b.length];
        int n = 0;
        int i = 0;
        int j = 0;
        while (i < a.length || j < b.length) {
            int v;
            // Ties take from a first; the equal value from b then fails the check below and is
            // dropped.
            if (j >= b.length || (i < a.length && a[i] <= b[j])) {
                v = a[i++];
            } else {
                v = b[j++];
            }
            // Example: {1, 3, 3} and {3, 4} give {1, 3, 4}.
            if (n == 0 || r[n - 1] != v) {
                r[n++] = v;
            }
        }
        return Arrays.copyOf(r, n);
    }

    /**
     * Sorts {@code keys} in descending order and applies the same permutation to {@code values}.
     * Equal keys keep their original order.
     */
    public static void sortDescending(int[] keys, int[] values) {
        // Sorts positions rather than the arrays themselves. Arrays.sort on objects is stable, so
        // equal keys keep their original order.
        Integer[] order = new Integer[keys.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Copies are needed because keys and values are overwritten below while still being read
        // through order.
        int[] k = keys.clone();
        int[] v = values.clone();
        // Arguments are swapped for descending order. Example: keys {2, 5, 2} with values {10, 20,
        // 30} become {5, 2, 2} and {20, 10, 30}.
        Arrays.sort(order, (x, y) -> Integer.compare(k[y], k[x]));
        for (int i = 0; i < order.length; i++) {
            keys[i] = k[order[i]];
            values[i] = v[order[i]];
        }
    }
}
