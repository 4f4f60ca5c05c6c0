package beldetia.sss.search.options.semantics;

import com.beldetia.search.model.ChemicalStructure;

/**
 * Chooses SMARTS semantics for queries read from SMARTS (or CXSMARTS), default semantics for
 * the others.
 */
public class FormatDependentSearchSemanticsFactory extends SearchSemanticsFactory {

    @Override
    public SearchSemantics getSemantics(ChemicalStructure query) {
        String format = query == null ? null : query.getInputFormat();
        // A substring test, so any format name containing "smarts" counts. A null query or format
        // gives DEFAULT.
        if (format != null && format.toLowerCase().contains("smarts")) {
            return SearchSemantics.SMARTS;
        }
        return SearchSemantics.DEFAULT;
    }
}
