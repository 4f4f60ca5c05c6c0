package beldetia.formats.recognizer;

/**
 * Small text tests shared by the format recognizers.
 */
public final class RecognizerUtil {

    private RecognizerUtil() {
    }

    /**
     * Tests the fixed-width field [from, to) of a line.
     * @return 1 if the field is blank, 2 if it holds a positive integer right-aligned with
     *         leading spaces, 0 otherwise (also when the line is shorter than the field)
     */
    public static int checkPositiveInteger(String s, int from, int to) {
        // A line too short for the field, or an empty field (from >= to), gives 0.
        if (to > s.length() || from >= to) {
            return 0;
        }
        int i = from;
        while (i < to && s.charAt(i) == ' ') {
            ++i;
        }
        // A field of only spaces counts as blank.
        if (i == to) {
            return 1;
        }
        boolean nonZero = false;
        // After the leading spaces every character must be a digit. E.g. "  12" gives 2, "  00"
        // gives 0 and "1 2" gives 0.
        for (; i < to; ++i) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return 0;
            }
            nonZero |= c != '0';
        }
        return nonZero ? 2 : 0;
    }

    /** Whether the line starts with an XML declaration ("&lt;?xml" followed by a space). */
    public static boolean isXMLHeaderLine(String line) {
        String s = line.trim();
        // The match ignores case. "<?xml" must end the line or be followed by whitespace, so
        // "<?xml-stylesheet" is not taken.
        return s.regionMatches(true, 0, "<?xml", 0, 5) && (s.length() == 5 || Character.isWhitespace(s.charAt(5)));
    }
}
