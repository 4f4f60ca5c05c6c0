package beldetia.util;

/**
 * Number helpers.
 */
public class NumberUtil {

    /**
     * Unpacks the 32 bits of an int, least significant first: element i is true when bit i is set.
     */
    public static boolean[] intToBooleanArray(int value) {
        boolean[] bits = new boolean[Integer.SIZE];
        for (int i = 0; i < bits.length; i++)
            bits[i] = (value >>> i & 1) != 0;
        return bits;
    }
}
