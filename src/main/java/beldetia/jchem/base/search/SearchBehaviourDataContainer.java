/*
 * Derives three flags once, from the search options, the collection metadata and facts about the
 * query: whether to halt on error, whether an empty query returns every target without screening,
 * and whether those returned targets count as hits.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.options.HaltOnErrorOption;
import beldetia.util.StringUtil;

public class SearchBehaviourDataContainer {
    private final boolean haltOnError;
    private final boolean everyTargetHit;
    private final boolean noScreenReturnAll;


    public SearchBehaviourDataContainer(JChemSearchOptions searchOptions, TargetCollectionMetaData targetCollectionMetaData,
                                        boolean markushTable, boolean emptyQuery) {
        this.haltOnError = calcHaltOnError(searchOptions, markushTable);
        this.noScreenReturnAll = calcNoScreenReturnAll(searchOptions, targetCollectionMetaData, emptyQuery);
        // depends on noScreenReturnAll
        this.everyTargetHit = calcEveryTargetHit(searchOptions);
    }

    private Boolean calcHaltOnError(JChemSearchOptions searchOptions, boolean markushTable) {
        // Because && binds tighter than ||, YES always halts, DEFAULT halts only for non-Markush
        // tables, and any other value never halts.
        return searchOptions.getHaltOnError() == HaltOnErrorOption.YES
               || searchOptions.getHaltOnError() == HaltOnErrorOption.DEFAULT
                  && !markushTable;
    }

    private boolean calcEveryTargetHit(JChemSearchOptions searchOptions) {
        // Returned targets count as hits only when no chemical terms filter text is set.
        return isNoScreenReturnAll()
               && StringUtil.isBlank(searchOptions.getChemTermsFilterOption().getChemTermsFilter()); //returned results should be considered as matches;
    }

    private boolean calcNoScreenReturnAll(JChemSearchOptions searchOptions, TargetCollectionMetaData targetCollectionMetaData, boolean emptyQuery) {
        int searchType = searchOptions.getSearchType();
        // Superstructure search against anything other than a query-structure collection never
        // returns all.
        if (searchType == SearchConstants.SUPERSTRUCTURE && targetCollectionMetaData.getCollectionType() != StructureCollectionType.QUERY_STRUCTURES) {
            return false;
        } else {
            // Otherwise the query must be empty and the search type must not be full, duplicate or
            // similarity; for example, an empty substructure query gives true.
            return emptyQuery
                    && searchType != SearchConstants.FULL
                    && searchType != SearchConstants.DUPLICATE
                   && searchType != SearchConstants.SIMILARITY;
        }
    }


    /**
     * Whether the workers should stop processing on the first error.
     */
    boolean isHaltOnError() {
        return haltOnError;
    }

    boolean isEveryTargetHit() {
        return everyTargetHit;
    }

    boolean isNoScreenReturnAll() {
        return noScreenReturnAll;
    }
}
