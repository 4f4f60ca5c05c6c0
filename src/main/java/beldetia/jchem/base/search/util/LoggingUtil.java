package beldetia.jchem.base.search.util;

/**
 * Helpers for the search's log messages.
 */
public class LoggingUtil {

    /**
     * The mask drops the sign bits that the shift copies in for negative bytes, so (byte) 0xAB
     * gives "ab".
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** The bytes as lower-case hexadecimal text, two digits a byte; "null" for null. */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(chars);
    }
}
