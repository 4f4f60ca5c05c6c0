package beldetia.common.util.tex;

/**
 * Splits label markup into tokens, taking at each step the longest token of the token table
 * that starts the rest of the text; a character that starts no token is a one-character text
 * token. Subclasses set {@link #input}, {@link #parsed} and {@link #tokens}.
 */
public class TeXLexer {

    /** The recognized tokens of a markup dialect. */
    public interface TokenTable {
        /** @return the longest token that {@code text} starts with, or null */
        StringToken match(String text);
    }

    /** The whole text. */
    protected String input = "";
    /** The text not yet read. */
    protected String parsed = "";
    /** The tokens of the dialect. */
    protected TokenTable tokens;

    /** Reads the next token. @return the token, or null at the end of the text */
    public StringToken nextToken() {
        // Peeks first, then drops exactly the token's text from the unread part.
        StringToken t = nextFit();
        if (t != null) {
            parsed = parsed.substring(t.getText().length());
        }
        return t;
    }

    /** @return the token that comes next, without reading it; null at the end of the text */
    public StringToken nextFit() {
        // Null, not an empty token, ends read loops such as replaceTokens.
        if (parsed.isEmpty()) {
            return null;
        }
        StringToken t = tokens.match(parsed);
        // A character that starts no token becomes a one-character text token, so every call reads
        // at least one character.
        return t != null ? t : new StringToken(parsed.substring(0, 1), TokenType.TEXT);
    }
}
