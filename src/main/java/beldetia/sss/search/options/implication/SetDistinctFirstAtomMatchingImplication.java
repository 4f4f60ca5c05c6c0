package beldetia.sss.search.options.implication;

import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchOptions;

/**
 * Distinct first atom matching needs the query order kept.
 */
public class SetDistinctFirstAtomMatchingImplication implements OptionImplication {
    @Override
    public void apply(SearchOptions options) {
        // Only turns query order keeping on; it never sets it to false.
        if (options instanceof MolSearchOptions && ((MolSearchOptions) options).isDistinctFirstAtomMatching()) {
            options.setKeepQueryOrder(true);
        }
    }
}
