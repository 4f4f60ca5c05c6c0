package beldetia.jchem.db;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.GeneralProgressiveResultHandler;
import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.base.search.filter.FilteringDBParams;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.db.distributed.DistributedSearchParameters;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Base class for searching with filtering capability.
 */
public abstract class FilteringJChemSearch {

    protected final JChemSearchCore searcherCore;

    private static final Logger LOGGER = Logger.getLogger(FilteringJChemSearch.class.getName());

    /**
     * Bundles the core result with the filter output, the searcher core and the search that
     * produced them.
     */
    public static class FilteringJChemSearchResult {
        private final SearchCoreReturnedValue searchCoreResult;
        private final FilteringResults filteringResults;
        private final JChemSearchCore searcherCore;

        private final FilteringJChemSearch filteringJChemSearch;

        public FilteringJChemSearchResult(SearchCoreReturnedValue result, FilteringResults filteringResults, JChemSearchCore searcherCore, FilteringJChemSearch filteringJChemSearch) {
            this.searchCoreResult = result;
            this.filteringResults = filteringResults;
            this.searcherCore = searcherCore;
            this.filteringJChemSearch = filteringJChemSearch;
        }

        public SearchCoreReturnedValue getSearchCoreResult() {
            return searchCoreResult;
        }

        public FilteringResults getFilteringResults() {
            return filteringResults;
        }

        public JChemSearchCore getSearcherCore() {
            return searcherCore;
        }

        public FilteringJChemSearch getFilteringJChemSearch() {
            return filteringJChemSearch;
        }
    }

    public FilteringJChemSearch(JChemSearchCore searcherCore) {
        this.searcherCore = searcherCore;
    }

    //Fill the output filter structures with proper content based on the filter query.
    //The filter query may be empty or null, which means that no filter query is set.
    protected abstract void fillFilter(FilteringResults filteringResults,
            JChemSearchOptions searchOptions, FilteringDBParams filteringDBParams,
            AtomicBoolean isStopRequested) throws SQLException;

    //Initializes filter based on the filter query.
    //The filter query may be null or empty, which means that no filter query is set.
    private void initFilter(FilteringResults filteringResults, JChemSearchOptions searchOptions,
            FilteringDBParams filteringDBParams, AtomicBoolean isStopRequested, int runMode) throws SQLException {
        // Initialization runs at most once per FilteringResults; a second call returns without
        // filling again.
        if (filteringResults.isFilterInitialized()) {
            return;
        }

        String filterQuery = searchOptions.getFilterQuery();

        // With no filter query the filter is only marked initialized, so no filter vector is set
        // and the id list alone limits the search.
        if (filterQuery == null || filterQuery.length() == 0) {
            filteringResults.setFilterInitialized(true);
        } else {
            if (runMode == JChemSearch.RUN_MODE_ASYNCH_PROGRESSIVE) {
                // run mode 2: ordering by the filter query is not used
                filteringResults.setOrderByFilterQuery(false);
            } else {
                // Ordering by the filter query is kept only when the SQL itself contains an ORDER
                // BY.
                filteringResults.setOrderByFilterQuery(DBUtil.isSqlContainsOrderBy(filterQuery));
            }
            // fillFilter is expected to mark the filter initialized and set the sorted filter
            // vector when it restricts the ids.
            fillFilter(filteringResults, searchOptions, filteringDBParams, isStopRequested);
        }
    }

    //Extend the result of the core search with proper content based on the filter query.
    //The filter query may be empty or null, which means that no filter query is set.
    protected abstract List<ResultContext> postFilter(List<ResultContext> searchCoreResult,
            FilteringResults filteringResults, FilteringDBParams filteringDBParams,
            AtomicBoolean isStopRequested, JChemSearchOptions searchOptions,
            int runMode) throws SQLException;

    /**
     * The method initializes the filter if it is necessary, calls searchCore()
     * of the JChemSearchCore class and calls the postFilter() method.
     *
     * @param filteringDBParams The parameters of searching with filtering
     * @param isStopRequested If true, then the search may stop before
     *                        its completion.
     * @param runMode The run mode of searching.
     * @param sortedFilterIDList A sorted filtering array of molecule.id values.
     *                           If it is set during invoking this method,
     *                           then this array will be used during search:
     *                           only molecule.id values which are in this
     *                           sortedFilterIDList will be searched in the
     *                           molecule table under searchOptions.getFilterQuery()
     *                           condition.
     *                           The array must be sorted and must not contain the
     *                           same value more than once.
     *                           If it is null, then it is neglected during the
     *                           search.
     * @param sortedFilterIDNotList A sorted array of molecule.id values. If it is
     *                           set during invoking this method, then this array
     *                           can be used during search: molecule.id
     *                           values that belong to this list are not
     *                           searched in the molecule table under
     *                           searchOptions.getFilterQuery() condition.
     *                           The array must be sorted and must not contain the
     *                           same value more than once.
     *                           If it is null, then it is neglected during the
     *                           search.
     * @param searchParameters Search parameters for search
     * @return an instance of FilteringJChemSearchResult that contains
     *         the results and the filtering results.
     */
    public FilteringJChemSearchResult filteredSearch(FilteringDBParams filteringDBParams,
        AtomicBoolean isStopRequested, int runMode, IntVector sortedFilterIDList, IntVector sortedFilterIDNotList,
        DistributedSearchParameters searchParameters) throws SQLException,
        PersistenceException, DatabaseSearchException, IOException,
        InterruptedException, ClassNotFoundException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(getClass().getSimpleName() + ".filteredSearch() started.");
        }

        JChemSearchOptions searchOptions = searchParameters.getJChemSearchOptions();

        FilteringResults filteringResults = new FilteringResults();

        // A copy is made only when it is requested, a handler exists and the handler reports
        // itself copyable; otherwise the caller's connection is used as is and nothing is closed
        // afterwards.
        boolean isConnectionCopied = filteringDBParams.isConnectionCopyNeeded &&
            filteringDBParams.connectionHandler != null && filteringDBParams.connectionHandler.isCopyable();

        // Kept before the params are replaced so the finally block can hand the caller's handler
        // back to the core searcher.
        ConnectionHandler oldConnectionHandler = filteringDBParams.connectionHandler;
        if (isConnectionCopied) {
            filteringDBParams = getFilteringParamsWithConnectionCopy(filteringDBParams);

            long startTime = 0;
            if (LOGGER.isLoggable(Level.FINEST)) {
                startTime = System.currentTimeMillis();
            }
            filteringDBParams.connectionHandler.connectToDatabase();
            if (LOGGER.isLoggable(Level.FINEST)) {
                long endTime = System.currentTimeMillis();
                LOGGER.finest("Connection copy ended in " + (endTime - startTime) + " ms");
            }

            // The core searcher must run on the same copied connection as the filter, so it is
            // switched here and restored in the finally block.
            searcherCore.setConnectionHandler(filteringDBParams.connectionHandler);
        }

        try {
            //The filtering part depends on the filter structure
            initFilter(filteringResults, searchOptions, filteringDBParams, isStopRequested, runMode);

            boolean filterIdListIsUsed = sortedFilterIDList != null;  //If it is set and used during search
            boolean filterVectorIsUsed = filteringResults.getSortedFilterVector() != null; //If it is used during the search

            IntVector unifiedFilterIdList = null;

            // The unified list is null when neither source is set, meaning no id restriction; it
            // is a clone or a new vector so later changes never touch the inputs.
            if (filterIdListIsUsed &&  !filterVectorIsUsed ) { //sortedFilterIDList is the only set
                unifiedFilterIdList = sortedFilterIDList.clone();
            } else if (!filterIdListIsUsed &&  filterVectorIsUsed ) { //sortedFilterVector is the only set
                unifiedFilterIdList = filteringResults.getSortedFilterVector().clone();
            } else if (filterIdListIsUsed &&  filterVectorIsUsed) { //intersection of both: may be empty
                // Both inputs must be sorted and free of duplicates for the sorted intersection to
                // be right, e.g. {2,5,9} and {5,7,9} give {5,9}.
                int[] intersection = ArrayTools.getSortedIntersection(sortedFilterIDList.toArray(),
                        filteringResults.getSortedFilterVector().toArray());

                unifiedFilterIdList = new IntVector(intersection);
            }

            //If the unifiedFilterIdList IS CREATED and IS EMPTY, then other method must return with empty result
            boolean resultIsEmptyDueToFilters = (unifiedFilterIdList != null && unifiedFilterIdList.isEmpty());

            searchParameters.setFilterIdList(unifiedFilterIdList);
            searchParameters.setFilterIdNotList(sortedFilterIDNotList);
            searchParameters.setFilterRowIdList(filteringResults.getSortedFilterVectorRowId());

            setProgressiveResultHandlerParameters(searchOptions.getFilterQuery(),
                    isStopRequested, filteringDBParams);

            // Firstly, the core search has to be done
            SearchCoreReturnedValue result;
            // Skipping the core search still informs the searcher core so it can record an empty
            // search.
            if (resultIsEmptyDueToFilters) {
                List<ResultContext> emptyList = Collections.emptyList();
                result = new SearchCoreReturnedValue(emptyList, null);
                searcherCore.searchIsEmpty();
            } else {
                result = searchCore(searchParameters, isStopRequested);
            }

            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("searchCore result: " + result);
            }

            //Secondly, we need to filter the search result
            //The filter can be used to remove members of the result or:
            //to create a special output (get some property values belonging
            //to the result structures)
            result = new SearchCoreReturnedValue(postFilter(result.getResults(),
                    filteringResults, filteringDBParams, isStopRequested,
                    searchOptions, runMode), result.getException());

            return new FilteringJChemSearchResult(result, filteringResults, searcherCore, this);
        } finally {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine(getClass().getSimpleName() + ".filteredSearch() finished.");
            }

            // Closes only the copy opened above, never the caller's connection, then points the
            // core searcher back to the original handler.
            if (isConnectionCopied) {
                filteringDBParams.connectionHandler.close();
                searcherCore.setConnectionHandler(oldConnectionHandler);
            }
        }
    }

    /**
     * Builds new params around a new handler built from the current one; all other fields are
     * taken over unchanged.
     */
    private FilteringDBParams getFilteringParamsWithConnectionCopy(FilteringDBParams filteringDBParams) {
        filteringDBParams = new FilteringDBParams(
                filteringDBParams.cartridgeMode,
                new ConnectionHandler(filteringDBParams.connectionHandler),
                filteringDBParams.structureTableName,
                filteringDBParams.rdbmsType,
                filteringDBParams.isConnectionCopyNeeded);
        return filteringDBParams;
    }

    protected abstract void setProgressiveResultHandlerParameters(
        String filterQuery, AtomicBoolean isStopRequested,
        FilteringDBParams filteringDBParams);

    /**
     * Gives the result of the core search, the result of the filtering is
     * not created.
     */
    private SearchCoreReturnedValue searchCore(
        DistributedSearchParameters searchParameters,
        AtomicBoolean isStopRequested
        ) throws PersistenceException, SQLException, DatabaseSearchException, IOException, InterruptedException {

        // A stop requested before the core search yields an empty result with no exception instead
        // of searching.
        if (!isStopRequested.get()) {
            return searcherCore.searchCore(searchParameters);
        }

        return new SearchCoreReturnedValue(Collections.<ResultContext>emptyList(), null);
    }

    protected abstract void setProgressiveResultHandler(GeneralProgressiveResultHandler progressiveResultHandler, int resultLimit);
}
