package beldetia.marvin.util.text;

/**
 * Splits a string at a separator character, with an optional escape character that makes the
 * next character literal (an escaped separator does not split, and the escape itself is dropped).
 * A separator or escape of {@code '\0'} means none.
 * <p>
 * With the one-argument constructor the separator is the string's first character when that is
 * not a letter or digit (as in parameter values like {@code *Name*path}); otherwise it is ','.
 */
public class MStringTokenizer {

    private final String s;
    private final char separator;
    private char escape;
    private int pos;

    public MStringTokenizer(String s) {
        // A leading non-alphanumeric character is taken as the separator and cut off, so
        // "*Name*path" gives "Name" and "path". An empty string keeps ',' and gives no tokens.
        this(s.length() > 0 && !Character.isLetterOrDigit(s.charAt(0)) ? s.substring(1) : s,
                s.length() > 0 && !Character.isLetterOrDigit(s.charAt(0)) ? s.charAt(0) : ',', '\0');
    }

    public MStringTokenizer(String s, char separator, char escape) {
        this.s = s;
        this.separator = separator;
        this.escape = escape;
    }

    public char getEscapeChar() {
        return escape;
    }

    public void setEscapeChar(char c) {
        escape = c;
    }

    /** @return true if a token remains */
    public boolean hasMoreTokens() {
        // After the last token pos is length + 1. pos == length still leaves one empty token when
        // the string ends in a separator, so "a," gives "a" and "". An empty string gives none.
        return pos <= s.length() && !(pos == s.length() && (pos == 0 || separator == '\0'
                || s.charAt(pos - 1) != separator));
    }

    /** @return the next token (possibly empty), or null when there is none */
    public String nextToken() {
        if (!hasMoreTokens()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            // An escape character as the last character has nothing to escape and is kept
            // literally.
            if (escape != '\0' && c == escape && pos < s.length()) {
                sb.append(s.charAt(pos++));
            } else if (separator != '\0' && c == separator) {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        // Moves pos past the end so hasMoreTokens turns false after this last token.
        pos = s.length() + 1;
        return sb.toString();
    }

    /** @return the next token without surrounding white space, or null when there is none */
    public String trimNextToken() {
        String t = nextToken();
        return t == null ? null : t.trim();
    }
}
