package beldetia.marvin.modelling.util;

/**
 * Small helpers of the modelling code: index map inversion, number checks.
 */
public final class U {

    private U() {
    }

    /**
     * The inverse of an index map into {@code n} positions: {@code inv[map[i]] = i}, -1 where no
     * index maps.
     */
    public static int[] genInverse(int[] map, int n) {
        int[] inv = new int[n];
        java.util.Arrays.fill(inv, -1);
        for (int i = 0; i < map.length; i++) {
            if (map[i] >= 0) {
                // If several indexes map to the same position, the last one wins. Entries of n or
                // more throw ArrayIndexOutOfBoundsException.
                inv[map[i]] = i;
            }
        }
        return inv;
    }

    /** For each value, its position in the map, or -1 if it is not in it. */
    public static int[] genInverse(int[] map, int[] values) {
        // The inverse is sized by the largest entry; an empty or all-negative map gives size 0.
        int max = -1;
        for (int m : map) {
            max = Math.max(max, m);
        }
        int[] inv = genInverse(map, max + 1);
        int[] r = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            // Values outside the inverse give -1 rather than an exception.
            r[i] = values[i] >= 0 && values[i] < inv.length ? inv[values[i]] : -1;
        }
        return r;
    }

    /** The non-negative atom indexes separated by commas (a selection, read back by TextUtils.split). */
    public static String sel(int[] indexes) {
        StringBuilder sb = new StringBuilder();
        for (int i : indexes) {
            // Negative entries are skipped; if there are none left the result is "".
            if (i >= 0) {
                sb.append(sb.length() == 0 ? "" : ",").append(i);
            }
        }
        return sb.toString();
    }

    /** True for a finite number. */
    public static boolean isDoubleOK(double d) {
        // Infinite and NaN values both fail.
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }

    /** True if every component is finite. */
    public static boolean isDoubleOK(double[] v) {
        for (double d : v) {
            if (!isDoubleOK(d)) {
                return false;
            }
        }
        return true;
    }

    /** The largest component. */
    public static double max(double[] v) {
        // An empty array gives negative infinity. A NaN component makes the result NaN, because
        // Math.max returns NaN.
        double m = Double.NEGATIVE_INFINITY;
        for (double d : v) {
            m = Math.max(m, d);
        }
        return m;
    }
}
