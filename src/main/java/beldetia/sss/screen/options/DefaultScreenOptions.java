package beldetia.sss.screen.options;

import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.options.AtomPropertyMatchingOption;

/**
 * Screen options taken from search options.
 */
public class DefaultScreenOptions extends ScreenOptions {

    private final AtomPropertyMatchingOption charge;
    private final AtomPropertyMatchingOption isotope;
    private final AtomPropertyMatchingOption radical;

    /**
     * The three options are converted once here. Later changes to the search options object do not
     * reach this one.
     */
    public DefaultScreenOptions(SearchOptions options) {
        charge = AtomPropertyMatchingOption.fromSearchOptionValue(options.getChargeMatching());
        isotope = AtomPropertyMatchingOption.fromSearchOptionValue(options.getIsotopeMatching());
        radical = AtomPropertyMatchingOption.fromSearchOptionValue(options.getRadicalMatching());
    }

    /**
     * The cast picks the SearchOptions constructor. Without it this(options) would select this
     * same constructor and call itself.
     */
    public DefaultScreenOptions(JChemSearchOptions options) {
        this((SearchOptions) options);
    }

    @Override
    public AtomPropertyMatchingOption getChargeMatchingOption() {
        return charge;
    }

    @Override
    public AtomPropertyMatchingOption getIsotopeMatchingOption() {
        return isotope;
    }

    @Override
    public AtomPropertyMatchingOption getRadicalMatchingOption() {
        return radical;
    }
}
