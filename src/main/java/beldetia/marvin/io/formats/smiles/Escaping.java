package beldetia.marvin.io.formats.smiles;

import java.io.IOException;

/**
 * The escaping of text in the CXSMILES extension block: a character that would end a field
 * (such as ',', ';', '|', '$', ':', '&amp;' or a blank) is written as "&amp;#N;" with its decimal
 * code.
 */
public final class Escaping {

    /** The characters that are escaped. */
    static final String SPECIAL = "&,;|$:{} \t\n\r";

    private Escaping() {
    }

    /** Escapes the special characters of s. */
    public static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            // Besides the field delimiters in SPECIAL, control characters and everything above 126
            // are escaped, so the output is printable ASCII. For example, ',' is written as
            // "&#44;".
            if (SPECIAL.indexOf(c) >= 0 || c < 32 || c > 126) {
                // The code is that of one UTF-16 char, so a character outside the Basic
                // Multilingual Plane becomes two escapes, one for each surrogate.
                sb.append("&#").append((int) c).append(';');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces the escape sequences of s by their characters.
     * @throws IOException on a malformed escape sequence
     */
    public static String unescape(String s) throws IOException {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); ) {
            i = appendUnescapedChar(sb, s, i);
        }
        return sb.toString();
    }

    /**
     * Appends the character at index i of s to sb, decoding an escape sequence starting there.
     * @return the index after the appended character or sequence
     * @throws IOException on a malformed escape sequence
     */
    public static int appendUnescapedChar(StringBuffer sb, String s, int i) throws IOException {
        // Only "&#" opens a sequence; a lone '&' is copied unchanged.
        if (s.startsWith("&#", i)) {
            int j = s.indexOf(';', i + 2);
            if (j < 0) {
                throw new IOException("Unterminated escape sequence in \"" + s + "\"");
            }
            try {
                // The decimal number is cast to char, so only its low 16 bits are kept.
                sb.append((char) Integer.parseInt(s.substring(i + 2, j)));
            } catch (NumberFormatException ex) {
                throw new IOException("Invalid escape sequence \"" + s.substring(i, j + 1) + "\"", ex);
            }
            // Reading resumes after the terminating ';'.
            return j + 1;
        }
        sb.append(s.charAt(i));
        return i + 1;
    }
}
