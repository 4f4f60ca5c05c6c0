package beldetia.descriptors;

/**
 * The text form of fingerprints used in parameters and logs: the ints in decimal, separated by
 * '|' (e.g. "12|0|-7").
 */
public final class InHouseDefaultParser {

    private InHouseDefaultParser() {
    }

    /**
     * An empty array gives an empty string, which string2IntArray reads back as an empty array.
     */
    public static String intArray2String(int[] ints) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ints.length; i++) {
            if (i > 0) {
                sb.append('|');
            }
            sb.append(ints[i]);
        }
        return sb.toString();
    }

    /**
     * Reads the ints of a fingerprint text; '|', ',' and white space separate them.
     *
     * @throws NumberFormatException if a part is not an int
     */
    public static int[] string2IntArray(String text) {
        String t = text.trim();
        if (t.isEmpty()) {
            return new int[0];
        }
        // A run of separators counts as one: "12, 0|-7" gives {12, 0, -7}. Trimming first avoids
        // an empty leading part.
        String[] parts = t.split("[|,\\s]+");
        int[] ints = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            ints[i] = Integer.parseInt(parts[i]);
        }
        return ints;
    }
}
