/*
 * Decides once, at construction, whether a search runs as a generic tautomer search, based on the
 * search type, the tautomer option, the collection's tautomer duplicate filtering setting and
 * whether MolSetSearch considers a hash code applicable to the query. The result is cached in a
 * final field and read through its getter.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;

public class GenericTautomerDataContainer {

    private final boolean genericTautomerSearch;

    public GenericTautomerDataContainer(TargetCollectionMetaData targetCollectionMetaData, JChemSearchOptions searchOptions, Molecule queryMol) {
        this.genericTautomerSearch = calcGenericTautomerSearch(searchOptions.getSearchType(), searchOptions.getTautomerSearch(), targetCollectionMetaData.isTautomerDuplicateFilteringEnabled(), MolSetSearch.hashCodeApplicable(queryMol));
    }

    private boolean calcGenericTautomerSearch(
            int searchType,
            int tautomerSearch,
            boolean tdfEnabled,
            boolean hashCodeApplicable) {
        // Examples: FULL with tautomerSearch 1 and an applicable hash code gives true. DUPLICATE
        // with tautomerSearch 2 on a duplicate-filtering collection gives true regardless of the
        // hash code. SUBSTRUCTURE always gives false.
        return isTautomerNeeded(searchType, tautomerSearch, tdfEnabled)
                && ((searchType == SearchConstants.DUPLICATE
                || ((searchType == SearchConstants.FULL || searchType == SearchConstants.FULL_FRAGMENT)
                && hashCodeApplicable)));
    }

    private boolean isTautomerNeeded(int searchType, int tautomerSearch, boolean isTDF) {
        // Values 1 and 3 always qualify; value 2 qualifies only for duplicate search on a
        // collection with duplicate filtering enabled.
        return tautomerSearch == 1
                || tautomerSearch == 3
                || (tautomerSearch == 2 && isTDF && searchType == SearchConstants.DUPLICATE);
    }

    public boolean isGenericTautomerSearch() {
        return genericTautomerSearch;
    }
}
