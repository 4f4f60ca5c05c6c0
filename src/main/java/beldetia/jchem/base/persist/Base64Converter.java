package beldetia.jchem.base.persist;

import java.util.Base64;

/**
 * Converts binary data (screen descriptors, serialized objects) to and from the Base64 text
 * stored in string columns.
 */
public class Base64Converter {

    /** Encodes the bytes as Base64 text; null stays null. */
    public static String encode(byte[] data) {
        // The basic encoder writes no line breaks.
        return data == null ? null : Base64.getEncoder().encodeToString(data);
    }

    /** Decodes Base64 text (line breaks allowed); null stays null. */
    public static byte[] decode(String text) {
        // The MIME decoder ignores line separators and other characters outside the Base64
        // alphabet.
        return text == null ? null : Base64.getMimeDecoder().decode(text);
    }
}
