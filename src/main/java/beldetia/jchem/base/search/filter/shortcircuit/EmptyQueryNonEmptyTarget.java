/*
 * Rejects every target structure that has at least one node, but only for search types other than
 * substructure, full fragment and similarity. For those three types every row is a hit. The query
 * is never examined; only the search type, captured at construction, and the target's node count
 * decide.
 */
package beldetia.jchem.base.search.filter.shortcircuit;

import beldetia.jchem.base.search.filter.FilterException;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.SearchFilterResult;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;

import com.beldetia.search.model.ChemicalStructure;
import com.google.common.base.Supplier;

class EmptyQueryNonEmptyTarget implements SearchFilter {
    private int searchType;

    public EmptyQueryNonEmptyTarget(JChemSearchOptions searchOptions) {
        this.searchType = searchOptions.getSearchType();
    }

    @Override
    public SearchFilterResult accept(
        int cdId,
        Supplier<ChemicalStructure> target, 
        MolIndexEntry targetMolIndexEntry
    ) throws FilterException {
        // The target supplier is only invoked when the filter is active, so for substructure, full
        // fragment and similarity searches no structure is fetched at all.
        if (isFilterUsed(searchType)) {
            boolean isTargetEmpty = target.get().getNodeCount() == 0;
            if(!isTargetEmpty) {
                return SearchFilterResult.NOT_HIT;
            }
        }
        
        
        return SearchFilterResult.HIT;
    }
    
    
    /**
     * Static so that ShortCircuitFilters can decide from the search type alone whether to build
     * this filter at all.
     */
    public static boolean isFilterUsed(int searchType) {
        return searchType != SearchConstants.SUBSTRUCTURE && 
               searchType != SearchConstants.FULL_FRAGMENT && 
               searchType != SearchConstants.SIMILARITY;
    }
    

}
