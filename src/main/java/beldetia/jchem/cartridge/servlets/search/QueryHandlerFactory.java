/*
 * Hands a search request to LocalQueryHandlerFactory, and first records the arrival time and
 * request details in the search profile when profiling is on for the request. The profile gets the
 * table, operator, query and parameters. The local factory subclass reads the request through
 * getSearchInfo. main splits a fixed sample string on CR and LF and prints each token with its
 * index.
 */
package beldetia.jchem.cartridge.servlets.search;

import beldetia.jchem.cartridge.rmi.impl.JCartProfilerImpl;
import beldetia.jchem.cartridge.sharedorajcsrv.profiling.ComputeSearchProfile;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.PredicateInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo;
import beldetia.sss.SearchConstants;

import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryHandlerFactory implements SearchConstants {
    private static Logger logger = Logger.getLogger(QueryHandlerFactory.class.getName());

    private SearchInfo searchInfo;
    private PredicateInfo predicateInfo;

    public QueryHandlerFactory(SearchInfo searchInfo) {
        this.searchInfo = searchInfo;
        if (logger.isLoggable(Level.FINER)) logger.finer("searchInfo=" + searchInfo);
    }

    public QueryHandler create() throws Exception {
        if (JCartProfilerImpl.isProfiling(getSearchInfo())) {
            ComputeSearchProfile sp = JCartProfilerImpl.getSearchProfileLocal(getSearchInfo().getProfileId()).computeSearchProfile;
            // Records the arrival time in milliseconds before any handler work starts.
            sp.receivedFromOracle = System.currentTimeMillis();
        }
        if (JCartProfilerImpl.isProfiling(getSearchInfo())) {
            ComputeSearchProfile sp = JCartProfilerImpl.getSearchProfileLocal(getSearchInfo().getProfileId()).computeSearchProfile;
            sp.tableName = getSearchInfo().getTableQName();
            sp.opType = getSearchInfo().getJccOperator();
            sp.queryStructure = getSearchInfo().getQuery();
            // For the "generic" operator the raw option string is recorded as parameters;
            // otherwise the predicate text is recorded only when one is set.
            if (sp.opType.equals("generic")) {
                sp.queryParams = getSearchInfo().getOptions();
            } else if (predicateInfo != null) {
                sp.queryParams = predicateInfo.toString();
            }
        }
        // The actual handler is built by a new local factory over the same search info.
        return (new LocalQueryHandlerFactory(getSearchInfo())).create();
    }

    public static void main(String[] args) {
        String s = "aa\r\nbb\r\n";
        int idx = 0;
        // StringTokenizer treats CR and LF as separate delimiters and skips empty tokens, so this
        // prints "0: aa" and "1: bb".
        StringTokenizer t = new StringTokenizer(s, "\r\n");
        while (t.hasMoreTokens()) {
            System.err.println((idx++) + ": " + t.nextToken());
        }
    }

    protected SearchInfo getSearchInfo() {
        return searchInfo;
    }
}
