package beldetia.common.util.tex.simpletex;

import beldetia.common.util.tex.StringToken;

/**
 * Writes tokens of another markup dialect in the simple TeX markup: style commands in their
 * simple TeX form, everything else as written.
 */
public class SimpleTeXTokenExchanger {

    /** @return the simple TeX text of the token */
    public String exchange(StringToken token) {
        // Escapes, braces and plain text keep their written form, so \_ stays an escape and braces
        // still group after rewriting.
        switch (token.getType()) {
            case BOLD:
                return "\\bold";
            case ITALIC:
                return "\\italic";
            case NORMAL:
                return "\\normal";
            case SUBSCRIPT:
                return "_";
            case SUPERSCRIPT:
                return "^";
            default:
                return token.getText();
        }
    }
}
