package beldetia.jchem.db;

import beldetia.common.util.IntVector;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.APIEvolutionSupport;
import beldetia.jchem.base.search.DuplicateFilteringProgressiveResultHandler;
import beldetia.jchem.base.search.GeneralProgressiveResultHandler;
import beldetia.jchem.base.search.MolSetSearch;
import beldetia.jchem.base.search.ProgressiveResultHandler;
import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.base.search.context.comparator.ContextIdComparator;
import beldetia.jchem.base.search.filter.FilteringDBParams;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.db.distributed.DistributedJChemSearch;
import beldetia.jchem.db.distributed.DistributedNodes;
import beldetia.jchem.db.distributed.DistributedSearchParameters;
import beldetia.jchem.db.filterquery.PostFilteringCallable;
import beldetia.jchem.db.filterquery.PreFilteringCallable;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.db.util.DefaultTimer;
import beldetia.jchem.db.util.Timer;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.RgDecompResults;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.EmptyArrays;
import beldetia.util.ErrorHandler;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;

import com.google.common.annotations.Beta;
import com.google.common.reflect.Reflection;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JChemSearch extends ErrorHandler implements SearchConstants, TableTypeConstants, Licensable {
    private static final long INVALID_SEARCH_TIME = -1L;
    private static final long serialVersionUID = -9120905947391432247L;

    /**
     * Constants for resultTableMode. No result is generated.
     */
    public static final int NO_RESULT_TABLE = 0;

    /**
     * Constants for resultTableMode. The result table is created where the
     * cd_id of the hit structures are listed.
     */
    public static final int CREATE_OR_REPLACE_RESULT_TABLE = 1;

    /**
     * Constants for resultTableMode. The hits are appended to the result table
     */
    public static final int APPEND_TO_RESULT_TABLE = 2;

    /**
     * Constants for order. Keep order similar to the filterIDList except for ids in the sortedFilterIDNotList.
     */
    public static final int NO_ORDERING = 0;

    /**
     * Constants for order. 1 Sort hits by id.
     */
    public static final int ORDERING_BY_ID = 1;

    /**
     * Constants for order. 2 Similarities must be sorted from their size;
     * the rest of them are sorted by id
     */
    public static final int ORDERING_BY_ID_OR_SIMILARITY = 2;

    /**
     * Constants for order. Sort hits by their order in the filterIDList.
     */
    public static final int ORDERING_BY_FILTER_ID_LIST = 3;

    /**
     * Constants for runMode.
     */
    public static final int RUN_MODE_SYNCH_COMPLETE = 0;

    /**
     * Constants for runMode.
     */
    public static final int RUN_MODE_ASYNCH_COMPLETE = 1;

    /**
     * Constants for runMode.
     */
    public static final int RUN_MODE_ASYNCH_PROGRESSIVE = 2;


    /**
     * Struct to describe the available dissimilarity metrics and counter parameters in a structure table
     */
    public static class DissimilarityMetrics {
        /**
         * Name of the structure table.
         */
        public String name = null;

        /**
         * Names of the dissimilarity metrics.
         */
        public String[] metricNames = null;

        /**
         * Number of parameters. Some metric can have one or two or more parameters.
         */
        public int[] numOfParam = null;

        /**
         * Name of the parameters. The order of the parameters is the same as its numbering in numOfParam array. numOfParam[0]
         * indicates the number of parameters for the first metric. Then parameters for the first metric contain indices from 0
         * to numOfParam[0]-1. Then the first parameter of the next metric is contained by paramName[numOfParam[0]].
         */
        public String[] paramNames = null;

        /**
         * Parameter ranges. The order of the parameters is the same as its numbering in numOfParam array.
         */
        public String[] paramRanges = null;


        /**
         * Default parameter values. The order of the parameters is the same as its numbering in numOfParam array.
         * */
        public String[] paramDefault = null;

        /**
         * Default dissimilarity thresholds for various dissimilarity metrics.
         */
        public float[] defaultDissimilarityMetricThresholds;

        /**
         * Help for the parameters. The order of the parameters is the same as its numbering in numOfParam array.
         */
        public String[] paramHelp = null;

        /**
         * The default dissimilarity metric's index which is used in similarity search by default.
         */
        public int defaultMetricIndex = 0;
    }

    private static final Logger infoLogger = Logger.getLogger(JChemSearch.class.getName() + ".stats");
    private static final Logger log = Logger.getLogger(JChemSearch.class.getName() + ".general");

    private final StringBuilder infoToErrBuf = new StringBuilder();
    private int rdbms;

    private String structureTable = null;

    /**
     * <code>indexedTable</code> is the name of the table with the filtering index if used.<BR>
     * <code>indexedColumn</code> is the name of the column in indexedTable with the filtering index if used.
     */
    private String indexedTable = null;
    private String indexedColumn = null;

    private String resultTable = "";
    private int resultTableMode = NO_RESULT_TABLE;

    private final FilteringJChemSearch preFilteringJChemSearch;
    private FilteringJChemSearch postFilteringJChemSearch;

    private JChemSearchCore searcherCore;
    private final JChemSearchCore delegatingJChemSearchCore;

    /**
     * Forwards every call to each non-null core in order and returns the last core's return value.
     * An InvocationTargetException is unwrapped, so callers see the core's own exception. A
     * failure in one core leaves the cores after it without that call.
     */
    private static class DelegatingInvocationHandler implements InvocationHandler {
        private final Collection<JChemSearchCore> cores = new ArrayList<JChemSearchCore>();

        public DelegatingInvocationHandler(JChemSearchCore core, JChemSearchCore... otherCores) {
            cores.add(core);
            cores.addAll(Arrays.asList(otherCores));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                Object ret = null;
                for (JChemSearchCore core: cores) {
                    if (core != null) {
                        ret = method.invoke(core, args);
                    }
                }
                return ret;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    private final String POSTFILTER_ENABLED_KEY = "postFilteringEnabled";

    private IntVector filterIDList;
    private IntVector sortedFilterIDList;
    private IntVector sortedFilterIDNotList;

    private int order = ORDERING_BY_ID_OR_SIMILARITY;

    private  volatile boolean running = false;

    /**
     * Default number of enumerated molecules at a time for markush search
     */
    static final int MARKUSH_PACKAGE_SIZE = 1;

    private Timer timer = createTimer();

    private long totalSearchTime = INVALID_SEARCH_TIME;


    /**
     * Connection handler is used for maintaining the connection, and setting /getting the proper connection if needed.
     */
    private ConnectionHandler connectionHandler;

    /**
     * Runs the search while holding the JChemSearch monitor. That monitor is released and notified
     * only at the end, which is what waitUntilSearchComplete waits on.
     */
    private class AsynchronExecutionThread extends Thread {
        public AsynchronExecutionThread() {
            super("Asynchron execution thread");
        }

        /**
         * Any Throwable is stored rather than thrown, since nothing joins this thread. Callers
         * find it through checkException or the result getters.
         */
        public void run() {
            synchronized (JChemSearch.this) {
                try {
                    searchLimitConcurrency();
                } catch (Throwable throwable) {
                    setException(throwable);
                    // this helps to avoid the hit return routines
                    // to be suspended, waiting for messages that never arrive
                    delegatingJChemSearchCore.setErrorAndStopProgressive(throwable);
                } finally {
                    running = false;
                    JChemSearch.this.notify();
                }
            }
        }
    }

    private volatile int threadPriority = Thread.MIN_PRIORITY;

    protected final JChemSearchOptions searchOptions = new JChemSearchOptions(SearchConstants.SUBSTRUCTURE);

    private int runMode = RUN_MODE_SYNCH_COMPLETE;

    private boolean infoToStdError;

    /**
     * The search results: cd.cd_ids of the structures found
     */
    private List<ResultContext> resultContexts;

    private Integer numberOfProcessingThreads;

    private AtomicBoolean isStopRequested = new AtomicBoolean(false);

    /**
     * Maximal accepted search time in minutes.
     *
     * @deprecated the search timeout is taken from the search options.
     */
    @Deprecated
    public static final int MAXIMAL_ACCEPTEDSEARCHTIME_MINUTES = 10;

    /**
     * Sets exception just in case if it was not set before. This is useful in multi-thread search, where the exception
     * initializing should be handled thread safe.
     *
     * @param throwable the throwable to set as exception if it was not set before
     */
    private void setException(Throwable throwable) {
        // Only the first error is kept. Later failures, for example from a cancelled losing
        // searcher, do not overwrite it.
        if (exception == null) {
            exception = throwable;
        }
    }

    public void checkException() throws Exception {
        setException(searcherCore.getException());

        super.checkException();
    }

    public ConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }

    /**
     * Set the connection handler and the dbms type
     * @param connectionHandler a connection handler instance
     */
    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
        delegatingJChemSearchCore.setConnectionHandler(connectionHandler);
        rdbms = DatabaseOptions.getDBMSType(connectionHandler);
    }

    /**
     * Progressive mode rejects similarity search (type 3), screening-only search (type 1), any
     * ordering other than NO_ORDERING, and the return of non-hits, since hits are handed out
     * before the full set is known.
     */
    private void checkRunMode() {
        int searchType = searchOptions.getSearchType();

        if (this.getRunMode() == JChemSearch.RUN_MODE_ASYNCH_PROGRESSIVE) {
            if (searchType == SearchConstants.SIMILARITY) {
                throw new IllegalArgumentException("Progressive return of hits is not supported with "
                        + "similarity search.");
            }
            if (searchType == 1) {
                throw new IllegalArgumentException("Progressive return of hits is not supported with "
                        + "screening-only structure search.");
            }
            if (order != JChemSearch.NO_ORDERING) {
                throw new IllegalArgumentException("Progressive return of hits is supported only with "
                        + "the NO_ORDERING ordering type. Current orderType=" + order);
            }
            if (searchOptions.isReturnsNonHits()) {
                throw new IllegalArgumentException("Progressive return of hits does not currently support "
                        + "returning non-hits");
            }
        }
    }

    private boolean isCartridgeMode() {
        return indexedTable != null;
    }


    /**
     * Get the connection for compatibility reason only.
     * @return the connection of the connection handler
     */
    public Connection getConnection() {
        return getConnectionHandler().getConnection();
    }

    /**
     * Gets the dissimilarity metric information about a structure table in database <code>conn</code>.
     *
     * @param ch       Connection Handler.
     * @param tableName table name which stores the molecules in the database
     * @return DissimilarityMetrics structure with information about similarity searching on table <code>tableName</code>
     * @throws SQLException if SQL error occurs
     */
    public static DissimilarityMetrics getDissimilarityMetrics(ConnectionHandler ch, String tableName)
            throws SQLException {
        try {
            return MolSetSearch.getDissimilarityMetrics(PersistenceObjectFactory
                    .createStructureCollection(ch, tableName)
                    .getStructureCollectionMetaData().getCollectionType());
        } catch (PersistenceException e) {
            return (DissimilarityMetrics)APIEvolutionSupport.throwSQLException(e);
        }
    }

    /**
     * Gets the dissimilarity metric information about a table in database.
     *
     * @param ch      Connection Handler.
     * @param tableName    Structure table.
     * @param indexedTable Indexed table.
     * @param indexedColumn Indexed column.
     * @return DissimilarityMetrics structure with information about similarity searching on table <code>tableName</code>
     * @throws SQLException if SQL error occurs
     */
    public static DissimilarityMetrics getDissimilarityMetrics(ConnectionHandler ch, String tableName,
                                                               String indexedTable, String indexedColumn)
            throws SQLException {
        try {
            return MolSetSearch.getDissimilarityMetrics(PersistenceObjectFactory
                    .createStructureCollection(ch, tableName, indexedTable, indexedColumn)
                    .getStructureCollectionMetaData().getCollectionType());
        } catch (PersistenceException e) {
            return (DissimilarityMetrics)APIEvolutionSupport.throwSQLException(e);
        }
    }

    public String getCacheError() {
        return searcherCore.getCacheError();
    }

    private static synchronized void writeToStdErr(StringBuilder sb) {
        System.err.println(sb);
    }


    /**
     *
     * Default constructor.
     */
    public JChemSearch() {
        JChemSearchCore preFilteringSearcherCore = new SimpleJChemSearch(infoLogger, timer);
        preFilteringJChemSearch = new PreFilteringJChemSearch(preFilteringSearcherCore);

        JChemSearchCore postFilteringSearcherCore = new SimpleJChemSearch(infoLogger, timer);
        postFilteringJChemSearch = new PostFilteringJChemSearch(postFilteringSearcherCore);

        searcherCore = preFilteringSearcherCore;

        // Setters and lifecycle calls go through this proxy so that the pre- and post-filtering
        // cores stay configured alike. Getters read searcherCore, the core that produced the last
        // result.
        delegatingJChemSearchCore = Reflection.newProxy(JChemSearchCore.class, new
                DelegatingInvocationHandler(preFilteringSearcherCore, postFilteringSearcherCore));
    }


    /**
     *
     * Constructor for an indexed table.
     *
     * @param indexedTable Indexed table.
     * @param indexedColumn Indexed column.
     */
    public JChemSearch(String indexedTable, String indexedColumn) {
        this.indexedTable = indexedTable;
        this.indexedColumn = indexedColumn;

        JChemSearchCore preFilteringSearcherCore = new SimpleJChemSearch(infoLogger, indexedTable, indexedColumn, timer);
        preFilteringJChemSearch = new PreFilteringJChemSearch(preFilteringSearcherCore);

        JChemSearchCore postFilteringSearcherCore = new SimpleJChemSearch(infoLogger, indexedTable, indexedColumn, timer);
        postFilteringJChemSearch = new PostFilteringJChemSearch(postFilteringSearcherCore);

        searcherCore = preFilteringSearcherCore;

        delegatingJChemSearchCore = Reflection.newProxy(JChemSearchCore.class, new
                DelegatingInvocationHandler(preFilteringSearcherCore, postFilteringSearcherCore));
    }


    /**
     *
     * Constructor for DistributedNodes.
     *
     * @param distributedNodes the distributed nodes
     * @param indexedTable Indexed table.
     * @param indexedColumn Indexed column.
     */
    public JChemSearch(DistributedNodes distributedNodes, String indexedTable, String indexedColumn) {
        this.indexedTable = indexedTable;
        this.indexedColumn = indexedColumn;

        // A distributed instance uses one core for both pre-filtering and the proxy.
        // postFilteringJChemSearch stays null.
        searcherCore = new DistributedJChemSearch(distributedNodes);
        preFilteringJChemSearch = new PreFilteringJChemSearch(searcherCore);
        delegatingJChemSearchCore = Reflection.newProxy(JChemSearchCore.class, new
                DelegatingInvocationHandler(searcherCore));
    }

    /**
     *
     * Constructor for DistributedNodes.
     *
     * @param distributedNodes the distributed node
     */
    public JChemSearch(DistributedNodes distributedNodes) {
        searcherCore = new DistributedJChemSearch(distributedNodes);
        preFilteringJChemSearch = new PreFilteringJChemSearch(searcherCore);
        delegatingJChemSearchCore = Reflection.newProxy(JChemSearchCore.class, new
                DelegatingInvocationHandler(searcherCore));
    }

    public String getQueryStructure() {
        return searcherCore.getQueryStructure();
    }

    public void setQueryStructure(String queryStructure) {
        delegatingJChemSearchCore.setQueryStructure(queryStructure);
    }

    public void setQueryStructure(Molecule queryMol) {
        delegatingJChemSearchCore.setQueryStructure(queryMol);
    }

    public void setQueryFingerprint(int[] queryFp) {
        delegatingJChemSearchCore.setQueryFingerprint(queryFp);
    }

    public String getStructureTable() {
        return structureTable;
    }

    public void setStructureTable(String structureTable) {
        try {
            this.structureTable = structureTable;
            delegatingJChemSearchCore.setStructureTable(structureTable);
        } catch (Exception e) {
            log.log(Level.SEVERE, "Failed to initialize structure table", e);
            throw new IllegalArgumentException("Failed to initialize structure table.", e);
        }
    }

    /**
     * The search will be restricted to the structures which have one of these ids.
     * Creates sortedFilterIDList
     * @param ids restriction ids
     */
    public void setFilterIDList(int[] ids) {
        // The original order of the ids is kept for ORDERING_BY_FILTER_ID_LIST. The sorted copy
        // goes to the filtering callables. A null argument removes the restriction.
        if (ids == null) {
            filterIDList = null;
            sortedFilterIDList = null;
        } else {
            filterIDList = new IntVector(ids);
            sortedFilterIDList = new IntVector(ids);
            sortedFilterIDList.sort();
        }
    }

    /**
     * The search will be restricted to the structures which do not have one of these ids.
     * Creates sortedFilterIDNotList
     * @param ids restriction ids not
     */
    public void setFilterIDNotList(int[] ids) {
        if (ids == null) {
            sortedFilterIDNotList = null;
        } else {
            sortedFilterIDNotList = new IntVector(ids);
            sortedFilterIDNotList.sort();
        }
    }

    public boolean isInfoToStdError() {
        return infoToStdError;
    }


    public void setInfoToStdError(boolean infoToStdError) {
        this.infoToStdError = infoToStdError;
        delegatingJChemSearchCore.setInfoToStdError(infoToStdError);
        delegatingJChemSearchCore.setInfoToErrBuf(infoToErrBuf);
    }

    /**
     * Get the runMode attribute of the JChemSearch.
     */
    public int getRunMode() {
        return runMode;
    }

    /**
     * Set the runMode attribute of the JChemSearch.
     *
     * @param runMode one of RUN_MODE_SYNCH_COMPLETE, RUN_MODE_ASYNCH_COMPLETE or RUN_MODE_ASYNCH_PROGRESSIVE
     */
    public void setRunMode(int runMode) {
        if (this.runMode != runMode) {
            this.runMode = runMode;
        }
    }

    /**
     * Set search options.
     *
     * @param options JChemSearch options.
     */
    public void setSearchOptions(JChemSearchOptions options) {
        // Copies the given options into the existing field; it does not keep a reference to the
        // caller's object.
        options.clonecopy(searchOptions);
    }

    public JChemSearchOptions getSearchOptions() {
        return searchOptions;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Set result table name.
     * @param resultTable the name of the result table
     */
    public void setResultTable(String resultTable) {
        this.resultTable = resultTable;
    }

    /**
     * Get result table mode.
     * @return result table mode
     */
    public int getResultTableMode() {
        return resultTableMode;
    }

    /**
     * Set result table mode.
     * @param resultTableMode NO_RESULT_TABLE, CREATE_OR_REPLACE_RESULT_TABLE, APPEND_TO_RESULT_TABLE
     */
    public void setResultTableMode(int resultTableMode) {
        this.resultTableMode = resultTableMode;
    }

    public String getResultTable() {
        return resultTable;
    }

    /**
     * Sets the number of processing threads.
     *
     * @param threads The number of threads. If 0, one thread is used for each available core.
     */
    public void setNumberOfProcessingThreads(int threads) {
        // The thread count is read when a search starts, so it is rejected while a search is
        // running.
        if (isRunning()) {
            throw new IllegalStateException("Thread count cannot be set while search is running.");
        }

        numberOfProcessingThreads = threads;
    }

    /**
     * Gets the number of processing threads.
     * @return The number of processing threads.
     */
    public int getNumberOfProcessingThreads() {
        return searcherCore.getNumberOfProcessingThreads();
    }

    /**
     * Sets thread priority which is used in the asynchrone mode
     * @param priority The priority of the thread.
     */
    public void setThreadPriority(int priority) {
        // Only Thread.MIN_PRIORITY to Thread.MAX_PRIORITY is accepted, because the value is passed
        // to Thread.setPriority for the asynchronous thread.
        if ((priority < Thread.MIN_PRIORITY) || (priority > Thread.MAX_PRIORITY)) {
            throw new IllegalArgumentException("Priority out of range : " + priority);
        }
        threadPriority = priority;
    }

    public int getResult(int index) {
        if (exception != null) {
            throw new IllegalStateException(exception);
        }

        if (resultContexts == null) {
            throw new ArrayIndexOutOfBoundsException("Result #" + index + " is not available.");
        }

        return resultContexts.get(index).getCdId();
    }

    /**
     * the created result context during search.
     * @return returned value , contains the final result and result context
     */
    public SearchCoreReturnedValue getResultContext(){
        List<ResultContext> returnedContext;

        if (resultContexts == null) {
            returnedContext = Collections.emptyList();
        } else {
            returnedContext = resultContexts;
        }

        return new SearchCoreReturnedValue(returnedContext, exception);
    }

    /**
     * Returns the ids of the found structures.
     *
     * @return The ids of the found structures. The return value is not null even if there are
     * no structures found.
     */
    public int[] getResults() {
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        if (resultContexts == null) {
            return EmptyArrays.INT;
        }

        int[] ret = new int[resultContexts.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = resultContexts.get(i).getCdId();
        }

        return ret;
    }

    /**
     * Returns the extra information byte array for the found structures.
     *
     * @return The extra information list. The return value is not null even if there are no search hits.
     */
    public List<byte[]> getExtraInformation() {
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        if (resultContexts == null) {
            return Collections.emptyList();
        }

        List<byte[]> ret = new ArrayList<byte[]>(resultContexts.size());
        for (int i = 0; i < resultContexts.size(); i++) {
            ret.add(resultContexts.get(i).getExtraInformation());
        }

        return ret;
    }

    /**
     * Deletes the current search results and frees their storage.
     */
    public void cleanResults() {
        resultContexts = null;
        delegatingJChemSearchCore.cleanResults();
    }

    /**
     * Returns the dissimilarity values for certain search results.
     * The returned value depends on the count of the result list.
     *
     * @param index The index to get.
     *
     * @return The dissimilarity value for the queried result.
     */
    public float getDissimilarity(int index) {
        if (exception != null) {
            throw new IllegalStateException(exception);
        } else {
            return resultContexts.get(index).getDissimiliraty();
        }
    }

    /**
     * Returns the dissimilarity values for all results.
     * The returned value depends on the count of the result list.
     *
     * @return The dissimilarity value for the queried result.
     */
    public float[] getDissimilarity() {
        float[] ret = new float[resultContexts.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = resultContexts.get(i).getDissimiliraty();
        }

        return ret;
    }

    /**
     * Returns a message describing the current progress of the search.
     *
     * @return a message describing the current progress of the search.
     */
    public String getProgressMessage() {
        return searcherCore.getProgressMessage();
    }

    /**
     * Returns true if the search has been interrupted because the maximum number
     * of matches has been found.
     *
     * @return True if the search has been interrupted because the maximum number
     * of matches has been found.
     */
    public boolean isMaxResultCountReached() {
        return searcherCore.isMaxResultCountReached();
    }

    /**
     * Returns true if the search has been stopped because the maximum search time was reached.
     *
     * @return True if the search has been interrupted because the maximum search time was reached.
     */
    public boolean isMaxTimeReached() {
        return searcherCore.isMaxTimeReached();
    }

    public int getResultCount() {
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return resultContexts == null ? 0 : resultContexts.size();
    }

    private Timer createTimer() {
        // searchOptions is still null when this runs from the field initializer, because it is
        // declared later; the limit is then Integer.MAX_VALUE.
        return new DefaultTimer(searchOptions == null ? Integer.MAX_VALUE :
                searchOptions.getTotalSearchTimeoutLimitMilliseconds());
    }


    /**
     * Returns true if a search is running.
     *
     * @return True if a search is running.
     */
    public boolean isRunning() {
        // Each status poll also touches the timer.
        timer.touch();

        return running;
    }

    /**
     * Starts or stops search thread.
     *
     * @param run True or false.
     * @throws DatabaseSearchException  if search failed
     * @throws IOException              if I/O error occurs
     * @throws SQLException             if SQL error occurs
     */
    public void setRunning(boolean run) throws SQLException, IOException, DatabaseSearchException {
        if (run) {
            run();
        } else {
            isStopRequested.set(true);
            delegatingJChemSearchCore.dispose();
        }
    }

    /**
     * Synchronized, so a second call waits while an asynchronous search thread still holds the
     * monitor. In synchronous mode a PersistenceException is rethrown as an SQLException.
     */
    public synchronized void run() throws IOException, DatabaseSearchException, SQLException {
        log.finer("JChemSearch.run entering");

        setProgressMessage("Initializing search");

        if (isRunning()) {
            if (log.isLoggable(Level.WARNING)) {
                log.warning("Is already running");
            }
        } else {
            exception = null;

            // force cleaning old search results
            delegatingJChemSearchCore.cleanResults();

            if (runMode == RUN_MODE_SYNCH_COMPLETE) {
                running = true;
                try {
                    searchLimitConcurrency();
                } catch (InterruptedException e) {
                    throw new DatabaseSearchException(e);
                } catch (PersistenceException e) {
                    APIEvolutionSupport.throwSQLException(e);
                } catch (LicenseException le) {
                    throw new DatabaseSearchException(le);
                } finally {
                    running = false;
                }
            } else {
                if (runMode == RUN_MODE_ASYNCH_PROGRESSIVE) {
                    GeneralProgressiveResultHandler progressiveResultHandler;

                    // With concurrent post-filtering both searchers feed one handler, so the
                    // duplicate-filtering handler is used to drop hits reported twice.
                    if (isConcurrentPostFilteringApplied()) {
                        progressiveResultHandler = new DuplicateFilteringProgressiveResultHandler();
                    } else {
                        progressiveResultHandler = new ProgressiveResultHandler();
                    }

                    preFilteringJChemSearch.setProgressiveResultHandler(progressiveResultHandler, runMode);
                    if (postFilteringJChemSearch != null) {
                        postFilteringJChemSearch.setProgressiveResultHandler(progressiveResultHandler, runMode);
                    }

                    progressiveResultHandler.start();
                }
                log.finer("JChemSearch.run before thread creation");
                // the thread is not waiting for the search results
                JChemSearch.AsynchronExecutionThread asynchronExecutionThread = new JChemSearch.AsynchronExecutionThread();
                log.finer("JChemSearch.run after thread creation");

                asynchronExecutionThread.setPriority(threadPriority);
                // Set before start() so that isRunning() and waitUntilSearchComplete already see
                // the search as running when this method returns.
                running = true;
                log.finer("JChemSearch.run before thread start");
                asynchronExecutionThread.start();
                log.finer("JChemSearch.run after thread start");
            }
        }
        log.finer("JChemSearch.run exiting");
    }

    private void searchLimitConcurrency()
            throws InterruptedException, SQLException, PersistenceException, DatabaseSearchException, IOException {
        // Takes permits from a limiter shared by all searches in the JVM, one permit per worker
        // thread, so parallel searches cannot oversubscribe the processors. Search type 5 takes
        // just one permit. The same count is released in finally, even if the search fails.
        int permits = (searchOptions.getSearchType() == SearchConstants.DUPLICATE) ? 1 : getNumberOfUsedThreads();
        try {
            MolSetSearch.RUN_COUNT_LIMITER.acquire(permits);
        } catch (InterruptedException e1) {
            throw new DatabaseSearchException(e1);
        }
        try {
            search();
            if (exception != null) {
                if (exception instanceof LicenseException) {
                    throw (LicenseException) exception;
                }
                if (exception instanceof MolFormatException) {
                    throw (MolFormatException) exception;
                }
                throw new DatabaseSearchException(exception);
            }
        } finally {
            MolSetSearch.RUN_COUNT_LIMITER.release(permits);
        }
    }

    private int getNumberOfUsedThreads() {
        // Null or 0 means one thread per available processor.
        return (numberOfProcessingThreads == null || numberOfProcessingThreads == 0) ?
                Runtime.getRuntime().availableProcessors() : numberOfProcessingThreads;
    }

    private void search()
            throws IOException, DatabaseSearchException, SQLException, PersistenceException, InterruptedException {
        delegatingJChemSearchCore.checkPreconditions();

        // A new flag is created for each search so that a stop request left over from an earlier
        // run or from setRunning(false) does not cancel this one. The flag must be created before
        // initSearchParameters and the callables, because they capture it.
        isStopRequested = new AtomicBoolean(false);
        initTimeRelated();

        init();

        boolean isPostFilteringApplied = isConcurrentPostFilteringApplied();

        FilteringDBParams filteringDBParams = new FilteringDBParams(
                isCartridgeMode(), connectionHandler, structureTable, connectionHandler == null ?
                0 : DatabaseOptions.getDBMSType(connectionHandler), isPostFilteringApplied);

        // Pre- and post-filtering searches run in parallel on the shared executor only when
        // post-filtering is applied. Otherwise the same-thread executor runs the pre-filtering
        // callable inside submit, so take() returns at once with that single future.
        ExecutorCompletionService<FilteringJChemSearch.FilteringJChemSearchResult> service = new ExecutorCompletionService<>(
                isPostFilteringApplied ? MolSetSearch.ABAS_EXECUTOR : (Executor) MoreExecutors.sameThreadExecutor());
        final DistributedSearchParameters preFilterSearchParameters;
        DistributedSearchParameters postFilterSearchParameters;

        if (isPostFilteringApplied) {
            // One eighth of the threads, rounded up, goes to the post-filtering searcher. With 16
            // threads that is (16+7)/8 = 2, and with 4 threads it is (4+7)/8 = 1.
            int threadsCountEffectiveScreenPostFiltering = (getNumberOfUsedThreads() + 7) / 8;

            // The pre-filtering searcher gets the remaining threads minus one for effective
            // screens, and half the threads for ineffective screens. With 16 threads that is
            // 16-1-2 = 13 and 8; the post-filtering searcher then gets 2 and (16-1)/2 = 7.
            // initSearchParameters raises any count below 1 to 1, so 2 threads gives 2-1-1 = 0,
            // which becomes 1.
            preFilterSearchParameters = initSearchParameters(getNumberOfUsedThreads() - 1 - threadsCountEffectiveScreenPostFiltering, getNumberOfUsedThreads() / 2);
            postFilterSearchParameters = initSearchParameters(threadsCountEffectiveScreenPostFiltering, (getNumberOfUsedThreads() - 1) / 2);
        } else {
            // numberOfProcessingThreads may still be null here; initSearchParameters then leaves
            // both thread counts unset on the parameters.
            preFilterSearchParameters = initSearchParameters(numberOfProcessingThreads, numberOfProcessingThreads);
            postFilterSearchParameters = null;
        }

        Callable<FilteringJChemSearch.FilteringJChemSearchResult> preFilteringCallable = createFilteringCallable(preFilteringJChemSearch, filteringDBParams, preFilterSearchParameters);
        Future<FilteringJChemSearch.FilteringJChemSearchResult> preFilteringFuture = service.submit(preFilteringCallable);

        Future<FilteringJChemSearch.FilteringJChemSearchResult> postFilteringFuture = null;

        if (isPostFilteringApplied) {
            Callable<FilteringJChemSearch.FilteringJChemSearchResult> postFilteringCallable = createFilteringCallable(postFilteringJChemSearch,filteringDBParams, postFilterSearchParameters);
            postFilteringFuture = service.submit(postFilteringCallable);
        }

        // Blocks until the first searcher finishes. In concurrent mode, that finished searcher's
        // result is the one used.
        Future<FilteringJChemSearch.FilteringJChemSearchResult> resultFuture = service.take();

        if (isPostFilteringApplied) {
            log.fine("The winner is " + ((resultFuture == preFilteringFuture) ? "prefilter" : "postfilter"));
        }

        log.fine("Sending stop request to the searchers ...");

        // The same flag object was handed to both callables and to the search parameters, so
        // setting it tells the searcher still running to stop.
        isStopRequested.set(true);

        if (isPostFilteringApplied) {
            // dispose goes through the proxy to both cores, and the futures are cancelled with
            // interrupt. The second take() then waits for the losing searcher to end, so that no
            // work runs on after search() returns.
            delegatingJChemSearchCore.dispose();

            preFilteringFuture.cancel(true);
            postFilteringFuture.cancel(true);

            service.take();
            log.fine("All searchers have finished.");
        }

        FilteringJChemSearch.FilteringJChemSearchResult result;

        try {
            result = resultFuture.get();
        } catch (ExecutionException e) {
            // The cause is recorded first so that getException() and searchLimitConcurrency see
            // it. Unwrapped exception types are rethrown as they are before the generic wrapping.
            setException(e.getCause());

            DBUtil.propagateNonWrappedExceptions(e.getCause());

            throw new DatabaseSearchException(e.getCause());
        }

        setException(result.getSearchCoreResult().getException());
        resultContexts = result.getSearchCoreResult().getResults();

        FilteringResults filteringResults = result.getFilteringResults();

        // From here on, getters that delegate to searcherCore read the core of whichever searcher
        // produced the result.
        searcherCore = result.getSearcherCore();

        if (log.isLoggable(Level.FINER)) {
            log.finer("winning filterer:" + result.getFilteringJChemSearch().getClass().getName());
        }

        order(filteringResults);

        int maxResultCount = searchOptions.getMaxResultCount();

        //Truncate the result list to contain maxResultCount elements if maxResultCount > 0
        if (maxResultCount > 0 && resultContexts.size() > searchOptions.getMaxResultCount()) {
            // Truncation happens after ordering, so the first maxResultCount hits in the final
            // order are the ones kept. A value of 0 or less means no limit.
            resultContexts.subList(maxResultCount, resultContexts.size()).clear();
        }

        totalSearchTime = timer.getElapsedTime();

        printSearchInfo(filteringResults);

        if (resultTableMode != NO_RESULT_TABLE) {
            generateResultTable(resultContexts);
        }
    }

    /**
     * Concurrent post-filtering needs all of the following: a filter query; no ORDER BY in that
     * query, since result order could not be kept; the postFilteringEnabled system property not
     * set to false (it defaults to true); a copyable connection handler; and a post-filtering
     * searcher, which a distributed instance does not have. connectionHandler must be non-null
     * here.
     */
    private boolean isConcurrentPostFilteringApplied() {
        String postFilteringEnabledProperty = System.getProperty(POSTFILTER_ENABLED_KEY, "true");

        boolean enablePostFiltering = Boolean.parseBoolean(postFilteringEnabledProperty);

        if (log.isLoggable(Level.FINER)) {
            log.finer("Connectionhandler is copyable: " + connectionHandler.isCopyable());
        }
        // We cannot use concurrent postfiltering witout a filter query, order by doesn't work well
        return searchOptions.getFilterQuery() != null
                && !DBUtil.isSqlContainsOrderBy(searchOptions.getFilterQuery())
                && enablePostFiltering
                && connectionHandler.isCopyable()
                && postFilteringJChemSearch != null;
    }

    private void initTimeRelated() {
        timer = createTimer();
        timer.touch();
        delegatingJChemSearchCore.setTimer(timer);
        totalSearchTime = -1; // invalid value
    }

    private Callable<FilteringJChemSearch.FilteringJChemSearchResult> createFilteringCallable(FilteringJChemSearch filteringJChemSearch,
                                                                         FilteringDBParams filteringDBParams,
                                                                         DistributedSearchParameters searchParameters) {
        boolean isPre = filteringJChemSearch instanceof PreFilteringJChemSearch;

        Callable<FilteringJChemSearch.FilteringJChemSearchResult> callable = isPre ?
                new PreFilteringCallable(sortedFilterIDList, sortedFilterIDNotList, filteringJChemSearch, filteringDBParams,
                        isStopRequested, runMode, searchParameters) :
                new PostFilteringCallable(sortedFilterIDList, sortedFilterIDNotList, filteringJChemSearch, filteringDBParams,
                        isStopRequested, runMode, searchParameters);

        String preOrPost = isPre ? "pre" : "post";

        return InterruptSQLHandler.INSTANCE.addInterruptHandling(callable, preOrPost + "filtering jchem search");
    }

    private DistributedSearchParameters initSearchParameters(Integer numberOfProcessingThreadsEffectiveScreen,
                                                             Integer numberOfProcessingThreadsIneffectiveScreen) {
        DistributedSearchParameters searchParameters = new DistributedSearchParameters();

        searchParameters.setTableName(structureTable);
        searchParameters.setIndexedTable(indexedTable);
        searchParameters.setIndexedColumn(indexedColumn);

        searchParameters.setJChemSearchOptions(getSearchOptions());

        searchParameters.setQueryStructure(getQueryStructure());
        searchParameters.setQueryMol(getQueryMol());
        searchParameters.setQueryFp(getQueryFp());

        searchParameters.setRunMode(getRunMode());
        searchParameters.setThreadPriority(threadPriority);

        searchParameters.setIsStopRequested(isStopRequested);

        if (numberOfProcessingThreadsEffectiveScreen != null) {
            searchParameters.setNumberOfProcessingThreadsEffectiveScreen(
                    Math.max(1, numberOfProcessingThreadsEffectiveScreen)
            );
        }

        if (numberOfProcessingThreadsIneffectiveScreen != null) {
            searchParameters.setNumberOfProcessingThreadsIneffectiveScreen(
                    Math.max(1, numberOfProcessingThreadsIneffectiveScreen)
            );
        }

        return searchParameters;
    }

    private Molecule getQueryMol() {
        return searcherCore.getQueryMol();
    }

    private int[] getQueryFp() {
        return searcherCore.getQueryFingerprint();
    }

    /**
     * Return that result is immediately available for the moment. More may arrive later.
     * If hasMoreHits is false it means, that all results are received.
     * Blocks the caller until more hits arrive.
     *
     * @return true if result is immediately available
     * @throws InterruptedException if interrupted
     */
    public boolean hasMoreHits()
            throws InterruptedException {
        if (getRunMode() != RUN_MODE_ASYNCH_PROGRESSIVE) {
            throw new IllegalStateException("Run mode RUN_MODE_ASYNCH_PROGRESSIVE ("
                    + JChemSearch.RUN_MODE_ASYNCH_PROGRESSIVE + ") required. Running with " + getRunMode());
        }

        return searcherCore.hasMoreHits();
    }

    /**
     * This is an alternative for accessing results.
     * Always use hasMoreHits() before, because getNextHit() works asynchronously.
     * If hasMoreHits() is false all results has been received.
     * In any case getNextHit() returns
     * -1 if no hits are received.
     * The query blocks the caller until more hits arrive.
     *
     * @return -1 if no more hits are received.
     * @throws InterruptedException if interrupted, -1 will be returned
     */
    public int getNextHit()
            throws InterruptedException {
        if (getRunMode() != RUN_MODE_ASYNCH_PROGRESSIVE) {
            throw new IllegalStateException("Run mode RUN_MODE_ASYNCH_PROGRESSIVE ("
                    + JChemSearch.RUN_MODE_ASYNCH_PROGRESSIVE + ") required. Running with " + getRunMode());
        }
        return searcherCore.getNextHit();
    }

    /**
     * Get the currently available hits.
     * This query is a blocking query.
     * If the caller wants at least 1 hit, then they pass 1 as minimumHitSize
     * If they want all available now, they pass 0.
     * If all the results are already arrived, returns the rest of them.
     * So the last call to the method should get the rest of the results.
     * In the case everything is already arrived, but there are no results, then
     * an empty array will be returned.
     * @param minimumHitSize minimum size of hits
     * @return ids of the arrived hits.
     * @throws InterruptedException if a thread waiting for a new hit has been interrupted
     * @throws DatabaseSearchException if a database error occurs during the search
     */
    public int[] getAvailableNewHits(int minimumHitSize)
            throws InterruptedException, DatabaseSearchException {
        if (getRunMode() != RUN_MODE_ASYNCH_PROGRESSIVE) {
            throw new IllegalStateException("Run mode RUN_MODE_ASYNCH_PROGRESSIVE ("
                    + JChemSearch.RUN_MODE_ASYNCH_PROGRESSIVE + ") required. Running with " + getRunMode());
        }
        return searcherCore.getAvailableNewHits(minimumHitSize);
    }

    /**
     * Get available extra information asynchronously
     * @see #getAvailableNewHits(int minimumHitSize)
     * @param minimumHitSize minimum size of hits that should be waited for
     * @return extra information list
     * @throws InterruptedException if a thread waiting for a new hit has been interrupted
     * @throws DatabaseSearchException if a database error occurs during the search
     */
    public List<byte[]> getAvailableExtraInformation(int minimumHitSize)
            throws InterruptedException, DatabaseSearchException {
        if (getRunMode() != RUN_MODE_ASYNCH_PROGRESSIVE) {
            throw new IllegalStateException("Run mode RUN_MODE_ASYNCH_PROGRESSIVE ("
                    + JChemSearch.RUN_MODE_ASYNCH_PROGRESSIVE + ") required. Running with " + getRunMode());
        }
        return searcherCore.getAvailableExtraInformation(minimumHitSize);
    }


    /**
     * Blocks the caller until all asynchronous runs of the object are done.
     *
     * @throws InterruptedException if interrupted
     */
    public synchronized void waitUntilSearchComplete()
            throws InterruptedException {
        // Loops on running so that a spurious wakeup does not end the wait early.
        while (running) {
            wait();
        }
    }

    private void init() {
        checkRunMode();
        // A new list is assigned rather than clearing the old one, because callers may still hold
        // the previous list.
        resultContexts = null; //cannot use clear, because maybe altered from the outside as a direct reference
        totalSearchTime = 0;
        exception = null;
    }

    /**
     * EXPERIMENT--
     * get the number of tested molecules in the previous search call
     * @return the number of screened molecules
     */
    public int getScreenedCount() {
        return searcherCore.getScreenedCount();
    }

    /**
     * EXPERIMENT--
     * get the number of unique tested molecules in the previous search call
     * @return the number of unique screened molecules
     */
    public int getScreenedCountUnique() {
        return searcherCore.getScreenedCountUnique();
    }

    /**
     * EXPERIMENT--
     * get the total number of tested molecules in the previous search call
     * @return the total number of screened molecules
     */
    public int getScreenedCountTotal() {
        return searcherCore.getScreenedCountTotal();
    }

    /**
     * EXPERIMENT--
     * get the screening results of the previous search call
     * @return the screened results
     */
    public int[] getScreenedResults() {
        return searcherCore.getScreenedResults();
    }

    /**
     * EXPERIMENT--
     * get the screening time of the previous search call in milliseconds
     * @return milliseconds of screening phase
     */
    public long getScreeningTime() {
        return searcherCore.getScreeningTime();
    }

    /**
     * Returns the number of milliseconds the first match was processed ing milliseconds.
     * @return -1 if no search was issued or the search did not find a match,
     * otherwise returns the number of milliseconds the first match was found, from the start of the search.
     */
    public long getFirstHitTime() {
        return (searcherCore == null) ? INVALID_SEARCH_TIME : searcherCore.getFirstHitTime();
    }

    public long getSearchTime() {
        return totalSearchTime;
    }

    public boolean isTargetMarkush() {
        return searcherCore.isTargetMarkush();
    }

    /**
     * Gives information about the actual ongoing or finished search. If a markush structure was matched it gives back the
     * enumeration count, this means the number of enumerated molecules in the previous structure search call.
     * @return the enumeration count
     */
    public int getEnumerationCount() {
        return searcherCore.getEnumerationCount();
    }

    void close() throws SQLException {
        try {
            delegatingJChemSearchCore.close();
        } catch (PersistenceException e) {
            APIEvolutionSupport.throwSQLException(e);
        }
    }

    /**
     * Check if the JChemSearch is properly licensed for database usage.
     */
    @Override
    public boolean isLicensed() {
        return searcherCore.isLicensed();
    }

    /**
     * @see beldetia.license.Licensable#setLicenseEnvironment(String)
     */
    @Override
    public void setLicenseEnvironment(String env) {
        delegatingJChemSearchCore.setLicenseEnvironment(env);
    }

    void generateResultTable(List<ResultContext> contexts) throws SQLException {
        boolean exists = existsResultTable();

        // In append mode an existing table is kept. A table that does not exist is created in
        // either mode.
        if (exists) {
            if (resultTableMode == CREATE_OR_REPLACE_RESULT_TABLE) {
                dropResultTable();
                createResultTable();
            }
        } else {
            createResultTable();
        }

        // The similarity column is written only for similarity search (type 3), to match the
        // column that createResultTable adds.
        String sql = "INSERT INTO " + resultTable + " (" + "cd_id" +
                (searchOptions.getSearchType() == SearchConstants.SIMILARITY ? ", similarity " : "") +
                ") VALUES (?" +
                (searchOptions.getSearchType() == SearchConstants.SIMILARITY ? ",?" : "") +
                ")";

        boolean prevAutoCommit = getConnection().getAutoCommit();

        try {
            // For DBMS type 7, auto-commit is left as it is and no explicit commit is made. For
            // other types, all inserts are committed together, and the earlier auto-commit state
            // is restored in finally.
            if (prevAutoCommit && rdbms != DatabaseOptions.POSTGRESQL) {
                getConnection().setAutoCommit(false);
            }

            PreparedStatement pstmt = getConnection().prepareStatement(sql);

            try {
                for (ResultContext ctx : contexts) {
                    pstmt.setInt(1, ctx.getCdId());

                    if (searchOptions.getSearchType() == SearchConstants.SIMILARITY) {
                        pstmt.setFloat(2, ctx.getDissimiliraty());
                    }

                    pstmt.executeUpdate();
                }
                if (prevAutoCommit && rdbms != DatabaseOptions.POSTGRESQL) {
                    getConnection().commit();
                }
            } finally {
                pstmt.close();
            }
        } finally {
            if (prevAutoCommit && rdbms != DatabaseOptions.POSTGRESQL) {
                getConnection().setAutoCommit(true);
            }
        }
    }

    /**
     * Checks whether resultTable exists or not.
     *
     * @return <code>true</code> if resultTable exists, <code>false</code> otherwise
     * @throws SQLException if SQL error occurs
     */
    boolean existsResultTable() throws SQLException {
        boolean success = true;

        Statement stmt = getConnection().createStatement();

        try {
            // WHERE 1=2 checks that the table and its cd_id column exist without reading any rows.
            // Any failure counts as the table not existing.
            String sql = "SELECT " + "cd_id" + " FROM " + resultTable + " WHERE 1=2";

            if (log.isLoggable(Level.FINER)) {
                log.finer("check if result table has the field: " + sql);
            }

            ResultSet rs = stmt.executeQuery(sql);

            rs.close();
        } catch (Exception e) {
            if (log.isLoggable(Level.FINER)) {
                log.log(Level.FINER, "", e);
            }

            success = false;
        } finally {
            stmt.close();
        }

        return success;
    }

    private void createResultTable() throws SQLException {
        TypeConverter tc = new TypeConverter(getConnection());
        String sql = "CREATE ";

        // For DBMS type 8 the table is created as CACHED.
        if (rdbms == DatabaseOptions.HSQLDB) {
            sql += "CACHED ";
        }

        sql += " TABLE " + resultTable + " (" +
                "cd_id" + " " + tc.getLocalTypeByCode(4) + " NOT NULL PRIMARY KEY";

        if (searchOptions.getSearchType() == SearchConstants.SIMILARITY) {
            sql += ", similarity " + tc.getLocalTypeByCode(6) + " NOT NULL";
        }

        sql += ")";

        Statement stmt = getConnection().createStatement();

        try {
            stmt.executeUpdate(sql);
        } catch (SQLException sqlException) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("SQL statement failed: " + sql);
            }
            throw sqlException;
        } finally {
            stmt.close();
        }

        if (searchOptions.getSearchType() == SearchConstants.SIMILARITY) {
            sql = "CREATE INDEX " + resultTable + "_fp ON " + resultTable +
                    " (similarity, " + "cd_id" + ")";

            stmt = getConnection().createStatement();

            try {
                stmt.executeUpdate(sql);
            } finally {
                stmt.close();
            }
        }
    }

    void dropResultTable() throws SQLException {
        String sql = "DROP  TABLE " + resultTable;

        if (log.isLoggable(Level.FINER)) {
            log.finer("Dropping table with sql: " + sql);
        }

        Statement stmt = getConnection().createStatement();

        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }

    //---------------------------------SPECIAL FUNCTIONS----------------------------------------------

    /**
     * Sets the progress message to be returned by {@link #getProgressMessage()}.
     * @param message the progress message to set
     */
    public void setProgressMessage(String message) {
        delegatingJChemSearchCore.setProgressMessage(message);
    }

    /**
     * Gives information about the time needed to load and possibly cache structures in the database into the memory.
     *
     * @return the cache load time
     */
    public long getCacheLoadTime() throws IllegalStateException {
        try {
            return searcherCore.getCacheLoadTime();
        } catch (PersistenceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gives an estimate of the memory needed to load and possibly cache structures in the database into the memory.
     *
     * @return the estimated memory size to load the specified structure table
     */
    public double getCacheSizeEstimate() throws IllegalStateException {
        try {
            return searcherCore.getCacheSizeEstimate();
        } catch (PersistenceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gives information about the memory needed to load and possibly cache structures in the database into the memory.
     *
     * @return the memory size to load the specified structure table
     */
    public double getCacheSize() throws IllegalStateException {
        try {
            return searcherCore.getCacheSize();
        } catch (PersistenceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Export as RGroup decomposition set.
     *
     * @param hits   The set of hits to export as decomposed RGroup.
     * @param attachmentType The notion of the rgroups.
     *
     * @return RGroup decomposition results
     *
     * @throws SearchException if an exception occurs during search
     * @throws MolFormatException if the molecule format is incorrect
     * @throws SQLException if SQL error occurs
     */
    public RgDecompResults getHitsAsRgDecomp(int[] hits, final int attachmentType)
            throws SearchException, MolFormatException, SQLException {
        searcherCore.checkPreconditions();

        try {
            return searcherCore.getHitsAsRgDecomp(hits, attachmentType);
        } catch (PersistenceException e) {
            return (RgDecompResults)APIEvolutionSupport.throwSQLException(e);
        }
    }

    /**
     * Export hits as Molecules array. If the type of query structure is a regular structure which can be aligned against
     * the query then alignment on hit molecules can be performed. If the query structure is a supergraph then coloring
     * on hit molecules can be performed.
     *
     * @param idList      The search result to export.
     * @param options     The highlighting/alignment options. If the type of query structure is a regular structure which can
     *                    be aligned against the query then alignment on hit molecules can be performed. If the query structure
     *                    is a supergraph then coloring on hit molecules can be performed. If options is null then highlighting
     *                    and alignment will not be performed on hit molecules.
     * @param dataFieldNames The names of data fields to be exported
     * @param dataFieldValues The array of data field values to be exported
     * @return The molecules array representation of the hits.
     *
     * @throws IOException if an I/O error occurs
     * @throws SQLException if SQL error occurs
     * @throws SearchException if an exception occurs during search
     * @throws SupergraphException on incorrect supergraph descriptors
     * @throws DatabaseSearchException if a database error occurs
     */
    public Molecule[] getHitsAsMolecules(final int[] idList, HitColoringAndAlignmentOptions options,
                                         final List<String> dataFieldNames,
                                         final List<Object[]> dataFieldValues)
            throws SQLException, IOException, SearchException, SupergraphException, DatabaseSearchException {
        searcherCore.checkPreconditions();
        try {
            return searcherCore.getHitsAsMolecules(idList, options, dataFieldNames, dataFieldValues);
        } catch (PersistenceException e) {
            return (Molecule[])APIEvolutionSupport.throwSQLException(e);
        }
    }

    /**
     * Export hits in HitDisplayTool which contains the molecule and its source information. If the type of query structure
     * is a regular structure which can be aligned against the query then alignment on hit molecules can be performed.
     * If the query structure is a supergraph then coloring on hit molecules can be performed.
     *
     * @param idList The search result to export.
     * @param options The highlighting/alignment parameters to apply on the hit structures.
     * @param dataFieldNames The names of data fields which describe the hits in the result table.
     * @param dataFieldValues The array of data field values of the hits in the result table.
     * @param molecules The molecule list which will contain the hit molecules.
     * @param sources The list which will contain the source information for the hit molecules.
     * @return The HitDisplayTool object which contains the array of hit molecules and the array of source information of them.
     *
     * @throws SQLException if SQL error occurs
     * @throws IOException if an I/O error occurs
     * @throws SearchException if an exception occurs during search
     * @throws SupergraphException on incorrect supergraph descriptors
     * @throws DatabaseSearchException if a database error occurs
     */
    public HitDisplayTool getHitsAsHitDisplayTool(final int[] idList, HitColoringAndAlignmentOptions options,
                                                  final List<String> dataFieldNames,
                                                  final List<Object[]> dataFieldValues,
                                                  final List<? super Molecule> molecules,
                                                  final List<byte[]> sources)
            throws SQLException, IOException, SearchException, SupergraphException, DatabaseSearchException {
        searcherCore.checkPreconditions();

        try {
            return searcherCore.getHitsAsHitDisplayTool(
                    searchOptions, idList, options, dataFieldNames, dataFieldValues, molecules, sources);
        } catch (PersistenceException e) {
            return (HitDisplayTool)APIEvolutionSupport.throwSQLException(e);
        }
    }

    private void printSearchInfo(FilteringResults filteringResults) {
        // The report is built only if at least one of its outputs is enabled. The shared buffer is
        // cleared after it is written.
        if (!(isInfoToStdError() || infoLogger.isLoggable(Level.FINE) || log.isLoggable(Level.FINER))) {
            return;
        }

        infoToErrBuf.
                append("Total screened: ").
                append(getScreenedCountTotal()).
                append("\n").
                append("Unique screened: ").
                append(getScreenedCountUnique()).
                append("\n").
                append("Hits: ").
                append(getResults().length).
                append("\n");

        String storageInfo = searcherCore.getStorageInfo();

        if (storageInfo != null) {
            infoToErrBuf.append(storageInfo);
        }

        if (filteringResults.getFilterQueryTime() != 0) {
            infoToErrBuf.
                append("Filter query SQL executed in: ").
                append(filteringResults.getFilterQueryTime()).
                append(" ms\n");
        }

        infoToErrBuf.
                append("Total time: ").
                append(getSearchTime()).
                append(" ms  Screening: ").
                append(getScreeningTime()).
                append(" ms\n");

        infoToErrBuf.
            append("Processing threads: ").
            append(getNumberOfProcessingThreads()).
            append("\n");

        String eventInfo = searcherCore.getEventInfo();

        if (eventInfo != null) {
            infoToErrBuf.append(eventInfo);
        }

        if (infoToErrBuf.length() <= 0) {
            return;
        }

        if (infoLogger.isLoggable(Level.FINE)) {
            infoLogger.fine(infoToErrBuf.toString());
        }

        if (log.isLoggable(Level.FINER)) {
            log.finer("\n===================infoToErrBuf=====================\n" + infoToErrBuf.toString());
        }

        if (isInfoToStdError()) {
            writeToStdErr(infoToErrBuf);
        }

        infoToErrBuf.setLength(0);
    }

    private void order(FilteringResults filteringResults) {
        if (log.isLoggable(Level.FINER)) {
            log.log(Level.FINER, "Ordering filtering results: ");
            log.log(Level.FINER, "Filtering results: " + filteringResults);
            log.log(Level.FINER, "Result contexts: " + resultContexts);
        }

        int searchType = searchOptions.getSearchType();

        // Row-id order from the filter query wins when it is available. Otherwise the order comes
        // from the filter query's cd_id vector, or from filterIDList when
        // ORDERING_BY_FILTER_ID_LIST is chosen and the list is set.
        if (filteringResults.isOrderByFilterQuery() || ((order == ORDERING_BY_FILTER_ID_LIST) && (filterIDList != null))) {
            if (filteringResults.isOrderByFilterQuery() && (filteringResults.getFilterVectorRowId() != null)) {
                orderResultContextsByRowId(filteringResults);
            } else {
                IntVector orderingVector;

                if (filteringResults.isOrderByFilterQuery()) {
                    orderingVector = filteringResults.getFilterVector();
                } else {
                    orderingVector = filterIDList;
                }

                orderResultContextsByCdId(orderingVector);
            }
        } else {
            switch (order) {
            // keep order the same as in filterIDList
            case NO_ORDERING:
                break;

            case ORDERING_BY_ID_OR_SIMILARITY:
                if (searchType == SearchConstants.SIMILARITY) {
                    MolSetSearch.sortSimilarityResults(resultContexts);
                    break;
                }

                Collections.sort(resultContexts, new ContextIdComparator());
                break;

            default:
            // order by id
                Collections.sort(resultContexts, new ContextIdComparator());
            }
        }

        if (log.isLoggable(Level.FINE)) {
            log.fine("Search successfully completing, getException()=" + getException());
        }
    }

    /**
     * Orders the result contexts according to the given IntVector which contains the references to the cd_ids.
     * @param orderingVector the IntVector which contains the references to the cd_ids
     */
    private void orderResultContextsByCdId(IntVector orderingVector) {
        // Hits whose cd_id is not in the ordering vector are dropped. If a cd_id appears more than
        // once in the ordering vector, that hit is added more than once.
        List<ResultContext> inputContexts = resultContexts;
        resultContexts = new ArrayList<ResultContext>();

        HashMap<Integer, ResultContext> map = new HashMap<Integer, ResultContext>();

        for (ResultContext ctx: inputContexts) {
            map.put(ctx.getCdId(), ctx);
        }

        for (int i = 0; i < orderingVector.size(); i++) {
            ResultContext ctx = map.get(orderingVector.get(i));

            if (ctx != null) {
                resultContexts.add(ctx);
            }
        }
    }

    /**
     * Order the result contexts according to the given FilterResults rowid column values.
     * @param filteringResults the FilterResults which contains the rowid column values
     */
    private void orderResultContextsByRowId(FilteringResults filteringResults) {
        List<ResultContext> inputContexts = resultContexts;
        resultContexts = new ArrayList<ResultContext>();

        // The keys are byte arrays, so HashMap matches them by reference and not by content. A
        // lookup finds a hit only when the row-id array is the very same object as the hit's extra
        // information.
        HashMap<byte[], ResultContext> map = new HashMap<byte[], ResultContext>();

        for (ResultContext ctx: inputContexts) {
            map.put(ctx.getExtraInformation(), ctx);
        }

        for (int i = 0; i < filteringResults.getFilterVectorRowId().length; i++) {
            ResultContext ctx = map.get(filteringResults.getFilterVectorRowId()[i]);

            if (ctx != null) {
                resultContexts.add(ctx);
            }
        }
    }

    /**
     * Sets the target collection of the search.
     */
    @Beta
    public void setTargetCollection(CurrentTargetCollection targetCollection) {
        delegatingJChemSearchCore.setTargetCollection(targetCollection);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("search options: ").append(searchOptions).
            append("\nsorted filter id list: ").append(sortedFilterIDList).
            append("\nfilter id list: ").append(filterIDList).
            append("\nsorted filter id not list: ").append(sortedFilterIDNotList).
            append("\norder: ").append(order).
            append("\nrun mode: ").append(runMode);

        return sb.toString();
    }
}
