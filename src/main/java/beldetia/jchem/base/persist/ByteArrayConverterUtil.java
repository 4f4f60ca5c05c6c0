package beldetia.jchem.base.persist;

import java.nio.charset.StandardCharsets;

/**
 * Converts between strings and the bytes they are stored or streamed as (UTF-8).
 */
public class ByteArrayConverterUtil {

    /** Returns the UTF-8 bytes of the string; null for null (a database NULL). */
    public static byte[] convertToByteArray(String s) {
        // UTF-8 is fixed on both sides, so a round trip does not depend on the platform's default
        // charset.
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    /** Returns the string of the UTF-8 bytes; null for null. */
    public static String convertToString(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }
}
