package beldetia.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A set of integer intervals parsed from text such as {@code "1-3, 7, 10-"}: comma separated
 * single values and closed or open-ended intervals ({@code "10-"} ends at
 * {@link Integer#MAX_VALUE}, {@code "-5"} starts at 1 as the 1-based record ranges do). It can
 * be iterated value by value in the written order.
 */
public class IntRange {

    /** A value, a closed or open-ended interval, or an interval open at the start. */
    private static final String PART = "\\s*(\\d+\\s*(-\\s*\\d*\\s*)?|-\\s*\\d+\\s*)";
    /**
     * The whole text must be one or more parts separated by commas, with spaces allowed around
     * them. An empty string, a lone "-" and a trailing comma do not match.
     */
    private static final Pattern RANGE = Pattern.compile(PART + "(," + PART + ")*");

    private final int[][] intervals;
    /**
     * Iteration state is never reset, so a range can be iterated only once.
     */
    private int interval;
    /**
     * Held as a long, so stepping past Integer.MAX_VALUE at the end of "10-" does not wrap to a
     * negative value.
     */
    private long current;

    /**
     * Parses the range text.
     * @throws IllegalArgumentException if the text is not a valid range
     */
    public IntRange(String s) {
        if (!isValidRangeString(s)) {
            throw new IllegalArgumentException("Invalid range: " + s);
        }
        List<int[]> list = new ArrayList<>();
        for (String part : s.split(",")) {
            part = part.trim();
            // The pattern allows at most one dash per part. For "-5", the empty start becomes 1.
            int dash = part.indexOf('-');
            int[] iv = new int[2];
            if (dash < 0) {
                // Digit strings beyond the int range pass the pattern; parseInt then throws
                // NumberFormatException, which is an IllegalArgumentException.
                iv[0] = iv[1] = Integer.parseInt(part);
            } else {
                String start = part.substring(0, dash).trim();
                iv[0] = start.isEmpty() ? 1 : Integer.parseInt(start);
                String end = part.substring(dash + 1).trim();
                iv[1] = end.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(end);
                // A reversed interval such as "5-3" is rejected; start == end is allowed.
                if (iv[1] < iv[0]) {
                    throw new IllegalArgumentException("Invalid interval: " + part);
                }
            }
            list.add(iv);
        }
        intervals = list.toArray(new int[0][]);
        // The pattern guarantees at least one part, so intervals[0] exists.
        current = intervals[0][0];
    }

    /** @return true if the text can be parsed as a range */
    public static boolean isValidRangeString(String s) {
        return s != null && RANGE.matcher(s).matches();
    }

    /**
     * Returns the intervals as {start, end} pairs in the written order; the arrays are the
     * range's own, so changing them changes the range.
     */
    public int[][] getIntervals() {
        return intervals;
    }

    /** @return true if the iteration has more values */
    public boolean hasNext() {
        // Moves past exhausted intervals and starts the next one at its first value.
        while (interval < intervals.length && current > intervals[interval][1]) {
            interval++;
            if (interval < intervals.length) {
                current = intervals[interval][0];
            }
        }
        return interval < intervals.length;
    }

    /** @return the next value of the iteration */
    public int next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        // The cast is exact because hasNext ensured current is at most the interval end.
        return (int) current++;
    }

    /** @return the largest value of the range */
    public int max() {
        int m = Integer.MIN_VALUE;
        for (int[] iv : intervals) {
            m = Math.max(m, iv[1]);
        }
        return m;
    }

    /** @return the number of values, counting repeated values as often as they occur */
    public int size() {
        // Summed in long and capped. Example: "1-, 5" totals 2147483648 and returns
        // Integer.MAX_VALUE.
        long n = 0;
        for (int[] iv : intervals) {
            n += (long) iv[1] - iv[0] + 1;
        }
        return (int) Math.min(n, Integer.MAX_VALUE);
    }

    /** @return all values in the written order; open-ended intervals must be closed first */
    public int[] toArray() {
        // With an open-ended interval the requested length is near Integer.MAX_VALUE. Example:
        // "10-" asks for 2147483638 ints.
        int[] a = new int[size()];
        int k = 0;
        for (int[] iv : intervals) {
            for (long v = iv[0]; v <= iv[1]; v++) {
                a[k++] = (int) v;
            }
        }
        return a;
    }
}
