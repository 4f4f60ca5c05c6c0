package beldetia.naming.n2s.lex;

import beldetia.naming.n2s.NameImportException;

/**
 * Character level reading of a name: peeking, reading expected text, numbers (also superscript
 * digits and characters that OCR takes for digits) and spaces.
 */
public class Lexer {

    /**
     * The index is the digit's value. Superscripts 1 to 3 are in Latin-1 and the others near
     * U+2070, so no character range would cover them.
     */
    private static final String SUPERSCRIPTS = "\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079";
    private static final String SUBSCRIPTS = "\u2080\u2081\u2082\u2083\u2084\u2085\u2086\u2087\u2088\u2089";

    protected final StringSource source;

    public Lexer(StringSource source) {
        this.source = source;
    }

    /** The text read so far, for messages. */
    String alreadyLexed() {
        return source.getReadText();
    }

    public boolean eol() {
        return !source.hasMore();
    }

    /** Whether the text ends within the given number of characters. */
    public boolean eol(int offset) {
        return source.remaining() <= offset;
    }

    /** Whether the next character is c (nothing is read). */
    public boolean lookahead(char c) {
        return peek() == c;
    }

    public void move(int steps) {
        source.move(steps);
    }

    public void mustRead(char c) {
        if (!read(c)) {
            throw new NameImportException("'" + c + "' expected after '" + alreadyLexed() + "'");
        }
    }

    /** The digit that OCR may have misread as this character, -1 if none. */
    public int ocrDigit(char c) {
        // Letters OCR confuses with digits, e.g. 'O' for 0, 'l' for 1, 'B' for 8.
        switch (c) {
            case 'O': case 'o': case 'D': return 0;
            case 'l': case 'I': case 'i': case '|': return 1;
            case 'Z': case 'z': return 2;
            case 'A': return 4;
            case 'S': case 's': return 5;
            case 'G': case 'b': return 6;
            case 'T': return 7;
            case 'B': return 8;
            case 'g': case 'q': return 9;
            default: return -1;
        }
    }

    /** Marks a read whose success does not matter. */
    public void optional(boolean read) {
        // the read itself is the point
    }

    public char peek() {
        return source.charAt(0);
    }

    /** The character at an offset from the read position, '\0' outside the text. */
    public char peek(int offset) {
        return source.charAt(offset);
    }

    public boolean peek(String s) {
        return source.startsWith(s);
    }

    /** The character read last. */
    public char prev() {
        return source.charAt(-1);
    }

    char read() {
        char c = peek();
        move(1);
        return c;
    }

    boolean read(String s) {
        if (source.startsWith(s)) {
            move(s.length());
            return true;
        }
        return false;
    }

    /**
     * Reads a word when one of the followers comes after it (the follower is not read).
     */
    boolean read(String word, String... followers) {
        // Without followers this returns false even when the word is there.
        if (!source.startsWith(word)) {
            return false;
        }
        for (String f : followers) {
            // The source steps past the word to test the follower and steps back, so nothing is
            // read unless a follower matches. Followers are tried in order.
            source.move(word.length());
            boolean ok = source.startsWith(f);
            source.move(-word.length());
            if (ok) {
                move(word.length());
                return true;
            }
        }
        return false;
    }

    boolean read(char c) {
        // peek() gives '\0' at the end of the text, so without the eol() check read('\0') would
        // succeed there.
        if (peek() == c && !eol()) {
            move(1);
            return true;
        }
        return false;
    }

    /** Reads the text if no letter follows it. */
    public boolean readBeforeSymbol(String s) {
        // Past the end peek() gives '\0', which is not a letter, so text at the very end is read.
        if (source.startsWith(s) && !Character.isLetter(peek(s.length()))) {
            move(s.length());
            return true;
        }
        return false;
    }

    /** Reads a number of digits, superscript or subscript digits. */
    public int readCodedInt() {
        int res = -1;
        while (true) {
            // ASCII, superscript and subscript digits may be mixed in one number.
            int d = digit(peek(), true);
            if (d < 0) {
                break;
            }
            // -1 means no digit yet; Math.max makes it 0 at the first digit, so "12" gives 1 and
            // then 12.
            res = Math.max(res, 0) * 10 + d;
            move(1);
        }
        if (res < 0) {
            throw new NameImportException("Number expected after '" + alreadyLexed() + "'");
        }
        return res;
    }

    public int readInt() {
        int res = readOptionalInt();
        if (res < 0) {
            throw new NameImportException("Number expected after '" + alreadyLexed() + "'");
        }
        return res;
    }

    /** Reads a number, taking subscript digits and characters OCR misreads for digits too. */
    public int readIntOCR() {
        int res = -1;
        while (true) {
            char c = peek();
            int d = digit(c, true);
            // A look-alike counts as a digit only when no letter follows it: in "l-" the 'l' is
            // read as 1, in "lo" it is not.
            if (d < 0 && !Character.isLetter(peek(1))) {
                d = ocrDigit(c);
            }
            if (d < 0) {
                break;
            }
            res = Math.max(res, 0) * 10 + d;
            move(1);
        }
        if (res < 0) {
            throw new NameImportException("Number expected after '" + alreadyLexed() + "'");
        }
        return res;
    }

    /** Reads a number of ASCII digits, -1 if none comes. */
    public int readOptionalInt() {
        int res = -1;
        while (peek() >= '0' && peek() <= '9' && !eol()) {
            res = Math.max(res, 0) * 10 + read() - '0';
        }
        return res;
    }

    /** Reads a number of superscript digits, -1 if none comes. */
    public int readOptionalSuperscriptInt() {
        int res = -1;
        // The loop also stops at the end of the text.
        for (int d = SUPERSCRIPTS.indexOf(peek()); d >= 0 && !eol(); d = SUPERSCRIPTS.indexOf(peek())) {
            res = Math.max(res, 0) * 10 + d;
            move(1);
        }
        return res;
    }

    /** Reads the text if it is all that is left. */
    public boolean readToEnd(String s) {
        // The rest must equal s exactly, with nothing after it.
        if (source.remainder().equals(s)) {
            move(s.length());
            return true;
        }
        return false;
    }

    /** Reads up to and including the character; returns the text before it, null if it is missing. */
    public String readUntil(char c) {
        String rest = source.remainder();
        int i = rest.indexOf(c);
        if (i < 0) {
            return null;
        }
        // The character itself is read too, but it is not returned.
        move(i + 1);
        return rest.substring(0, i);
    }

    public void skipSpaces() {
        while (peek() == ' ' && !eol()) {
            move(1);
        }
    }

    /**
     * With coded false only ASCII digits count; every caller here passes true.
     */
    private static int digit(char c, boolean coded) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (!coded) {
            return -1;
        }
        int d = SUPERSCRIPTS.indexOf(c);
        return d >= 0 ? d : SUBSCRIPTS.indexOf(c);
    }
}
