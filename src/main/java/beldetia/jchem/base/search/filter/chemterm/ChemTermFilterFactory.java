/*
 * Creates the chemical-terms filters for the two ends of a filter chain, or NullSearchFilter when
 * none is needed. Each real filter gets its own CtSubstitution, built from the target collection
 * and the user's expression. It also gets a copy of the options that carries the merged
 * expression. The pre-filter works on the target alone or on target and query, while the
 * post-filter also receives the structure matcher.
 */
package beldetia.jchem.base.search.filter.chemterm;

import beldetia.jchem.base.search.filter.NullSearchFilter;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.match.CachingStructureMatcher;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.options.ChemTermsFilterOption;
import beldetia.struc.Molecule;

public class ChemTermFilterFactory {

    private ChemTermFilterFactory() {
    }

    /**
     * The query-aware variant is chosen only for a non-empty query outside similarity search; for
     * example, an empty query in a substructure search gets the target-only filter.
     */
    public static SearchFilter createPreFilter(
            final TargetCollection targetCollection, final Molecule query, final JChemSearchOptions searchOptions)
            throws PersistenceException {
        if (ChemTermsFilterOption.NULL
                .equals(searchOptions.getChemTermsFilterOption())) {
            return NullSearchFilter.INSTANCE;
        }
        final ChemTermSubstitution ctSubstitution =
                createCtSubstitution(targetCollection, searchOptions.getChemTermsFilterOption());
        final ChemTermsFilterOption substitutedOptions =
                ChemTermsFilterOption.copyOf(searchOptions.getChemTermsFilterOption())
                .chemTermsFilter(ctSubstitution.getMergedFilterExpression())
                .build();
        if (query != null && query.getAtomCount() != 0 && searchOptions.getSearchType() != SearchConstants.SIMILARITY) {
            return new TargetQueryDependentChemTermFilter(
                    substitutedOptions, query, ctSubstitution);
        } else {
            return new TargetDependentChemTermFilter(
                    substitutedOptions, ctSubstitution);
        }
    }

    /**
     * No post-filter is made when chemical-terms filtering is off, the query is null or has no
     * atoms, or the search is a similarity search. Similarity and empty-query searches therefore
     * apply chemical terms once, in the pre-filter.
     */
    public static SearchFilter createPostFilter(
            final TargetCollection targetCollection, final Molecule query, final JChemSearchOptions searchOptions,
            final CachingStructureMatcher matcher) throws PersistenceException {
        if (ChemTermsFilterOption.NULL
                .equals(searchOptions.getChemTermsFilterOption())
                || query == null || query.getAtomCount() == 0 || searchOptions.getSearchType() == SearchConstants.SIMILARITY) {
            return NullSearchFilter.INSTANCE;
        }
        final CtSubstitution ctSubstitution =
                createCtSubstitution(
                        targetCollection, searchOptions.getChemTermsFilterOption());
        final ChemTermsFilterOption substitutedOptions =
                ChemTermsFilterOption
                        .copyOf(searchOptions.getChemTermsFilterOption())
                        .chemTermsFilter(ctSubstitution.getMergedFilterExpression())
                        .build();
        if (query != null && query.getAtomCount() != 0 && searchOptions.getSearchType() != SearchConstants.SIMILARITY) {
            return new TargetQueryHitDependentChemTermFilter(
                    substitutedOptions, query, matcher, ctSubstitution);
        } else {
            return NullSearchFilter.INSTANCE;
        }
    }

    /**
     * Only the filter expression string is passed; the option's other settings travel in the
     * copied options.
     */
    private static CtSubstitution createCtSubstitution(
            final TargetCollection targetCollection,
            final ChemTermsFilterOption ctOptions) throws PersistenceException {
        return new CtSubstitution(targetCollection, ctOptions.getChemTermsFilter());
    }
}
