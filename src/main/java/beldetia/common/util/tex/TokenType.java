package beldetia.common.util.tex;

/**
 * Kinds of tokens of the TeX-like label markup. Modifiers change the style of the character or
 * block that follows them.
 */
public enum TokenType {
    /** Plain text. */
    TEXT(false),
    /** A backslash and the character it makes literal, such as {@code \_}. */
    ESCAPE(true),
    /** Back to the plain style. */
    NORMAL(true),
    BOLD(true),
    ITALIC(true),
    SUBSCRIPT(true),
    SUPERSCRIPT(true),
    /**
     * Braces are not modifiers. They only delimit the block that a modifier before them styles.
     */
    BLOCK_OPEN(false),
    BLOCK_CLOSE(false);

    private final boolean modifier;

    TokenType(boolean modifier) {
        this.modifier = modifier;
    }

    /** @return true if the token changes the style of what follows */
    public boolean isModifier() {
        return modifier;
    }
}
