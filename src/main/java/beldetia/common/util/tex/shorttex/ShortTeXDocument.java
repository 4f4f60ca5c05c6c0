package beldetia.common.util.tex.shorttex;

import beldetia.common.util.tex.StringToken;
import beldetia.common.util.tex.TeXLexer;
import beldetia.common.util.tex.TokenType;
import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXTokenExchanger;
import beldetia.common.util.tex.simpletex.SimpleTeXTokens;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A label in the short TeX markup that users type: like the simple TeX markup, with the short
 * style commands {@code \b} (bold), {@code \i} (italic) and {@code \n} (normal) besides the long
 * ones. The document keeps the text as typed and reads it through its simple TeX form.
 */
public class ShortTeXDocument {

    /**
     * Order does not decide the match because the longest fitting command wins. This lets \b and
     * \bold live side by side.
     */
    private static final Map<String, TokenType> COMMANDS = new LinkedHashMap<>();

    static {
        // A short command followed by a letter does not match. For example, \bx falls back to an
        // escape and passes through unchanged.
        COMMANDS.put("\\b", TokenType.BOLD);
        COMMANDS.put("\\bold", TokenType.BOLD);
        COMMANDS.put("\\i", TokenType.ITALIC);
        COMMANDS.put("\\italic", TokenType.ITALIC);
        COMMANDS.put("\\n", TokenType.NORMAL);
        COMMANDS.put("\\normal", TokenType.NORMAL);
        COMMANDS.put("_", TokenType.SUBSCRIPT);
        COMMANDS.put("^", TokenType.SUPERSCRIPT);
        COMMANDS.put("{", TokenType.BLOCK_OPEN);
        COMMANDS.put("}", TokenType.BLOCK_CLOSE);
    }

    private final String source;
    private final SimpleTeXDocument document;

    public ShortTeXDocument(String source) {
        // A null label is treated as empty, so toString never returns null.
        this.source = source == null ? "" : source;
        // Short commands are rewritten to their long forms first, so the simple TeX document sees
        // only its own markup. For example, \b{Boc}_2 becomes \bold{Boc}_2.
        document = new SimpleTeXDocument(replaceTokens(new SimpleTeXTokenExchanger(), this.source));
    }

    /** Turns off the automatic subscripting of digits in formulas. */
    public void disableAutoFormatting() {
        document.disableAutoFormatting();
    }

    /** @return the plain text of the label */
    public String getDeFormattedContent() {
        return document.getDeFormattedContent();
    }

    /** @return true if the label sets a style anywhere */
    public boolean isFormatted() {
        return document.isFormatted();
    }

    /** @return the label as typed */
    @Override
    public String toString() {
        return source;
    }

    /** @return the short TeX text rewritten token by token by the exchanger */
    public static String replaceTokens(SimpleTeXTokenExchanger exchanger, String text) {
        ShortTeXLexer lexer = new ShortTeXLexer(text);
        // The extra 16 is only a starting size. Each rewrite of \b, \i or \n adds 3 to 5
        // characters.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (StringToken t = lexer.nextToken(); t != null; t = lexer.nextToken()) {
            sb.append(exchanger.exchange(t));
        }
        return sb.toString();
    }

    /** Tokens of the short markup; a command must not run on into a letter. */
    private static final class ShortTeXLexer extends TeXLexer {
        ShortTeXLexer(String text) {
            input = text;
            parsed = text;
            // The short command map is used instead of the simple TeX one. Escape handling is the
            // same.
            tokens = t -> SimpleTeXTokens.match(t, COMMANDS);
        }
    }
}
