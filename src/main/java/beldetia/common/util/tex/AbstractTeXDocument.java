package beldetia.common.util.tex;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A styled document built from label markup. {@code _} and {@code ^} make the next character or
 * {@code {block}} subscript or superscript, {@code \bold}, {@code \italic} and {@code \normal}
 * change the font style, and a backslash makes the next special character literal. With auto
 * formatting (the default) digits written right after a letter or a closing parenthesis are
 * subscripted, as in chemical formulas ({@code CH3}).
 */
public abstract class AbstractTeXDocument extends DefaultStyledDocument {

    private static final long serialVersionUID = 1L;
    /**
     * The backslash itself is included, so escaped text shows every character literally.
     */
    private static final String SPECIAL = "\\{}_^";

    private final String source;
    private boolean autoFormatting = true;
    private boolean formatted;

    protected AbstractTeXDocument(String source) {
        // A null source is treated as empty text.
        this.source = source == null ? "" : source;
        // Called from the constructor, so createLexer runs before subclass fields are initialized;
        // it must not depend on them.
        build();
    }

    /** @return a lexer of the document's dialect for the text */
    protected abstract TeXLexer createLexer(String text);

    /** @return the text with every markup character made literal by a backslash */
    public static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (char c : s.toCharArray()) {
            if (SPECIAL.indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Turns off the automatic subscripting of digits and rebuilds the document. */
    public void disableAutoFormatting() {
        // The document is rebuilt only when the setting actually changes.
        if (autoFormatting) {
            autoFormatting = false;
            build();
        }
    }

    /** @return the plain text of the document, without markup */
    public String getDeFormattedContent() {
        try {
            return getText(0, getLength());
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return true if the markup sets a style anywhere */
    public boolean isFormatted() {
        return formatted;
    }

    /** @return the markup the document was made from */
    @Override
    public String toString() {
        return source;
    }

    private void build() {
        try {
            // Clears the old content so a rebuild replaces the text rather than appending to it.
            remove(0, getLength());
            formatted = false;
            TeXLexer lexer = createLexer(source);
            Deque<SimpleAttributeSet> stack = new ArrayDeque<>();
            SimpleAttributeSet current = new SimpleAttributeSet();
            // Style set by a command. It applies only to the next text token or block, then is
            // cleared.
            SimpleAttributeSet pending = null;
            char prev = 0;
            boolean inAutoSubscript = false;
            for (StringToken t = lexer.nextToken(); t != null; t = lexer.nextToken()) {
                TokenType type = t.getType();
                if (type == TokenType.ESCAPE || type == TokenType.TEXT) {
                    String text = type == TokenType.ESCAPE ? t.getText().substring(1) : t.getText();
                    SimpleAttributeSet a = pending != null ? pending : current;
                    pending = null;
                    for (char c : text.toCharArray()) {
                        SimpleAttributeSet ca = a;
                        // A digit is subscripted after a letter, after ')', or when it continues a
                        // subscripted run. This never happens in escaped text or under
                        // superscript. Example: "CH3" subscripts 3, while "12" at the start stays
                        // normal.
                        if (autoFormatting && type == TokenType.TEXT && Character.isDigit(c)
                                && (Character.isLetter(prev) || prev == ')' || Character.isDigit(prev) && inAutoSubscript)
                                && !StyleConstants.isSuperscript(a)) {
                            ca = new SimpleAttributeSet(a);
                            StyleConstants.setSubscript(ca, true);
                            inAutoSubscript = true;
                        } else {
                            // Any other character ends the run, so "C 3" is not subscripted. prev
                            // carries across tokens.
                            inAutoSubscript = false;
                        }
                        insertString(getLength(), String.valueOf(c), ca);
                        prev = c;
                    }
                } else if (type == TokenType.BLOCK_OPEN) {
                    // A pending style becomes the style of the whole block. For example, "_{12}"
                    // subscripts both digits.
                    stack.push(current);
                    current = pending != null ? pending : current;
                    pending = null;
                } else if (type == TokenType.BLOCK_CLOSE) {
                    // An unmatched closing brace is ignored.
                    if (!stack.isEmpty()) {
                        current = stack.pop();
                    }
                } else {
                    // Any command marks the document formatted, including \normal.
                    formatted = true;
                    // Commands accumulate on the pending style, so \bold\italic applies both.
                    pending = modify(pending != null ? pending : current, type);
                }
            }
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SimpleAttributeSet modify(SimpleAttributeSet base, TokenType type) {
        SimpleAttributeSet a = new SimpleAttributeSet(base);
        switch (type) {
            case BOLD:
                StyleConstants.setBold(a, true);
                break;
            case ITALIC:
                StyleConstants.setItalic(a, true);
                break;
            case SUBSCRIPT:
                StyleConstants.setSubscript(a, true);
                break;
            case SUPERSCRIPT:
                StyleConstants.setSuperscript(a, true);
                break;
            default:
                // Any other command (such as \normal) gives an empty set, clearing all styles.
                return new SimpleAttributeSet();
        }
        return a;
    }
}
