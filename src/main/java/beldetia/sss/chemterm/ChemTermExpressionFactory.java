package beldetia.sss.chemterm;

import beldetia.sss.search.options.ChemTermsFilterOption;

/**
 * Creates the Chemical Terms filter of search options.
 */
public final class ChemTermExpressionFactory {

    private ChemTermExpressionFactory() {
    }

    /**
     * The expression is compiled only at its first evaluation, so an invalid filter is not
     * reported here but on the first evaluate call.
     */
    public static ChemTermExpression createFilter(ChemTermsFilterOption option) {
        return new DefaultChemTermExpression(option.getChemTermsFilter(), option.getChemTermsFilterConfig());
    }
}
