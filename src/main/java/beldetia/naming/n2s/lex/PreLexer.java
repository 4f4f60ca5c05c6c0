package beldetia.naming.n2s.lex;

/**
 * Prepares a name for the lexer: runs of white space become one space and the ends are trimmed.
 * {@link #undo(String, String)} maps lexed text back onto the original name for messages.
 */
public class PreLexer {

    private PreLexer() {
    }

    public static String preParseName(String name) {
        // Trim first so the ends leave no run to collapse into a space: "  a \t b " gives "a b".
        return name.trim().replaceAll("\\s+", " ");
    }

    /**
     * The part of the original name that the given prefix of the prepared name was read from.
     */
    public static String undo(String original, String lexed) {
        // Skip the leading white space that trimming dropped, so o meets the first character of
        // the lexed text.
        int o = 0;
        while (o < original.length() && Character.isWhitespace(original.charAt(o))) {
            o++;
        }
        for (int i = 0; i < lexed.length() && o < original.length(); i++) {
            // One space of the prepared text stands for a whole run of white space in the
            // original.
            if (lexed.charAt(i) == ' ') {
                while (o < original.length() && Character.isWhitespace(original.charAt(o))) {
                    o++;
                }
            } else {
                o++;
            }
        }
        // Example: original "  a  b", lexed "a " gives "  a  " (offset 5).
        return original.substring(0, o);
    }
}
