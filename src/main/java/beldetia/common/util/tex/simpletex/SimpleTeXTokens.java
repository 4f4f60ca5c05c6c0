package beldetia.common.util.tex.simpletex;

import beldetia.common.util.tex.StringToken;
import beldetia.common.util.tex.TeXLexer;
import beldetia.common.util.tex.TokenType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tokens of the simple TeX label markup: {@code \bold}, {@code \italic}, {@code \normal},
 * {@code _}, {@code ^}, <code>{</code>, <code>}</code> and the backslash escapes of single
 * characters.
 */
public final class SimpleTeXTokens implements TeXLexer.TokenTable {

    /**
     * One shared table. Its command map is filled once in the constructor and never changed
     * afterwards.
     */
    private static final SimpleTeXTokens INSTANCE = new SimpleTeXTokens();

    private final Map<String, TokenType> commands = new LinkedHashMap<>();

    private SimpleTeXTokens() {
        commands.put("\\bold", TokenType.BOLD);
        commands.put("\\italic", TokenType.ITALIC);
        commands.put("\\normal", TokenType.NORMAL);
        commands.put("_", TokenType.SUBSCRIPT);
        commands.put("^", TokenType.SUPERSCRIPT);
        commands.put("{", TokenType.BLOCK_OPEN);
        commands.put("}", TokenType.BLOCK_CLOSE);
    }

    public static SimpleTeXTokens getInstance() {
        return INSTANCE;
    }

    @Override
    public StringToken match(String text) {
        return match(text, commands);
    }

    /**
     * The longest command of the map that starts the text, a command ending in a letter not
     * running on into another letter; otherwise a backslash with the character after it is an
     * escape.
     * @return the token, or null if the text starts with plain text
     */
    public static StringToken match(String text, Map<String, TokenType> commands) {
        StringToken best = null;
        for (Map.Entry<String, TokenType> e : commands.entrySet()) {
            String c = e.getKey();
            // Keeps the longest command. A command ending in a letter is rejected when a letter
            // follows it, so \bolder is not read as \bold plus er.
            if (text.startsWith(c) && (best == null || c.length() > best.getText().length())
                    && !(Character.isLetter(c.charAt(c.length() - 1)) && text.length() > c.length()
                            && Character.isLetter(text.charAt(c.length())))) {
                best = new StringToken(c, e.getValue());
            }
        }
        // Only when no command fits, a backslash and the next character form a two-character
        // escape. A lone trailing backslash returns null and is read as text.
        if (best == null && text.length() > 1 && text.charAt(0) == '\\') {
            best = new StringToken(text.substring(0, 2), TokenType.ESCAPE);
        }
        return best;
    }
}
