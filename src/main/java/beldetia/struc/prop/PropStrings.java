package beldetia.struc.prop;

import java.util.ArrayList;
import java.util.List;

/**
 * Splitting and joining of the textual forms of array properties.
 */
final class PropStrings {

    private PropStrings() {
    }

    /**
     * Splits s at the delimiter character (whitespace if delim is 0 or a whitespace character)
     * and checks that it has exactly n elements (any number if n is negative).
     */
    static String[] split(String s, int n, int delim) {
        List<String> list = new ArrayList<>();
        // delim is a character code. 0, a negative value or a whitespace character selects
        // whitespace splitting.
        if (delim <= 0 || Character.isWhitespace(delim)) {
            for (String t : s.trim().split("\\s+")) {
                // Only blank input yields an empty token here. Skipping it makes blank input zero
                // elements.
                if (!t.isEmpty()) {
                    list.add(t);
                }
            }
        } else {
            String d = String.valueOf((char) delim);
            int start = 0;
            // Blank input gives no elements. Otherwise "a,,b" gives three with an empty middle
            // one, and "a," gives "a" and "".
            if (!s.trim().isEmpty()) {
                while (true) {
                    int k = s.indexOf(d, start);
                    // Each element is trimmed, so "1, 2" gives "1" and "2".
                    list.add(s.substring(start, k < 0 ? s.length() : k).trim());
                    if (k < 0) {
                        break;
                    }
                    start = k + 1;
                }
            }
        }
        // A negative n skips the count check.
        if (n >= 0 && list.size() != n) {
            throw new IllegalArgumentException("Array of " + n + " elements expected, "
                    + list.size() + " found in \"" + s + "\"");
        }
        return list.toArray(new String[0]);
    }

    /**
     * Joins the elements with single spaces.
     */
    static String join(Object[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; ++i) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(a[i]);
        }
        return sb.toString();
    }
}
