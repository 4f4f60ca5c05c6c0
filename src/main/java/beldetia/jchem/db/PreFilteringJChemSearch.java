/*
 * Runs the filter query before the structure search and stores its hits in FilteringResults, so
 * postFilter has nothing left to remove and the caller's progressive handler is passed through
 * unwrapped. Outside cartridge mode the query yields integer ids collected into an IntVector. In
 * cartridge mode it yields row ids as byte arrays. Each form is stored twice: once in the order
 * the query returned it and once as a sorted version.
 */
package beldetia.jchem.db;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.GeneralProgressiveResultHandler;
import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.base.search.filter.FilteringDBParams;
import beldetia.jchem.base.storage.impl.filtering.RowIdAcceptor;
import beldetia.jchem.db.sql.QueryResultCollector;
import beldetia.sss.search.JChemSearchOptions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PreFilteringJChemSearch extends FilteringJChemSearch {
    private static final Logger LOGGER = Logger.getLogger(PreFilteringJChemSearch.class.getName());

    public PreFilteringJChemSearch(JChemSearchCore searcherCore) {
        super(searcherCore);
    }

    @Override
    protected void fillFilter(FilteringResults filteringResults, JChemSearchOptions searchOptions, FilteringDBParams filteringDBParams, AtomicBoolean isStopRequested) throws SQLException {
        // The stored time covers the query and the sorting of its result.
        long filterStart = System.currentTimeMillis();
        // cartridgeMode selects byte-array row ids instead of integer ids.
        if(!filteringDBParams.cartridgeMode) {
            filteringResults.setFilterVector(new IntVector());
            QueryResultCollector.collectSQLQueryIntResults(filteringResults.getFilterVector(), searchOptions.getFilterQuery(), isStopRequested, filteringDBParams);
            // Both the query-order vector and a sorted version are kept, and sort() is called on
            // the clone, not on the vector the query filled.
            filteringResults.setSortedFilterVector(filteringResults.getFilterVector().clone());
            filteringResults.getSortedFilterVector().sort();
            
            if(LOGGER.isLoggable(Level.FINER)){
                LOGGER.finer("filtering res: " + filteringResults.getFilterVector() + " for sql: " + searchOptions.getFilterQuery());
            }
        } else {
            List<byte[]> resultCollector = new ArrayList<byte[]>();
            QueryResultCollector.collectSQLQueryByteArrayResults(resultCollector, searchOptions.getFilterQuery(), isStopRequested, filteringDBParams);
            // The array is sized to the collected count, so toArray fills it in place with the
            // same byte arrays the list holds.
            filteringResults.setFilterVectorRowId(new byte[resultCollector.size()][]);
            resultCollector.toArray(filteringResults.getFilterVectorRowId());
            // An array clone is shallow, so sorting it reorders references only and leaves the
            // query-order array as it was.
            filteringResults.setSortedFilterVectorRowId(filteringResults.getFilterVectorRowId().clone());
            Arrays.sort(filteringResults.getSortedFilterVectorRowId(), RowIdAcceptor.ROWID_COMPARATOR);
        }
        filteringResults.setFilterQueryTime(System.currentTimeMillis() - filterStart);
        // A query that finishes within the same millisecond measures 0, which is raised to 1, so
        // the stored time is always at least 1.
        if(filteringResults.getFilterQueryTime() == 0){
            filteringResults.setFilterQueryTime(filteringResults.getFilterQueryTime() + 1);
        }
        // Set only after the vectors and the time are stored.
        filteringResults.setFilterInitialized(true);
    }

    @Override
    protected List<ResultContext> postFilter(List<ResultContext> resultContexts, FilteringResults filteringResults, FilteringDBParams filteringDBParams, AtomicBoolean isStopRequested, JChemSearchOptions searchOptions, int runMode) throws SQLException {
        // The search was already limited by the filter from fillFilter, so the list is only logged
        // and returned unchanged.
        if(LOGGER.isLoggable(Level.FINER)){
            LOGGER.finer("prefiltering result:" + resultContexts + " searchOptions:" + searchOptions);
        }
        return resultContexts;
    }

    @Override
    protected void setProgressiveResultHandler(GeneralProgressiveResultHandler progressiveResultHandler, int runMode) {
        searcherCore.setProgressiveResultHandler(progressiveResultHandler);
    }

    /**
     * The handler is never wrapped here, so there are no parameters to pass on.
     */
    @Override
    protected void setProgressiveResultHandlerParameters(String filterQuery, AtomicBoolean isStopRequested, FilteringDBParams filteringDBParams) {
        //Do nothing
    }
}
