/*
 * Tokenizes SimpleTeX input with the shared TeXLexer logic and the SimpleTeXTokens table. After a
 * modifier token, it rewrites the remaining input so a single plain character following it is
 * wrapped in braces.
 */
package beldetia.common.util.tex.simpletex;

import beldetia.common.util.tex.StringToken;
import beldetia.common.util.tex.TeXLexer;
import beldetia.common.util.tex.TokenType;

class SimpleTeXLexer extends TeXLexer {

    public SimpleTeXLexer(String textToParse) {
        input = textToParse.trim();
        parsed = input;
        tokens = SimpleTeXTokens.getInstance();
    }

    @Override
    public StringToken nextToken() {
        StringToken next = super.nextToken();
        // ESCAPE and NORMAL are excluded, so only the other modifier types trigger wrapping.
        if (next != null && next.getType().isModifier() && next.getType() != TokenType.ESCAPE &&
                next.getType() != TokenType.NORMAL) {
            StringToken nextFit = nextFit();
            // wrap the single character following the modifier in a block
            if ((nextFit == null || (!nextFit.getType().isModifier() && nextFit.getType() != TokenType.BLOCK_OPEN))
                    && parsed.length() > 0) {
                // Applied only when a character remains and the next token is not a modifier or
                // block opening, e.g. "ab" becomes "{a}b".
                parsed = "{" + parsed.substring(0, 1) + "}" + parsed.substring(1);
            }
        }
        return next; 
    }

}
