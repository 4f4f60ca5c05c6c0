/*
 * Applies the filter query after the structure search, and the run mode decides where the
 * filtering happens. In the asynchronous progressive mode, a wrapping handler is installed in the
 * core searcher and filters hits as they arrive, so postFilter returns its list unchanged. In
 * every other mode the caller's handler goes to the core unwrapped, and postFilter runs the filter
 * query over the finished result list. setProgressiveResultHandler has to run before
 * setProgressiveResultHandlerParameters, because the latter only configures the wrapper that the
 * former creates.
 */
package beldetia.jchem.db;

import beldetia.jchem.base.search.FilteringProgressiveResultHandler;
import beldetia.jchem.base.search.GeneralProgressiveResultHandler;
import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.base.search.filter.FilteringDBParams;
import beldetia.jchem.base.search.filter.PostFilterer;
import beldetia.sss.search.JChemSearchOptions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostFilteringJChemSearch extends FilteringJChemSearch {
    private static final Logger LOGGER = Logger.getLogger(PostFilteringJChemSearch.class.getName());

    /**
     * Set only in progressive mode by setProgressiveResultHandler and null otherwise, so
     * setProgressiveResultHandlerParameters has nothing to configure outside that mode.
     */
    private FilteringProgressiveResultHandler filteringProgressiveResultHandler;

    public PostFilteringJChemSearch(JChemSearchCore searcherCore) {
        super(searcherCore);
    }

    /**
     * No filter is prepared before the search, because filtering happens afterwards in postFilter
     * or in the wrapping handler.
     */
    @Override
    protected void fillFilter(FilteringResults filteringResults, JChemSearchOptions searchOptions, FilteringDBParams filteringDBParams, AtomicBoolean isStopRequested) throws SQLException {
        //Do nothing
    }

    @Override
    protected List<ResultContext> postFilter(List<ResultContext> resultContexts, FilteringResults filteringResults, FilteringDBParams filteringDBParams, AtomicBoolean isStopRequested, JChemSearchOptions searchOptions, int runMode) throws SQLException {
        // In progressive mode the wrapping handler has already filtered each hit as it was
        // delivered, so the list is returned as it came in.
        if(!isFilteringWithProgressResultHandler(runMode)) {
            List<ResultContext> filteredResultContexts = new ArrayList<ResultContext>();
            // doPostFilter writes the accepted contexts into the new list, and that list, not the
            // input, is returned.
            PostFilterer.doPostFilter(resultContexts, filteredResultContexts, searchOptions.getFilterQuery(), isStopRequested, filteringDBParams, filteringResults);
            if(LOGGER.isLoggable(Level.FINER)){
                LOGGER.finer("postfiltering result:" + filteredResultContexts + " searchOptions:" + searchOptions);
            }
            return filteredResultContexts;
        }
        return resultContexts;

    }

    @Override
    protected void setProgressiveResultHandler(GeneralProgressiveResultHandler progressiveResultHandler, int runMode) {
        if(isFilteringWithProgressResultHandler(runMode)) {
            // The caller's handler is wrapped so that each hit passes the filter query before it
            // reaches the caller.
            filteringProgressiveResultHandler = new FilteringProgressiveResultHandler(progressiveResultHandler);
            searcherCore.setProgressiveResultHandler(filteringProgressiveResultHandler);
        } else {
            // Clears any wrapper left from an earlier progressive run, so a later parameter call
            // does not configure a handler that is no longer installed.
            filteringProgressiveResultHandler = null;
            searcherCore.setProgressiveResultHandler(progressiveResultHandler);
        }
    }
    
    /**
     * @return true, if the search runMode is 2, where filtering is done by the progressive result handler
     */
    private boolean isFilteringWithProgressResultHandler(int runMode){
        return runMode == JChemSearch.RUN_MODE_ASYNCH_PROGRESSIVE;
    }

    @Override
    protected void setProgressiveResultHandlerParameters(String filterQueryString, AtomicBoolean isStopRequested, FilteringDBParams filteringDBParams) {
        // The null check covers every non-progressive run, where no wrapper exists.
        if(filteringProgressiveResultHandler != null) {
            filteringProgressiveResultHandler.setParameters(filterQueryString, isStopRequested, filteringDBParams);
        }
    }
}
