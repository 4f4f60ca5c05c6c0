package beldetia.marvin.io.formats.name.nameexport;

/**
 * Helpers of naming.
 */
public class Util {

    private Util() {
    }

    /** Whether the character is an ASCII digit. */
    public static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * The text of a ring locant: a plain number, or for a fusion atom its number times 100 plus
     * the letter's place ("4a" for 401, "10b" for 1002).
     */
    public static String locant(int value) {
        return value >= 100 && value % 100 != 0
                ? value / 100 + String.valueOf((char) ('a' + value % 100 - 1)) : String.valueOf(value);
    }
}
