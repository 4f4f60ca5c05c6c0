package beldetia.marvin.io;

import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * A character encoding of an input stream: its charset, the byte length of a word (1 for byte
 * based encodings such as UTF-8, 2 for UTF-16) and the byte order of two-byte words.
 */
public final class Encoding {

    /** The platform default encoding. */
    public static final Encoding DEFAULT = new Encoding(Charset.defaultCharset());

    private final Charset charset;
    private final int wordLength;
    private final ByteOrder order;

    private Encoding(Charset cs) {
        // The name is upper-cased so that the prefix and suffix tests ignore case.
        String n = cs.name().toUpperCase();
        // "UTF-16", "UTF-16LE", "UTF16..." and "UNICODE" are all read as two-byte words.
        if (n.startsWith("UTF-16") || n.startsWith("UTF16") || n.equals("UNICODE")) {
            wordLength = 2;
            // Only names ending in "LE" are little-endian. Every other name, plain "UTF-16"
            // included, is read big-endian.
            order = n.endsWith("LE") ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
            // bytes are decoded per word with the known order, so the BOM-less variant is used
            cs = Charset.forName(order == ByteOrder.LITTLE_ENDIAN ? "UTF-16LE" : "UTF-16BE");
        } else {
            wordLength = 1;
            order = null;
        }
        // For two-byte encodings this is the BOM-less charset, so name() gives "UTF-16LE" or
        // "UTF-16BE" rather than the name passed in.
        charset = cs;
    }

    /**
     * Returns the encoding of the given charset name, or null for a null name.
     * @throws java.nio.charset.IllegalCharsetNameException for an illegal name
     * @throws java.nio.charset.UnsupportedCharsetException for an unknown charset
     */
    public static Encoding forName(String name) {
        // A null name gives null, not DEFAULT.
        return name == null ? null : new Encoding(Charset.forName(name));
    }

    /** Returns the canonical (Java) name of a charset name. */
    public static String canonicalName(String name) {
        return Charset.forName(name).name();
    }

    /** The charset name, usable with {@link String#getBytes(String)}. */
    public String name() {
        return charset.name();
    }

    /** The number of bytes in a word. */
    public int wordLength() {
        return wordLength;
    }

    /** The byte order of multi-byte words, or null for byte based encodings. */
    public ByteOrder order() {
        return order;
    }

    /** Decodes len bytes from off. */
    public String convert(byte[] b, int off, int len) {
        // Byte sequences that are invalid in the charset are replaced, not rejected.
        return new String(b, off, len, charset);
    }

    @Override
    public String toString() {
        return name();
    }
}
