/*
 * Factory methods that hand out the two empty-structure filters of this package, which are
 * package-private and reachable only through here.
 */
package beldetia.jchem.base.search.filter.shortcircuit;

import beldetia.jchem.base.search.filter.NullSearchFilter;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.sss.search.JChemSearchOptions;

/**
 * Short circuit filter methods
 *
 */
public class ShortCircuitFilters {
    
    public static SearchFilter createEmptyQueryNonEmptyTarget(JChemSearchOptions searchOptions) {
        // When the search type makes the filter a no-op, the shared NullSearchFilter is returned
        // instead, so no per-row check is added.
        return EmptyQueryNonEmptyTarget.isFilterUsed(searchOptions.getSearchType()) ? new EmptyQueryNonEmptyTarget(searchOptions) : NullSearchFilter.INSTANCE;
    }
    
    public static SearchFilter createNonEmptyQueryEmptyTarget(JChemSearchOptions searchOptions) {
        // Always a real filter, because it is active for every search type except similarity and
        // decides that per row.
        return new NonEmptyQueryEmptyTarget(searchOptions);
    }

}
