package beldetia.common.util.tex.simpletex;

import beldetia.common.util.tex.AbstractTeXDocument;
import beldetia.common.util.tex.TeXLexer;

/**
 * A styled document of a label written in the simple TeX markup, for example
 * {@code \bold{Boc}_2O} or {@code CH3}.
 */
public class SimpleTeXDocument extends AbstractTeXDocument {

    private static final long serialVersionUID = 1L;

    public SimpleTeXDocument(String source) {
        super(source);
    }

    @Override
    protected TeXLexer createLexer(String text) {
        // Fixes the markup this document reads. Short TeX text is rewritten into this markup
        // before it gets here.
        return new SimpleTeXLexer(text);
    }
}
