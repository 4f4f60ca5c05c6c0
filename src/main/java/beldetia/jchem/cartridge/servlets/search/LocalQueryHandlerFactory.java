/*
 * Builds the query handler that runs a structure search on this server. create() first turns the
 * request's option string into JChemSearchOptions: the search type, the descriptor screen config,
 * similarity thresholds or match-count and non-hit settings, and the Markush screening switches.
 * It then checks the license and builds a JChemSearch over the structure table or over a separate
 * index table, across distributed nodes when that is enabled. It sets the thread count and, for
 * early results, progressive mode with a chunk size. The query text is then split into queries and
 * wrapped in a single or multi query handler. The cxOptions field is filled in createSearchOptions
 * and read by later steps, so that method must run before them.
 */
package beldetia.jchem.cartridge.servlets.search;

import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.adapters.JChemSearchOptionsAdapter;
import beldetia.jchem.cartridge.rmi.impl.scanresult.TableScanBaseImpl;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.AdminProperties;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.IllegalOptionException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.StructureFormatException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableScanInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.DissimilaritySearchInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo;
import beldetia.jchem.cartridge.util.CardinalPredicat;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.distributed.DistributedNodeCache;
import beldetia.jchem.db.distributed.DistributedNodes;
import beldetia.license.LicenseHandler;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.options.MarkushScreeningType;
import beldetia.util.ConnectionHandler;
import beldetia.util.CxOptions;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalQueryHandlerFactory extends QueryHandlerFactory {
    private static Logger logger = Logger.getLogger(LocalQueryHandlerFactory.class.getName());

    /**
     * Parsed from the request's option string in createSearchOptions and read by setScreenConfig,
     * setMarkushScreening and getResultChunkSize, so it is null until createSearchOptions has run;
     * setScreenConfig removes the screenConfig key from it.
     */
    private CxOptions cxOptions;

    public LocalQueryHandlerFactory(SearchInfo searchInfo) {
        super(searchInfo);
    }

    @Override
    public QueryHandler create() throws Exception {
        // Options are built before the license check, so a malformed option is reported as
        // IllegalOptionException before any license error.
        JChemSearchOptions searchOptions = createSearchOptions();
        checkLicense(getSearchInfo());
        JChemSearch jcSearch = null;

        // For a JChem table the searcher is built without a table and pointed at the table itself;
        // otherwise it gets the table and indexed column, and its structure table is the index
        // table.
        if (getSearchInfo().isJchemTable()) {
            if (AdminProperties.isDistributedEnabled()) {
                // The node set is looked up in a shared cache by the distributed table info,
                // session and property table, so requests for the same table can share one node
                // set.
                DistributedNodes distributedNodes =
                        DistributedNodeCache.INSTANCE.getDistributedNodes(getSearchInfo().getDistributedTableInfo(),
                                getSearchInfo().getSessionInfo(),
                                getSearchInfo().getJcpropTableName());
                jcSearch = new JChemSearch(distributedNodes);
                jcSearch.setStructureTable(getSearchInfo().getTableQName());
            } else {
                jcSearch = new JChemSearch();
                jcSearch.setStructureTable(getSearchInfo().getTableQName());
            }
        } else {
            if (AdminProperties.isDistributedEnabled()) {
                DistributedNodes distributedNodes =
                        DistributedNodeCache.INSTANCE.getDistributedNodes(getSearchInfo().getDistributedTableInfo(),
                                getSearchInfo().getSessionInfo(),
                                getSearchInfo().getJcpropTableName());
                jcSearch = new JChemSearch(distributedNodes,
                        getSearchInfo().getTableQName(),
                        getSearchInfo().getIndexedColumn());
            } else {
                jcSearch = new JChemSearch(getSearchInfo().getTableQName(),
                        getSearchInfo().getIndexedColumn());
            }
            jcSearch.setStructureTable(getSearchInfo().getIndexTableQName());
        }

        // The per-call thread limit from JccConfig is passed with the search info to
        // TableScanBaseImpl, which computes the actual count.
        int threadCount = TableScanBaseImpl.getThreadCount(getSearchInfo(), JccConfig.getInstance().getJcSearchThreadsPerCall());
        jcSearch.setNumberOfProcessingThreads(threadCount);
        if (logger.isLoggable(Level.FINE)) logger.fine("Searcher thread count set: " + threadCount);

        // This may switch the searcher to unordered asynchronous progressive mode; it reads the
        // search type from searchOptions, not from the searcher, and Integer.MAX_VALUE means
        // results are not split into chunks.
        int resultChunkSize = getResultChunkSize(searchOptions, jcSearch);
        jcSearch.setSearchOptions(searchOptions);
        return setQueries(getSearchInfo(), resultChunkSize, jcSearch);
    }

    /**
     * Picks one of three constructions: a DissimilaritySearchInfo forces SIMILARITY, a non-generic
     * operator gets its type from getSearchType, and a generic JC_COMPARE request lets the option
     * string itself set the type. Any IllegalArgumentException from these steps or the helpers is
     * rethrown as IllegalOptionException.
     */
    public JChemSearchOptions createSearchOptions() throws Exception {
        JChemSearchOptions searchOptions;
        try {
            // A separate parsed copy of the options, used by the helper steps below for
            // cartridge-side keys.
            cxOptions = new CxOptions(getSearchInfo().getOptions());

            final boolean jcSimilarity = getSearchInfo() instanceof DissimilaritySearchInfo;

            if (jcSimilarity) {
                searchOptions = new JChemSearchOptionsAdapter(SearchConstants.SIMILARITY);
                searchOptions.setOptions(getSearchInfo().getOptions());
            } else if (!isGenericSearch(getSearchInfo())) {
                searchOptions = new JChemSearchOptionsAdapter(getSearchType(getSearchInfo()));
                searchOptions.setOptions(getSearchInfo().getOptions());
            } else {
                searchOptions = new JChemSearchOptionsAdapter(getSearchInfo().getOptions());
            }
            // Must come after the adapter is built, because it writes the descriptor config into
            // it.
            setScreenConfig(getSearchInfo(), searchOptions);

            if (jcSimilarity) {
                setSimilarityProperties((DissimilaritySearchInfo)getSearchInfo(), searchOptions);
            } else {
                // For non-similarity operators the integer-valued predicate decides the result
                // shape: JC_MATCHCOUNT gets match-count options, and every other operator only
                // gets whether non-hits are returned.
                IntegerValuedPredicate ivPredicate = new IntegerValuedPredicate(getSearchInfo().getPredicateInfo());
                if (getSearchInfo().getJccOperator().equals("JC_MATCHCOUNT")) {
                    searchOptions.setMatchCountOptions(ivPredicate.getMatchCountOptions());
                } else {
                    searchOptions.setReturnsNonHits(ivPredicate.getReturnNonHits());
                }
            }
            // Runs after the type is fixed, because it checks that type.
            checkRequireCommit(cxOptions, searchOptions);
            setMarkushScreening(searchOptions);

            debug(searchOptions);
        } catch (IllegalArgumentException iae) {
            throw new IllegalOptionException("Invalid search option: " + iae.getMessage());
        }

        return searchOptions;
    }

    private void setMarkushScreening(JChemSearchOptions searchOptions) throws IOException {
        // read on/off switch from options
        boolean configuredDefault = JccConfig.getInstance().getBoolean("markush.screening.enabled", true);
        // The per-request option overrides the JccConfig value, which itself defaults to true when
        // not configured.
        boolean on = cxOptions.getBoolValue("markushScreening", configuredDefault);
        searchOptions.setMarkushScreeningEnabled(on);

        // read FP screening on/off switch from options
        configuredDefault = JccConfig.getInstance().getBoolean("markush.fp.screening.enabled", true);
        on = cxOptions.getBoolValue("markushFPScreening", configuredDefault);
        // Fingerprint screening has its own switch, read the same way and independent of the
        // general one.
        searchOptions.setMarkushScreeningType(MarkushScreeningType.FINGERPRINT, on);
    }

    /**
     * Joins the option list as bracketed entries, for example "[a][b]", and only builds the string
     * when FINE logging is on.
     */
    private void debug(JChemSearchOptions jcso) {
        if (logger.isLoggable(Level.FINE)) {
            StringBuffer sb = new StringBuffer();
            List<String> l = jcso.toList();
            for (Object o : l) {
                sb.append("[").append(o).append("]");
            }
            logger.fine(sb.toString());
        }
    }

    /**
     * Maps the operator prefix to a search type, for example JC_MATCHCOUNT to SUBSTRUCTURE and
     * JC_EQUALS to DUPLICATE. A JC_COMPARE operator keeps SUBSTRUCTURE. Any other operator throws
     * UnsupportedOperationException unless the info is a DissimilaritySearchInfo.
     */
    private int getSearchType(SearchInfo searchInfo) {
        int searchType = SearchConstants.SUBSTRUCTURE;

        String jccOperator = searchInfo.getJccOperator();
        if (jccOperator.startsWith("JC_CONTAINS") ||
                jccOperator.startsWith("JC_MATCHCOUNT")) {
            searchType = SearchConstants.SUBSTRUCTURE;
        } else if (jccOperator.startsWith("JC_EQUALS")) {
            searchType = SearchConstants.DUPLICATE;
        } else if (isGenericSearch(searchInfo)) {
            // generic search keeps the default type
        } else if (searchInfo instanceof DissimilaritySearchInfo) {
            searchType = SearchConstants.SIMILARITY;
        } else {
            throw new UnsupportedOperationException("Operation '" + jccOperator + "' is not supported.");
        }
        return searchType;
    }


    private boolean isGenericSearch(SearchInfo searchInfo) {
        return searchInfo.getJccOperator().startsWith("JC_COMPARE");
    }


    /**
     * Sets the descriptor screen config. Reading the screen config
     * requires a database connection.
     */
    private void setScreenConfig(TableScanInfo searchInfo, JChemSearchOptions searchOptions)
            throws Exception {
        // check for descriptor config
        String descriptorName = cxOptions.getStringValue("descriptorName");
        String screenConfigOpt = cxOptions.getStringValue("screenConfig");
        // Nothing happens without a screenConfig option; with one, a descriptorName is required.
        if (screenConfigOpt != null) {
            if (descriptorName == null) {
                throw new IllegalArgumentException("No screen config name accepted without a descriptor name");
            }
            cxOptions.removeOption("screenConfig");
            // The connection is opened only in this branch and closed in the finally block, even
            // when the lookup throws.
            ConnectionHandler conh =
                    JccConnectionManager.getInstance().createConnectionHandler(
                            searchInfo.getSessionInfo(),
                            searchInfo.getJcpropTableName(),
                            ModuleInfo.create(QueryHandlerFactory.class, "setScreenConf-" + searchInfo.getOptions())
                    );
            try {
                String screenConfig = null;
                // A value starting with "select " in any case is run as SQL, and its string result
                // is the config. Any other value is treated as a config name and looked up in the
                // descriptor metadata of the index table.
                if (screenConfigOpt.toLowerCase().startsWith("select ")) {
                    // select screen config from db
                    screenConfig = JCartBasicSqlFunctions.getStringResult(conh.getConnection(), screenConfigOpt);
                } else {
                    // screen config name, get stored definition
                    MDTableHandler mdTableHandler = new MDTableHandler(conh, searchInfo.getIndexTableQName(),
                            !searchInfo.isJchemTable());
                    screenConfig = mdTableHandler.getMDConfig(descriptorName, screenConfigOpt);
                    // A missing definition becomes an IllegalArgumentException, which
                    // createSearchOptions reports as an invalid option.
                    if (screenConfig == null) {
                        throw new IllegalArgumentException("Screen configuration definition '" + screenConfigOpt +
                            "' not found for '" + descriptorName + "'");
                    }
                }
                // setDescriptorConfig receives the config text whichever way it was found.
                searchOptions.setDescriptorConfig(screenConfig);
            } finally {
                JccConnectionManager.getInstance().close(conh);
            }
        }
    }


    /**
     * Any non-null requireCommit value is rejected unless the search type is DUPLICATE.
     */
    private void checkRequireCommit(CxOptions cxOptions, JChemSearchOptions searchOptions) {
        if (cxOptions.getStringValue("requireCommit") != null) {
            if (searchOptions.getSearchType() != SearchConstants.DUPLICATE) {
                throw new IllegalArgumentException("The option \"requireCommit\" currently only supported with DUPLICATE search");
            }
        }
    }


    private void checkLicense(SearchInfo searchInfo) {
        String errorMessage = "No valid license for JChem Cartridge";
        // Throws an unchecked exception, so create() stops before any searcher is built.
        if (!LicenseHandler.getInstance().isLicensed("JChem Cartridge")) {
            throw new RuntimeException(errorMessage);
        }
    }


    /**
     * Only early-results requests whose type is neither SIMILARITY nor PERFECT are chunked; they
     * also lose result ordering and switch to asynchronous progressive runs.
     */
    private int getResultChunkSize(JChemSearchOptions searchOptions, JChemSearch jcSearch) {
        int resultChunkSize = Integer.MAX_VALUE;
        if (getSearchInfo().isEarlyResults() &&
                searchOptions.getSearchType() != SearchConstants.SIMILARITY && searchOptions.getSearchType() != SearchConstants.PERFECT) {
            jcSearch.setOrder(JChemSearch.NO_ORDERING);
            jcSearch.setRunMode(JChemSearch.RUN_MODE_ASYNCH_PROGRESSIVE);
            resultChunkSize = 100;
            resultChunkSize = getCustomResultChunkSize(cxOptions);
        }
        return resultChunkSize;
    }


    /**
     * The earlyResults value sets the chunk size: "250" gives 250, while a missing value, "0" or
     * "-5" gives 100. A non-numeric value such as "abc" throws IllegalArgumentException.
     */
    private int getCustomResultChunkSize(CxOptions jcOptions) {

        int resultChunkSize = 100;
        String resultChunkSizeStr = jcOptions.getStringValue("earlyResults");
        if (resultChunkSizeStr != null) {
            try {
                int tmp = Integer.parseInt(resultChunkSizeStr);
                if (tmp > 0) {
                    resultChunkSize = tmp;
                }
            } catch (NumberFormatException ne) {
                throw new IllegalArgumentException("Invalid block size for 'earlyResults': " +
                        resultChunkSizeStr);
            }
        }
        return resultChunkSize;
    }


    /**
     * CardinalPredicat gives NaN for a missing bound. With only a stop bound, a similarity stop of
     * 0.8 becomes threshold 0.2 and returns non-hits, while a dissimilarity stop of 0.3 stays 0.3
     * and returns hits. With only a start bound the non-hit choice is reversed. With both bounds,
     * an exception is thrown.
     */
    private void setSimilarityProperties(DissimilaritySearchInfo info,
                                         JChemSearchOptions searchOptions) throws Exception {
        CardinalPredicat cp = new CardinalPredicat(getSearchInfo().getPredicateInfo());
        double start = cp.start;
        double stop = cp.stop;
        boolean isDissimilarity = info.getJccOperator().startsWith("JC_DISSIMILARITY");
        // A NaN start means only the stop bound is set; its inclusiveness decides whether the
        // threshold itself is excluded.
        if (new Double(start).isNaN()) {
            searchOptions.setDissimilarityThreshold(
                    getDissimilarityThreshold(isDissimilarity, stop));
            searchOptions.setDissimilarityThresholdExcluded(
                    !cp.includeStop);
            searchOptions.setReturnsNonHits(!isDissimilarity);
        } else if (!new Double(stop).isNaN()) {
            throw new Exception(
                    "Equality (jc_tanimoto/jc_tversky(...) = x) and double conditions " +
                            "(jc_tanimoto/jc_tversky(...) < x AND jc_tanimoto/jc_tversky(...) > x) are " +
                            "currently not supported for (dis)similarity search");
        } else {
            searchOptions.setDissimilarityThreshold(
                    getDissimilarityThreshold(isDissimilarity, start));
            searchOptions.setDissimilarityThresholdExcluded(
                    !cp.includeStart);
            searchOptions.setReturnsNonHits(isDissimilarity);
        }
    }


    /**
     * Returns the threshold target value used by JChemSearch.
     * This value is the dissimilarity, so if isDissimilarity is
     * false threshold has to be converted (subtract from 1.0)
     * @param isDissimilarity whether the given bound is a dissimilarity value
     * @param stopStart the bound of the predicate
     * @return the dissimilarity threshold
     */
    private float getDissimilarityThreshold(boolean isDissimilarity, double stopStart) {
        // For example, similarity 0.7 gives 0.3f and dissimilarity 0.7 gives 0.7f.
        return (float) (isDissimilarity ? stopStart : (1.0 - stopStart));
    }


    private QueryHandler setQueries(SearchInfo searchInfo,
                                int resultChunkSize, JChemSearch jcSearch)
            throws Exception {
        QueryHandler queryHandler = null;
        JccConnectionManager cm = JccConnectionManager.getInstance();

        // The handler is created without an open connection; the query handlers receive it here.
        ConnectionHandler ch = cm.createConnectionHandlerWithoutConn(searchInfo.getSessionInfo(),
                searchInfo.getJcpropTableName());

        // index sub type 1: fingerprints
        boolean isFingerprints = searchInfo.getIndexSubType() == 1;
        try {
            // The query text may hold several structures. isFingerprints, the search options and
            // the table type are passed in to parse it.
            List<QueryWithSource> queriesWithSource = QueryWithSource.getQueriesWithSource(searchInfo.getQuery(),
                    isFingerprints, jcSearch.getSearchOptions(),
                    searchInfo.getTableType());
            // Exactly one query gets a SingleQueryHandler; zero or several queries go to
            // MultiQueryHandler.
            if (queriesWithSource.size() == 1) {
                queryHandler = new SingleQueryHandler(ch, jcSearch, queriesWithSource.get(0),
                        resultChunkSize, searchInfo.getProfileId());
            } else {
                queryHandler = new MultiQueryHandler(jcSearch, queriesWithSource,
                        resultChunkSize, ch, searchInfo.getProfileId());
            }
        } catch (MolFormatException mfe) {
            // The parse error is logged with its stack only at FINE, then rethrown as a
            // StructureFormatException with the parse error as its cause.
            if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, mfe.getMessage(), mfe);
            throw new StructureFormatException("Invalid query", mfe);
        }
        return queryHandler;
    }
}
