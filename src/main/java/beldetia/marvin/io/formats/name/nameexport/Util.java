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
}
