package beldetia.marvin.util.text;

import beldetia.marvin.io.Encoding;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Text decoding helpers: JavaScript-escaped parameters, XML entities and character encoding
 * detection.
 */
public final class EncodingUtil {

    private EncodingUtil() {
    }

    /**
     * Decodes a value escaped by JavaScript's {@code escape()} or {@code encodeURIComponent()}:
     * {@code %XX} and {@code %uXXXX} sequences. Percent-encoded UTF-8 byte sequences are decoded
     * as UTF-8, single bytes above 0x7F as Latin-1.
     * @return the decoded string, or {@code s} itself (the same instance) if it has no escapes
     */
    public static String decodeJs(String s) {
        // No '%' means nothing to decode; null comes back as null.
        if (s == null || s.indexOf('%') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        boolean changed = false;
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // %uXXXX gives one UTF-16 unit; "%u" with bad hex is kept literally, since 'u' is not
            // a hex digit.
            if (c == '%' && i + 1 < s.length() && s.charAt(i + 1) == 'u' && isHex(s, i + 2, 4)) {
                // Pending bytes are flushed before any other character so the output keeps the
                // input's order.
                flushBytes(bytes, sb);
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 6;
                changed = true;
            } else if (c == '%' && isHex(s, i + 1, 2)) {
                // Consecutive %XX bytes are collected and decoded together, so a UTF-8 character
                // spread over several escapes stays whole.
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 3;
                changed = true;
            } else {
                flushBytes(bytes, sb);
                sb.append(c);
                ++i;
            }
        }
        flushBytes(bytes, sb);
        // A '%' without hex digits, as in "100%", is kept, and then s itself is returned.
        return changed ? sb.toString() : s;
    }

    private static boolean isHex(String s, int start, int n) {
        if (start + n > s.length()) {
            return false;
        }
        for (int i = start; i < start + n; ++i) {
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /** Appends the pending percent-encoded bytes: as UTF-8 if they are valid UTF-8, else as Latin-1. */
    private static void flushBytes(ByteArrayOutputStream bytes, StringBuilder sb) {
        if (bytes.size() == 0) {
            return;
        }
        byte[] b = bytes.toByteArray();
        bytes.reset();
        CharsetDecoder dec = StandardCharsets.UTF_8.newDecoder();
        try {
            // Example: bytes C3 A9 decode as UTF-8 to "é"; a lone E9 is invalid UTF-8 and becomes
            // Latin-1 "é".
            sb.append(dec.decode(ByteBuffer.wrap(b)));
        } catch (CharacterCodingException e) {
            sb.append(new String(b, StandardCharsets.ISO_8859_1));
        }
    }

    /**
     * Replaces the XML character and entity references of a text ({@code &lt;}, {@code &gt;},
     * {@code &amp;}, {@code &quot;}, {@code &apos;}, {@code &#NNN;}, {@code &#xHH;}). Unknown
     * references are kept as they are.
     */
    public static String unescape(String s) {
        if (s == null || s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // The nearest ';' ends the reference; an '&' without a known name before it is copied
            // as a plain character.
            int semi = c == '&' ? s.indexOf(';', i + 1) : -1;
            String rep = semi > i ? entity(s.substring(i + 1, semi)) : null;
            if (rep != null) {
                sb.append(rep);
                i = semi + 1;
            } else {
                sb.append(c);
                ++i;
            }
        }
        return sb.toString();
    }

    /** Returns the text of an entity name (without '&' and ';'), or null if unknown. */
    private static String entity(String name) {
        switch (name) {
            case "lt": return "<";
            case "gt": return ">";
            case "amp": return "&";
            case "quot": return "\"";
            case "apos": return "'";
            default:
                break;
        }
        if (name.length() < 2 || name.charAt(0) != '#') {
            return null;
        }
        try {
            // Example: "#65" and "#x41" both give "A". Bad numbers and invalid code points throw
            // IllegalArgumentException, so the reference is kept.
            int cp = (name.charAt(1) == 'x' || name.charAt(1) == 'X')
                    ? Integer.parseInt(name.substring(2), 16)
                    : Integer.parseInt(name.substring(1));
            return new String(Character.toChars(cp));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Guesses the character encoding of the start of a byte stream: a UTF-8 or UTF-16 byte order
     * mark, or UTF-16 text whose first character is ASCII (a zero byte beside a non-zero one).
     * @param buf the bytes
     * @param off the start offset
     * @param len the number of bytes (at least 2 are needed)
     * @return the encoding, or null if it cannot be told (then the platform default applies)
     */
    public static Encoding getEncoding(byte[] buf, int off, int len) {
        if (len < 2) {
            return null;
        }
        // Masked to 0..255 so comparisons with 0xef, 0xfe and 0xff work on Java's signed bytes.
        int b0 = buf[off] & 0xff;
        int b1 = buf[off + 1] & 0xff;
        // The UTF-8 mark needs three bytes; with fewer, EF BB falls through to null.
        if (len >= 3 && b0 == 0xef && b1 == 0xbb && (buf[off + 2] & 0xff) == 0xbf) {
            return Encoding.forName("UTF-8");
        }
        // A zero byte before a non-zero one is big-endian UTF-16 of an ASCII character, e.g. 00 3C
        // for '<'.
        if ((b0 == 0xfe && b1 == 0xff) || (b0 == 0 && b1 != 0)) {
            return Encoding.forName("UTF-16BE");
        }
        // The little-endian form puts the zero byte second, e.g. 3C 00 for '<'.
        if ((b0 == 0xff && b1 == 0xfe) || (b0 != 0 && b1 == 0)) {
            return Encoding.forName("UTF-16LE");
        }
        return null;
    }
}
