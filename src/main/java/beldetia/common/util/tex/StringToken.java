package beldetia.common.util.tex;

/**
 * A token of the label markup: its text as written and its kind.
 */
public final class StringToken {

    private final String text;
    private final TokenType type;

    /**
     * The text is what the lexer consumes. Its length is how far reading moves past this token.
     */
    public StringToken(String text, TokenType type) {
        this.text = text;
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public TokenType getType() {
        return type;
    }

    @Override
    public String toString() {
        return text;
    }
}
