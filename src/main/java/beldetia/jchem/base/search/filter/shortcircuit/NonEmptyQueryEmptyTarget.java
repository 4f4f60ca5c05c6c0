/*
 * Rejects target structures with zero nodes for every search type except similarity. A similarity
 * search lets empty targets through so that their score can still be computed. Everything else is
 * a hit.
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

class NonEmptyQueryEmptyTarget implements SearchFilter {
    private int searchType;

    public NonEmptyQueryEmptyTarget(JChemSearchOptions searchOptions) {
        this.searchType = searchOptions.getSearchType();
    }

    @Override
    public SearchFilterResult accept(
        int cdId,
        Supplier<ChemicalStructure> target, 
        MolIndexEntry targetMolIndexEntry
    ) throws FilterException {
        // Unlike the empty-query filter, the structure is always fetched from the supplier here,
        // whatever the search type.
        boolean isTargetEmpty = target.get().getNodeCount() == 0;
        // For example, a substructure search against a target with 0 nodes gives NOT_HIT. A
        // similarity search against the same target gives HIT.
        if(isTargetEmpty && searchType != SearchConstants.SIMILARITY) {
            return SearchFilterResult.NOT_HIT;
        }
        
        return SearchFilterResult.HIT;
    }

}
