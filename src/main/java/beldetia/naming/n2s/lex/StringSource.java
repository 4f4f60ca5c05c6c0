package beldetia.naming.n2s.lex;

import java.io.Reader;
import java.io.StringReader;

/**
 * The text a lexer reads, with its read position.
 */
public class StringSource {

    private final String text;
    private int pos;

    public StringSource(String text) {
        this.text = text;
    }

    public boolean hasMore() {
        return pos < text.length();
    }

    /** The character at an offset from the read position, '\0' outside the text. */
    public char charAt(int offset) {
        int i = pos + offset;
        // Returning '\0' lets lookahead past either end be compared without bounds checks.
        return i >= 0 && i < text.length() ? text.charAt(i) : '\0';
    }

    public boolean startsWith(String s) {
        return text.startsWith(s, pos);
    }

    /** Moves the read position (backwards for negative steps), staying within the text. */
    public void move(int steps) {
        // Clamped at both ends: at position 3 of "abcde", move(10) stops at 5 and move(-10) at 0.
        pos = Math.max(0, Math.min(text.length(), pos + steps));
    }

    /** The text read so far. */
    public String getReadText() {
        return text.substring(0, pos);
    }

    public String remainder() {
        return text.substring(pos);
    }

    /** The text after the read position and the given number of characters more. */
    public String remainder(int skip) {
        // A skip past the end gives "" rather than throwing.
        return text.substring(Math.min(text.length(), pos + skip));
    }

    /** The number of characters not read yet. */
    public int remaining() {
        return text.length() - pos;
    }

    public Reader getReader() {
        // The reader holds a copy of the rest, so reading from it never moves the read position.
        return new StringReader(remainder());
    }

    public Reader getReader(int skip) {
        return new StringReader(remainder(skip));
    }
}
