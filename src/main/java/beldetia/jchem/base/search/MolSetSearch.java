/*
 * Runs one chemical structure search of a query against a TargetCollection and gathers the hits in
 * a ResultContainer. run checks that cleanResults came first. It then fixes the options, parses
 * the query, and builds or reuses the per-collection data; search1 checks the licence and picks a
 * plain or an enumerated search. searchCore builds the query configuration and fetches candidates,
 * then adds them all directly or passes them to a screen worker and ABAS workers on the shared
 * static executor. Workers report errors and limits back through the IWorkerEventHandler
 * callbacks. The hit-display methods later re-read targets using lastSearchOptions and the stored
 * queryData.
 */
package beldetia.jchem.base.search;

import beldetia.common.util.IntVector;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MetricsType;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persister.MoleculePersister;
import beldetia.jchem.base.search.comparator.ScreenComparator;
import beldetia.jchem.base.search.comparator.ScreenComparatorFactory;
import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.context.ContextFactory;
import beldetia.jchem.base.search.context.InputContext;
import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.search.context.comparator.ContextSimilarityComparator;
import beldetia.jchem.base.search.filter.FilterException;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.SearchFilterResult;
import beldetia.jchem.base.search.filter.screen.ScreenerFactory;
import beldetia.jchem.base.search.filter.similarity.DescriptorSimilarityFilter;
import beldetia.jchem.base.search.util.LicenseThreadFactory;
import beldetia.jchem.base.search.worker.ExecutorBasedWorkerManager;
import beldetia.jchem.base.search.worker.IWorkerEventHandler;
import beldetia.jchem.base.search.worker.IWorkerManager;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMdMetaData;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.impl.sql.search.MixedTargetCollection;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.base.storage.util.CloseableExIterators;
import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.MaxSearchFrequencyExceededException;
import beldetia.jchem.db.cdmarkush.CDMarkushFromDB;
import beldetia.jchem.db.cdmarkush.CDMarkushHandlerCache;
import beldetia.jchem.db.index.IndexComparator;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.index.MutableMolIndexEntry;
import beldetia.jchem.db.util.TimeoutChecker;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.sss.SearchConstants;
import beldetia.sss.formula.FormulaSearch;
import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.UnsupportedMoleculeException;
import beldetia.sss.screen.options.DefaultScreenOptions;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.RgDecompResults;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.UnsupportedQueryException;
import beldetia.sss.search.tautomer.HashCodeUtil;
import beldetia.sss.search.tautomer.TautomerUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.EventCounter;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;
import beldetia.util.MolHandler;
import beldetia.util.StringUtil;
import beldetia.util.SupplierException;
import beldetia.util.standardizer.QueryTargetStandardizer;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.beldetia.search.model.SuperGraphWrapper;
import com.beldetia.version.VersionInfo;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MolSetSearch implements Licensable, IWorkerEventHandler {

    /**
     * Number of index entries a worker handles at a time for ordinary tables. startABASThreads
     * replaces it with the Markush size or with 1000 for similarity search.
     */
    private static final int GENERAL_PACKAGE_SIZE = 25;
    /**
     * Package size used for Markush searches.
     */
    private static final int MARKUSH_PACKAGE_SIZE = 1;
    /**
     * Idle timeout of the worker threads, in seconds.
     */
    private static final int THREAD_IDLE_TIMEOUT_SEC = 10;
    private static final Logger LOG
            = Logger.getLogger(MolSetSearch.class.getName());

    /**
     * One counter in a static field, shared by every instance, so the per-minute search limit in
     * checkLicense counts the searches of all instances together. It is created on the first
     * licensed check rather than at class load.
     */
    private static volatile EventCounter eventCounter = null;
    /**
     * Computed once in the static block from the processor count, and never below 2. Used as the
     * starting thread count and as the fallback when setNumberOfProcessingThreads gets a
     * non-positive value.
     */
    private static final int DEFAULT_THREAD_COUNT;

    /**
     * Logger supplied by the caller. At FINE level, or when infoToStdError is set, it makes
     * search1 fill infoToErrBuf with a description of the search.
     */
    private final Logger infoLogger;
    private String licenseEnvironment = "";
    private boolean querySetAsFingerprint;
    /**
     * Counts the screened targets of the latest search. cleanResults replaces it, and the screen
     * worker receives it in startABASThreads.
     */
    private ScreenedHandler screenedHandler;
    private String progressMessage = "";
    /**
     * Timing, timeout and result-limit state for the current run. It is null until the first run,
     * so the getters that read it return 0 or false before any search. run creates a new instance
     * each time from timer.
     */
    private MolSetSearchTimeRelated timeRelated;
    /**
     * Receives every hit. cleanResults, setRunMode and setProgressiveResultHandler replace it, and
     * each of them first stops the old container abruptly. run keeps a local reference, so a
     * replacement made during a run does not redirect that run's hits.
     */
    private ResultContainer resultContainer = new ResultContainerList();

    private static GeneralProgressiveResultHandler
            createDefaultProgressiveResultHandler() {
        return new DuplicateFilteringProgressiveResultHandler();
    }
    /**
     * Collects a readable summary of the search mode, table, query and standardizer config.
     * search1 appends to it only when detailed logging or infoToStdError is on. setInfoToErrBuf
     * lets a caller supply the buffer it wants to read.
     */
    private StringBuilder infoToErrBuf = new StringBuilder();
    private Monitor screenMonitor;
    private long searchTime = 0L;
    /**
     * Set once the query has been parsed into queryData. readQuery then returns the cached data.
     * Setting a new query, switching the search type or switching the tautomer mode clears it,
     * which forces a reparse.
     */
    private boolean queryInitialized = false;
    /**
     * Options as the caller set them. Each search copies them into lastSearchOptions, and the rest
     * of the search and hit display read only that copy.
     */
    private JChemSearchOptions publicSearchOptions
            = new JChemSearchOptions(SearchConstants.SUBSTRUCTURE);
    private JChemSearchOptions lastSearchOptions
            = new JChemSearchOptions(SearchConstants.SUBSTRUCTURE);
    /**
     * Number of ABAS workers started for each non-duplicate search. Duplicate search always uses
     * one worker.
     */
    private int threadCount = DEFAULT_THREAD_COUNT;
    /**
     * Shared by all instances and created once in the static block. The workers of every search
     * run on its threads.
     */
    public static final ExecutorService ABAS_EXECUTOR;
    /**
     * Limits how much MolSetSearch running in parallel. If new instance of MolSetSearch wants to run, then
     * it needs a permit from the semaphore. Otherwise it is blocked until a permit is available.
     */
    public static final Semaphore RUN_COUNT_LIMITER;
    /**
     * Stores the first error reported while a search runs, either by a worker through
     * exceptionThrown or by run itself. It is volatile because worker threads write it while the
     * searching thread reads it.
     */
    private volatile Throwable exception;
    /**
     * Guards run and isScreenEffective. cleanResults sets it, and run clears it at start, so each
     * run needs a fresh cleanResults call.
     */
    private boolean resultsCleaned = false;
    private IWorkerManager workerManager;
    private String inputQueryString = null;
    /**
     * Starts as an empty molecule rather than null, so readQuery has a structure to parse even
     * when no query was set. Setting a string query nulls it so that the string takes precedence.
     */
    private Molecule inputQueryMol = createEmptyMolecule();
    private MolSetSearchQueryData queryData = null;
    private boolean infoToStdError = false;
    private boolean standardizationDisabled = false;
    /**
     * Optional hash supplied by the caller. getHashCode uses it for one search and then clears it.
     * While it is set, getFingerprint returns null.
     */
    private Integer preCalculatedHashCode;
    private byte[] preCalculatedSmiles = null;
    /**
     * Separate from preCalculatedSmiles so that a call with any value, including a null conversion
     * result, still replaces the SMILES computed by MoleculePersister in duplicate search.
     */
    private boolean preCalculatedSmilesSet;
    /**
     * Tells initCollection that initializedData belongs to the current target collection.
     * setTargetCollection clears it, so a new collection always gets new initialized data.
     */
    private boolean targetCollectionInitialized;
    private MolSetSearchInitializedData initializedData;
    private TargetCollection setTargetCollection;
    private TimeoutChecker timer;
    /**
     * Cache of Markush handlers.
     * <p>
     * Accessing the cache is thread safe.
     */
    private static final CDMarkushHandlerCache markushHandlerCache;
    /**
     * Starts at 0. When it equals JChem's asynchronous progressive mode, createNewResultContainer
     * makes a handler-backed container; for any other value it makes a list container.
     */
    private int runMode;

    static {
        // Used only when the JVM lacks availableProcessors.
        int defaultThreadCount = 16;
        try {
            defaultThreadCount = Runtime.getRuntime().availableProcessors();
        } catch (NoSuchMethodError e) {
            LOG.log(Level.SEVERE, "At getting threads count: ", e);
        }
        // A single processor still gets two workers. For example 1 gives 2, 8 gives 8, and the 16
        // fallback stays 16.
        DEFAULT_THREAD_COUNT = defaultThreadCount <= 1 ? 2 : defaultThreadCount;

        // Core size 0, an unbounded maximum and a SynchronousQueue, so each submitted worker gets
        // an idle thread or a new one. Idle threads end after THREAD_IDLE_TIMEOUT_SEC.
        ABAS_EXECUTOR = createExecutor();

        // three permits per available processor
        RUN_COUNT_LIMITER = new Semaphore(Runtime.getRuntime().availableProcessors() * 3);

        // Synchronized, cache-first handler cache shared by all instances and used by the static
        // getMolecule and by getHitsAsMolecules.
        markushHandlerCache = new CDMarkushHandlerCache(
                CDMarkushHandlerCache.ThreadSafety.SYNCHRONIZED,
                CDMarkushHandlerCache.CacheBehavior.CACHEFIRST);
    }

    /**
     * Marks whether the first enumerated query is being searched. The first one uses the
     * intersection screened candidates as they are, the later ones skip the candidates already added as hits.
     */
    public static class FirstEnumerateHolder {

        /**
         * Public mutable flag so that getCandidates can clear it on the first enumerate.
         * enumeratedSearch passes the same holder to every searchCore call.
         */
        public boolean isFirstEnumerate = true;
    }

    /**
     * A null argument leaves an earlier error in place, so a later null report cannot erase a real
     * failure.
     */
    private void setError(Throwable e) {
        if (e != null) {
            exception = e;
        }
    }

    private void clearError() {
        exception = null;
    }

    private static Molecule createEmptyMolecule() {
        return new Molecule();
    }

    /**
     * Logs JVM and version details only at FINER. cleanResults then sets up the monitor, screened
     * counter and result container, so the new instance can run without an explicit clean.
     */
    public MolSetSearch(Logger infoLogger) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER,
                    new StringBuilder().
                            append("\n=================== Java System Properties =====================\n")
                            .append(System.getProperties()
                                    .toString()).append(
                                    "\nAvailable processors for JVM: ").append(
                                    Runtime.getRuntime()
                                            .availableProcessors())
                            .append("\nFree memory: ")
                            .append(Runtime.getRuntime().
                                    freeMemory()).append(
                                    "\nMax memory: ")
                            .append(Runtime.getRuntime().maxMemory())
                            .append("\nTotal memory: ").append(
                                    Runtime.getRuntime().totalMemory())
                            .append(
                                    "\n================ JChem version information ======================")
                            .append("\nJChem version: ").append(VersionInfo.
                            getVersion()).
                            append("\nJChem internal version: ").append(
                            VersionInfo.getInternalVersionId())
                            .toString());
        }
        this.infoLogger = infoLogger;
        cleanResults();
    }

    /**
     * Returns the current query string.
     *
     * @return input query string or null
     */
    public String getQueryStructure() {
        return inputQueryString;
    }

    public Molecule getQueryMolecule() {
        return inputQueryMol;
    }

    /**
     * Get the fingerprint of the query molecule.
     */
    public int[] getQueryFingerprint() {
        // Null until a query has been parsed or a fingerprint set. With a fingerprint query it
        // returns that same fingerprint.
        if (queryData == null) {
            return null;
        } else {
            return queryData.getQueryFp();
        }
    }

    /**
     * Clears the molecule so that readQuery uses this string. An empty string counts as no query,
     * and readQuery then falls back to an empty molecule.
     */
    public void setQueryStructure(String queryStructure) {
        inputQueryMol = null;
        inputQueryString = queryStructure;
        if ("".equals(inputQueryString)) {
            inputQueryString = null;
        }
        queryInitialized = false;
        querySetAsFingerprint = false;
    }

    /**
     * A null molecule becomes an empty molecule, which gives an empty-query search rather than a
     * null query.
     */
    public void setQueryStructure(Molecule queryMol) {
        inputQueryMol = queryMol != null ? queryMol : createEmptyMolecule();
        inputQueryString = null;
        queryInitialized = false;
        querySetAsFingerprint = false;
    }

    /**
     * If you already have a fingerprint of the query molecule, then you can
     * use this fingerprint in search. Currently it is just similarity search
     * that is supported.
     *
     * @param queryFp
     *            the "fingerprint without rings"
     */
    public void setQueryFingerprint(int[] queryFp) {
        // The parsed query is replaced right away and marked initialized, so readQuery never
        // reparses. initSearchOptions then rejects every search type except similarity.
        querySetAsFingerprint = true;
        // here queryFp stands for "fingerprint without rings"
        queryData = new MolSetSearchQueryData(queryFp);
        queryInitialized = true;
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * Reactions take their metric table from a new ReactionFingerprint; molecule and mixed
     * collections use the MetricsType list. Any other collection type returns null.
     */
    public static JChemSearch.DissimilarityMetrics getDissimilarityMetrics(
            StructureCollectionType collectionType) {
        JChemSearch.DissimilarityMetrics result = new JChemSearch.DissimilarityMetrics();

        switch (collectionType) {
            case REACTIONS:
                ReactionFingerprint rfp = new ReactionFingerprint();
                result.metricNames = rfp.getDissimilarityMetrics();
                result.defaultMetricIndex = rfp.getDefaultMetricIndex();
                result.defaultDissimilarityMetricThresholds =
                        rfp.getDefaultDissimilarityMetricThresholds();
                result.name = rfp.getName();
                result.numOfParam = rfp.getDissimilarityMetricsParamNum();
                result.paramNames = rfp.getDissimilarityMetricsParamNames();
                result.paramRanges = rfp.getDissimilarityMetricsParamRanges();
                result.paramDefault = rfp
                        .getDissimilarityMetricsParamDefault();
                result.paramHelp = rfp.getDissimilarityMetricsParamHelp();
                break;
            case MOLECULES:
            case ANY_STRUCTURES:
                result = getMetricsFromMetricsType();
                break;
            default:
                return null;
        }
        return result;
    }

    /**
     * Every metric's parameter string must split on ':' into exactly six fields: the parameter
     * count, names, ranges, default, default threshold and help. The count and threshold must
     * parse as numbers, otherwise IllegalArgumentException follows. With five enum constants
     * metricNum is 4 and indexes 0 to 3 are filled, from the end down.
     */
    private static JChemSearch.DissimilarityMetrics getMetricsFromMetricsType() {
        MetricsType[] metrics = MetricsType.values();
        final int metricNum = metrics.length - 1; // the last type is not listed
        String[] metricNames = new String[metricNum];
        int[] numOfParams = new int[metricNum];
        String[] paramNames = new String[metricNum];
        String[] paramRanges = new String[metricNum];
        String[] paramDefault = new String[metricNum];
        float[] defaultDissimilarityMetricThresholds = new float[metricNum];
        String[] paramHelp = new String[metricNum];

        for (int i = metricNum - 1; i >= 0; i--) {
            MetricsType mt = metrics[i];
            metricNames[i] = mt.toString();
            String paramStr = mt.getSimpleParamString();
            String[] paramStrV = paramStr.split(":");
            if (paramStrV.length != 6) {
                throw new IllegalArgumentException("Bad number of parameter " +
                        "description entries for metric:" + metricNames[i]);
            }
            try {
                numOfParams[i] = Integer.parseInt(paramStrV[0]);
                defaultDissimilarityMetricThresholds[i] = Float.
                        parseFloat(paramStrV[4]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad number format in the " +
                        "parameter description of metric: " + metricNames[i], e);
            }
            paramNames[i] = paramStrV[1];
            paramRanges[i] = paramStrV[2];
            paramDefault[i] = paramStrV[3];
            paramHelp[i] = paramStrV[5];
        }

        JChemSearch.DissimilarityMetrics result
                = new JChemSearch.DissimilarityMetrics();
        result.name = "Chemical Hashed Fingerprint";
        result.defaultMetricIndex = 0;
        result.metricNames = metricNames;
        result.numOfParam = numOfParams;
        result.paramNames = paramNames;
        result.paramRanges = paramRanges;
        result.paramDefault = paramDefault;
        result.defaultDissimilarityMetricThresholds =
                defaultDissimilarityMetricThresholds;
        result.paramHelp = paramHelp;
        return result;
    }

    public void setInfoToStdError(boolean infoToStdError) {
        this.infoToStdError = infoToStdError;
    }

    /**
     * Replaces the stored options with a new object that clonecopy fills from the argument. A null
     * argument throws NullPointerException. The copy takes effect at the next search through
     * initSearchOptions.
     */
    public void setSearchOptions(JChemSearchOptions options) {
        publicSearchOptions = new JChemSearchOptions(SearchConstants.SUBSTRUCTURE);
        options.clonecopy(publicSearchOptions);
    }

    public JChemSearchOptions getSearchOptions() {
        return publicSearchOptions;
    }

    /**
     * A value of zero or below restores DEFAULT_THREAD_COUNT; for example 0 on an 8-processor
     * machine gives 8. The count is read when startABASThreads next runs, not by a search already
     * running.
     */
    public void setNumberOfProcessingThreads(int threadNum) {
        int newThreadCount = DEFAULT_THREAD_COUNT;
        if (threadNum > 0) {
            newThreadCount = threadNum;
        }
        if (newThreadCount != threadCount) {
            threadCount = newThreadCount;
        }
    }

    private static ExecutorService createExecutor() {
        // Workers run on threads from LicenseThreadFactory, named "JCS Worker " plus a sequence
        // number.
        final ThreadFactory threadFactory
                = new ThreadFactoryBuilder().setNameFormat("JCS Worker %d")
                .setThreadFactory(new LicenseThreadFactory()).build();
        return new ThreadPoolExecutor(0,
                Integer.MAX_VALUE,
                THREAD_IDLE_TIMEOUT_SEC,
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                threadFactory);
    }

    public int getNumberOfProcessingThreads() {
        return threadCount;
    }

    /**
     * cleans the results of the previous search.
     */
    public void cleanResults() {

        // The monitor is reset rather than replaced after the first call, so objects created
        // earlier that hold this instance stay valid.
        if (screenMonitor == null) {
            screenMonitor = new Monitor();
        } else {
            screenMonitor.reset();
        }
        // Asks any earlier run's timing object to stop before a new container replaces the old
        // one.
        if (timeRelated != null) {
            timeRelated.requestStop();
        }
        screenedHandler = new ScreenedHandler();
        clearError();
        // Uses the current runMode, so in progressive mode this installs the default
        // duplicate-filtering handler. A handler given to setProgressiveResultHandler before
        // cleanResults is therefore replaced; set it afterwards.
        createNewResultContainer(runMode);
        resultsCleaned = true;
    }

    /**
     * Returns a human readable string describing the progress of the search
     * process.
     *
     * @return a human readable string describing the progress of the search
     */
    public String getProgressMessage() {
        return progressMessage;
    }

    /**
     * Returns the count of the hits collected so far.
     *
     * @return the count of hits collected
     */
    public int getResultCount() {
        // Reads the live container, so during a run it counts the hits added so far.
        return resultContainer.getResults().size();
    }

    /**
     * True if the maximum number of results has been reached.
     *
     * @return true if the maximum number of results has been reached
     */
    public boolean isMaxResultCountReached() {
        if (timeRelated == null) {
            return false;
        } else {
            return timeRelated.isMaxResultCountReached();
        }
    }

    /**
     * True if the maximum allowed search time reached.
     *
     * @return true if the maximum allowed search time reached
     */
    public boolean isMaxTimeReached() {
        if (timeRelated == null) {
            return false;
        } else {
            return timeRelated.isMaxTimeReached();
        }
    }

    public void setTargetCollection(TargetCollection targetCollection) {
        setTargetCollection = targetCollection;
        targetCollectionInitialized = false;
    }

    /**
     * Returns the total count of targets substructure cache
     * searched. This value takes into account the duplicates in the input
     * table.
     *
     * @return number of targets searched
     */
    public int getScreenedCount() {
        return getScreenedCountTotal();
    }

    /**
     * Returns the number of target molecules processed in the latest search
     *
     * @return the number of processed molecules
     */
    public int getScreenedCountUnique() {
        return screenedHandler.getUniqueScreenedCount();
    }

    public int getScreenedCountTotal() {
        return screenedHandler.getTotalScreenedCount();
    }

    public int[] getScreenedResults() {
        return screenedHandler.getUniqueScreened();
    }

    /**
     * Returns the time needed to screening process in milliseconds.
     *
     * @return milliseconds elapsed for screening
     */
    public long getScreeningTime() {
        return screenMonitor.getTotalTime();
    }

    /**
     * Returns the time taken to find the first hit, measured from the start of
     * the search.
     *
     * @return the time to the first hit in milliseconds
     */
    public long getFirstHitTime() {
        if (timeRelated == null) {
            return 0;
        } else {
            return timeRelated.getFirstHitTime();
        }
    }

    // to disable the standardizer, set this to true (Default is false)
    public void setStandardizationDisabled(boolean disabled) {
        standardizationDisabled = disabled;
    }

    /**
     * The precalculated hashcode of the query structure may be set to avoid
     * recalculation when searching in the same query structure on many
     * different tables.
     */
    public void setPreCalculatedHashCode(int hashCode) {
        preCalculatedHashCode = hashCode;
    }

    /**
     * The precalculated SMILES of the query structure may be set to avoid
     * recalculation when searching in the same query structure on many
     * different tables.
     */
    public void setPreCalculatedSmiles(String smi) {
        preCalculatedSmiles = ByteArrayConverterUtil.convertToByteArray(smi);
        preCalculatedSmilesSet = true;
    }

    public long getSearchTime() {
        if (timeRelated == null) {
            // Before the first run this is the stored value, 0. After a run it is the live elapsed
            // time of the latest run.
            return searchTime;
        } else {
            return getElapsedSearchTime();
        }
    }

    public boolean isTargetMarkush() {
        // Requires setTargetCollection to have been called, since it reads that collection's
        // metadata directly.
        return setTargetCollection.getMetaData().getCollectionType().isMarkush();
    }

    public int getEnumerationCount() {
        // Returns 0 before the first search has built initializedData. Any enumeration failure is
        // logged and reported as a count of 1, as for a single unenumerated query.
        try {
            if (initializedData == null)
                return 0;
            else
                return initializedData.getQueryEnumerator().getEnumerationCount(timeRelated);
        } catch (Exception e) {
            LOG.log(Level.INFO, "Enumeration error", e);
            return 1;
        }
    }

    private JChemSearchOptions initSearchOptions() {
        // A fingerprint query has no structure, so only similarity can use it.
        if (querySetAsFingerprint
                && publicSearchOptions.getSearchType() != SearchConstants.SIMILARITY) {
            throw new IllegalArgumentException(
                    "With the query is set as fingerprint, "
                            + "only similarity search is accepted");
        }
        // A change of search type invalidates the parsed query unless the query is a fingerprint.
        // For example, after setQueryFingerprint the default last options say substructure, the
        // type differs, and queryInitialized stays true.
        if (publicSearchOptions.getSearchType()
                != lastSearchOptions.getSearchType()) {
            queryInitialized = querySetAsFingerprint;
        }
        // A tautomer mode change always forces a reparse.
        if (publicSearchOptions.getTautomerSearch()
                != lastSearchOptions.getTautomerSearch()) {
            queryInitialized = false;
        }
        // lastSearchOptions becomes the snapshot of this search. getHitsAsHitDisplayTool,
        // getHitsAsRgDecomp and getDescriptorHits read it after the search ends.
        publicSearchOptions.clonecopy(lastSearchOptions);
        return lastSearchOptions;
    }

    public void run()
            throws IOException, DatabaseSearchException, PersistenceException {
        // Keeps the container of this run, so the finally block stops the right one even if
        // another thread replaces the field.
        ResultContainer currentResultContainer = resultContainer;
        resultContainer
                .setNonHitCollected(false);
        try {
            if (!resultsCleaned)
                throw new DatabaseSearchException(
                        "Old results must be cleared before starting new search");
            // Cleared before any work, so even a failing run needs cleanResults before the next.
            resultsCleaned = false;
            timeRelated = new MolSetSearchTimeRelated(timer);
            search(currentResultContainer, timeRelated,
                    setTargetCollection);
            // Errors that workers reported through exceptionThrown are rethrown here.
            // LicenseException and MolFormatException keep their own type; others are wrapped.
            if (exception != null) {
                if (exception
                        instanceof LicenseException) {
                    throw(LicenseException) exception;
                } else if (exception
                        instanceof MolFormatException) {
                    throw(MolFormatException) exception;
                } else {
                    throw new DatabaseSearchException(
                            exception);
                }
            }
        } catch (Throwable e) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "", e);
            }
            setError(e);
            currentResultContainer.setError(e);
            setProgressMessage("An error occurred during search");
            DBUtil.propagateNonWrappedExceptions(e);
            throw new DatabaseSearchException(e);
        } finally {
            // Stopping under the container's lock serialises it with other code that holds the
            // same lock.
            synchronized (currentResultContainer) {
                currentResultContainer.stop();
            }

        }
    }

    /**
     * The order matters: options first, because they can invalidate the cached query; then the
     * result limit; then the query, which init needs to decide whether the cached collection data
     * is obsolete.
     */
    private void search(ResultContainer resultContainer,
            MolSetSearchTimeRelated timeRelated,
            TargetCollection targetCollection) throws IOException,
            DatabaseSearchException, PersistenceException {
        JChemSearchOptions searchOptions = initSearchOptions();
        setMaxResultCount(resultContainer, searchOptions);
        MolSetSearchQueryData queryData
                = readQuery(targetCollection.getMetaData().getCollectionType());
        LOG.log(Level.FINER, "After readQuery(): " + getElapsedSearchTime());
        MolSetSearchInitializedData initializedData = init(
                targetCollection.getMetaData(), searchOptions, queryData);
        search1(targetCollection, initializedData, timeRelated,
                resultContainer, queryData);
    }

    /**
     * Similarity and non-hit searches pass 0 to the container. search1 then applies the real limit
     * after the search, so similarity hits can be sorted before they are cut.
     */
    private static void setMaxResultCount(ResultContainer resultContainer,
            JChemSearchOptions searchOptions) {
        int maxResultCount = searchOptions.getMaxResultCount();
        if (searchOptions.getSearchType() == SearchConstants.SIMILARITY
                || searchOptions.isReturnsNonHits()) {
            maxResultCount = 0;
        }
        resultContainer
                .setMaxResultCount(maxResultCount);
    }

    private void search1(TargetCollection targetCollection,
            MolSetSearchInitializedData initializedData,
            MolSetSearchTimeRelated timeRelated,
            ResultContainer resultContainer, MolSetSearchQueryData queryData)
            throws DatabaseSearchException, PersistenceException {
        JChemSearchOptions searchOptions
                = initializedData.getJchemSearchOptions();
        int searchType = searchOptions.getSearchType();
        // Licence and frequency limits are checked before any target is read, so a refused search
        // does no work.
        checkLicense(searchType, initializedData);
        if (infoToStdError || infoLogger.isLoggable(Level.FINE)
                || LOG.isLoggable(Level.FINER)) {
            infoToErrBuf.append("\n").append(new Date()).append("\n");
            // Similarity with a descriptor name is labelled "MD " in front of the type name, for
            // example "MD " plus the similarity name.
            String searchTypeName = searchType == SearchConstants.SIMILARITY
                    && searchOptions.getDescriptorName() != null
                    ? "MD " : "";
            searchTypeName += SearchConstants.SEARCH_TYPE_NAMES[searchType];
            infoToErrBuf.append("Search mode: ").append(searchTypeName).
                    append("\n");
            infoToErrBuf.append("Structure table: ").append(
                    initializedData.getTargetCollectionMetaData().
                            getQualifiedCollectionName()).append("\n");
            String queryCxsmarts = queryData.getQueryCxsmarts();
            if (queryCxsmarts != null && queryCxsmarts.length() > 0) {
                infoToErrBuf.append("Query: ").append(queryCxsmarts).append(
                        "\n");
            }
            infoToErrBuf.append("Standardizer config: ").append(
                    initializedData.getTargetCollectionMetaData()
                            .getStandardizerConfig()).append("\n");
        }
        // An empty duplicate query ends at once with no hits, recording only the elapsed time.
        if (queryData.isEmptyQuery()
                && searchType == SearchConstants.DUPLICATE) {
            searchTime = getElapsedSearchTime();
            screenMonitor.reset();
            return;
        } else if (queryData.isEmptyQuery()) {
            setProgressMessage("Collecting id numbers");
        } else {
            setProgressMessage("Collecting fingerprints");
        }
        try {
            // Enumerated queries go through intersection screening and one searchCore per
            // enumerate. Others take a single searchCore with no preset candidates.
            if (!initializedData.getQueryEnumerator()
                    .isEnumeratedSearch(timeRelated)) {
                searchCore(targetCollection, initializedData, timeRelated,
                        resultContainer, Collections.<SearchContext>emptyList(), null,
                        queryData);
            } else {
                enumeratedSearch(targetCollection, initializedData,
                        timeRelated, resultContainer, queryData);
            }

            // Non-hit mode replaces the hits with the targets that did not match.
            if (searchOptions.isReturnsNonHits()) {
                resultContainer.totalRefresh(
                        calculateNonHitResults(targetCollection, resultContainer, searchType));
            }
            List<ResultContext> results = resultContainer.getResults();
            timeRelated.checkTimeoutOnce();

            // Truncates the results to the maximum count; similarity hits are sorted first.
            int maxResultCount = searchOptions.getMaxResultCount();
            // Reaching the limit flags it even when the container, given 0 for similarity, did not
            // stop. For example, a limit of 100 with 130 similarity hits sorts by similarity and
            // clears indexes 100 to 129.
            if (maxResultCount != 0 && results.size() >= maxResultCount) {
                timeRelated.maxResultCountReached();
            }
            if (timeRelated.isMaxResultCountReached()) {
                if (searchType == SearchConstants.SIMILARITY) {
                    sortSimilarityResults(results);
                }
                if (results.size() > maxResultCount) {
                    results.subList(maxResultCount, results.size()).clear();
                }
                assert results.size() <= maxResultCount;
            }
        } catch (TimeoutChecker.TimeoutReachedException e) {
            return;
        } finally {
            searchTime = timeRelated
                    .getElapsedSearchTime();
            if (searchType == SearchConstants.SIMILARITY) {
                screenMonitor.setTotalTime(searchTime);
            }
            setProgressMessage("Searching finished");
        }
    }

    private List<ResultContext> calculateNonHitResults(TargetCollection targetCollection,
            ResultContainer resultContainer, int searchType) throws PersistenceException {
        // In similarity non-hit mode searchCore marks the container, and its non-hits are returned
        // as they are instead of rescanning every id.
        if (resultContainer.isNonHitCollected()) {
            return resultContainer.getNonHits();
        }
        IntVector allIds =
                TargetCollectionHelper.INSTANCE.getAllIDsAsVector(targetCollection);
        // Only a capacity hint. For example, 10 ids and 3 hits reserve 7 places.
        int expectedSize = allIds.size() -
                resultContainer.getResults().size();
        List<ResultContext> nonHits = new ArrayList<ResultContext>(expectedSize);
        for (int i = 0; i < allIds.size(); i++) {
            int cdId = allIds.get(i);
            if (!resultContainer.isAdded(cdId)) {
                byte[] extraInformation =
                        targetCollection.getExtraInformation(cdId);
                // Non-hits carry 0.0 as their similarity value along with the target's extra
                // information.
                nonHits.add(ContextFactory.createResultContext(cdId, 0.0F, extraInformation));
            }
        }
        return nonHits;
    }

    /**
     * Sorts the results stored in {@code contexts} according to
     * their similarity to the query molecule.
     */
    public static void sortSimilarityResults(List<ResultContext> contexts) {
        // Uses ContextSimilarityComparator; search1 calls it before truncating, so the kept hits
        // are the ones ranked first.
        Collections.sort(contexts, new ContextSimilarityComparator());
    }

    private void searchCore(TargetCollection targetCollection,
            MolSetSearchInitializedData initializedData,
            MolSetSearchTimeRelated timeRelated,
            ResultContainer resultContainer,
            List<SearchContext> enumerationCandidates,
            FirstEnumerateHolder firstEnumerate, MolSetSearchQueryData queryData)
            throws PersistenceException, DatabaseSearchException {
        // Parses and screens the query given here, which is the whole query or one enumerate. In
        // the enumerated case the previous searchCore calls share the container and candidates.
        LOG.log(Level.FINER,
                "Start of searchCore(): " + getElapsedSearchTime());
        ConfigurationContext configContext
                = initQuery(initializedData, timeRelated, queryData);
        LOG.log(Level.FINER, "After initQuery(): " + getElapsedSearchTime());
        JChemSearchOptions searchOptions
                = initializedData.getJchemSearchOptions();
        int searchType = searchOptions.getSearchType();
        // Similarity gets null candidates from getCandidates, and the workers then walk the
        // collection themselves.
        boolean isSimilarityCheckingFromCache
                = searchType == SearchConstants.SIMILARITY;
        CloseableExIterator<SearchContext, PersistenceException>
                candidates = getCandidates(targetCollection,
                initializedData, timeRelated, resultContainer,
                enumerationCandidates, configContext,
                isSimilarityCheckingFromCache, firstEnumerate, queryData);
        LOG.log(Level.FINER, "After getCandidates(): " + getElapsedSearchTime());
        // With no-screen-return-all, no Chemical Terms filter and no formula filter, every
        // candidate is a hit and is added without any workers. An interrupted add is logged and
        // skipped.
        if (initializedData.isNoScreenReturnAll()
                && StringUtil.isBlank(
                searchOptions.getChemTermsFilterOption().getChemTermsFilter())
                && !initializedData.isFormulaSearchEnabled()) {
            while (candidates.hasNext()) {
                SearchContext ctx = candidates.next();
                try {
                    addHit(ctx, resultContainer, timeRelated);
                } catch (InterruptedException e) {
                    if (LOG.isLoggable(Level.INFO)) {
                        LOG.log(Level.INFO,
                                "Adding hit is interrupted, context: " + ctx, e);
                    }
                }
            }
        } else {
            if (searchType == SearchConstants.SIMILARITY) {
                setProgressMessage("Similarity search");
            } else {
                setProgressMessage("Comprehensive search");
            }
            LOG.log(Level.FINER,
                    "Before searchInCache(): " + getElapsedSearchTime());
            // Null candidates, as in similarity search, always start the workers. An empty
            // iterator skips them, as there is nothing to check.
            if (candidates == null || candidates.hasNext()) {
                // Marked only for similarity non-hit searches, so calculateNonHitResults later
                // returns the container's non-hits rather than recomputing them.
                resultContainer
                        .setNonHitCollected(searchOptions.
                                isReturnsNonHits()
                                && searchOptions.getSearchType() == SearchConstants.SIMILARITY);
                searchInCache(targetCollection, initializedData, timeRelated,
                        resultContainer, candidates, queryData, configContext);
            }
            LOG.log(Level.FINER,
                    "After searchInCache(): " + getElapsedSearchTime());
        }
    }

    public void setProgressMessage(String message) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, message);
        }
        progressMessage = message;
    }

    /**
     * Needs a completed search, since it uses the parsed queryData and lastSearchOptions. Hits are
     * loaded without Markush flags or supergraphs and decomposed against the original query.
     */
    public RgDecompResults getHitsAsRgDecomp(
            TargetCollection targetCollection,
            int[] hits, int attachmentType)
            throws SearchException, MolFormatException,
            PersistenceException {

        Molecule[] targets = fetchHitsAsMolecules(targetCollection,
                hits, null, null, null, false);

        RgDecompResults rgDecompResults = new RgDecompResults(
                queryData.getOriginalQuery(),
                targets,
                lastSearchOptions, attachmentType, hits);
        rgDecompResults.run();

        return rgDecompResults;
    }

    /**
     * Fills parallel molecule and source lists through getHitsAsHitDisplayTool, then colours and
     * aligns each target in the same order as idList. Missing targets, or targets where the tool
     * finds no hit, give null at their place.
     */
    public Molecule[] getHitsAsMolecules(TargetCollection targetCollection,
                                         int[] idList, HitColoringAndAlignmentOptions options,
                                         List<String> dataFieldNames, List<Object[]> dataFieldValues)
            throws IOException, SearchException, SupergraphException,
            PersistenceException {
        List<Molecule> molecules = new ArrayList<Molecule>(idList.length);
        List<byte[]> sources = new ArrayList<byte[]>(idList.length);
        HitDisplayTool colorUtil = getHitsAsHitDisplayTool(targetCollection,
                idList, options, dataFieldNames, dataFieldValues, molecules,
                sources);
        List<Molecule> hitsTmp = new ArrayList<Molecule>(idList.length);
        int n = molecules.size();
        for (int x = 0; x < n; x++) {
            if (molecules.get(x) == null) {
                hitsTmp.add(null);
            } else {

                // The source bytes are present only for Markush targets in the colouring branch. A
                // supergraph is passed only when the parsed Markush is searchable.
                CDMarkushFromDB markushFromDB =
                        markushHandlerCache.parseWithCompatibleHandler(sources.get(x));
                Supergraph supergraph;
                if (markushFromDB.isSearchable()) {
                    supergraph = markushFromDB.getSupergraph();
                } else {
                    supergraph = null;
                }
                colorUtil.setMoleculeAndMarkushTarget(molecules.get(x), supergraph);
                Molecule[] currentHits = colorUtil.getHits(-1);
                hitsTmp.add(
                        currentHits.length == 0 ? null : currentHits[0]);
            }
        }
        return hitsTmp.toArray(new Molecule[hitsTmp.size()]);
    }

    /**
     * Picks one of three paths: descriptor similarity gives uncoloured molecules with descriptor
     * atom sets; colouring options with a structure query give a real HitDisplayTool; all other
     * cases give an inert tool. molecules and sources receive one entry per id, in idList order.
     */
    public HitDisplayTool getHitsAsHitDisplayTool(
            TargetCollection targetCollection, int[] idList,
            HitColoringAndAlignmentOptions options,
            List<String> dataFieldNames, List<Object[]> dataFieldValues,
            List<? super Molecule> molecules, List<byte[]> sources) throws IOException, PersistenceException {
        int searchType = lastSearchOptions.getSearchType();
        boolean descriptorSimilarity
                = searchType == SearchConstants.SIMILARITY && lastSearchOptions.
                getDescriptorName() != null;
        // Descriptor hits have no substructure match to colour, so colouring and alignment are
        // turned off in the caller's options object.
        if (descriptorSimilarity) {
            if (options != null) {
                options.setColoringEnabled(false);
                options.setAlignmentMode(0);
            }
            return getDummyHitDisplayToolForTargets(getDescriptorHits(
                    targetCollection, idList, options, dataFieldNames,
                    dataFieldValues), molecules, sources);
        } else if (options != null && !lastSearchOptions.isReturnsNonHits()
                && !queryData.isEmptyQuery()) {
            int idListLength = idList.length;
            boolean[] isMarkush = new boolean[idListLength];
            // isMarkush is filled in by fetchSources, one flag per id, and decides below how each
            // source is parsed.
            byte[][] sourcesArray = targetCollection.fetchSources(
                    idList, dataFieldNames, dataFieldValues,
                    isMarkush, true);
            MolSearchOptions msOptions = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
            lastSearchOptions.clonecopy(msOptions);
            // Markush matching is enabled when the table holds Markush structures, so the display
            // tool can map the query onto them.
            if (isTargetMarkush()) {
                msOptions.setMarkushEnabled(true);
            }
            HitDisplayTool colorUtil = new HitDisplayTool(options,
                    msOptions, queryData.getOriginalQuery(),
                    initializedData.getQueryTargetStandardizer().
                            getQueryStandardizer());
            Map<Integer, ResultContext> contextMap =
                    new HashMap<Integer, ResultContext>();
            // Only similarity results carry dissimilarity values, so only then does the map get
            // filled; otherwise contextMap.get returns null and no property is added.
            if (lastSearchOptions.getSearchType() == SearchConstants.SIMILARITY) {
                for(ResultContext ctx : resultContainer.getResults()){
                    contextMap.put(ctx.getCdId(), ctx);
                }
            }
            for (int x = 0; x < idListLength; x++) {
                if (sourcesArray[x] == null) {
                    molecules.add(null);
                    sources.add(null);
                } else {
                    Molecule dbMol;
                    // Superstructure hits are rebuilt from the index entry of the cd id rather
                    // than parsed from the fetched source.
                    if (lastSearchOptions.getSearchType() == SearchConstants.SUPERSTRUCTURE) {
                        ChemicalStructure cs = TargetCollectionHelper.INSTANCE.getMolecule(
                                targetCollection,
                                targetCollection.getIndexEntry(targetCollection.findIndexOfCdId(idList[x])),
                                null);
                        dbMol = cs.asMolecule();
                    } else {
                        dbMol = getMolecule(sourcesArray[x], isMarkush[x]);
                    }
                    addSimilarityValuesAsProperties(dbMol, contextMap.get(idList[x]));
                    molecules.add(dbMol);
                    // Raw bytes are kept only for Markush targets, so getHitsAsMolecules can
                    // rebuild their supergraph.
                    sources.add(isMarkush[x] ? sourcesArray[x] : null);
                }
            }
            return colorUtil;
        } else {
            return getDummyHitDisplayToolForTargets(fetchHitsAsMolecules(
                    targetCollection, idList, dataFieldNames, dataFieldValues,
                    null, false), molecules, sources);
        }
    }

    private HitDisplayTool getDummyHitDisplayToolForTargets(Molecule[] hits,
                                                            List<? super Molecule> molecules, List<byte[]> sources) {
        // Colouring is off and there is no query or standardizer, so this tool only wraps the
        // already loaded molecules. Each of them gets a null source.
        HitColoringAndAlignmentOptions options =
                new HitColoringAndAlignmentOptions();
        options.setColoringEnabled(false);
        options.setAlignmentMode(0);
        HitDisplayTool result =
                new HitDisplayTool(options,
                        new MolSearchOptions(SearchConstants.SUBSTRUCTURE), null,
                        null);
        for (int i = 0; i < hits.length; i++) {
            Molecule h = hits[i];
            molecules.add(h);
            sources.add(null);
        }
        return result;
    }

    /**
     * Stores the dissimilarity as a string property named "dissimilarity", only for similarity
     * searches with a known result context.
     */
    private void addSimilarityValuesAsProperties(Molecule dbMol, ResultContext ctx){
        if(lastSearchOptions.getSearchType() == SearchConstants.SIMILARITY && ctx!=null){
            float dissim = ctx.getDissimiliraty();
            dbMol.setProperty("dissimilarity", Float.toString(dissim));
        }
    }
    private Molecule[] getDescriptorHits(TargetCollection targetCollection,
                                         int[] hitIndexes, HitColoringAndAlignmentOptions options,
                                         List<String> dataFieldNames, List<Object[]> dataFieldValues) throws MolFormatException, PersistenceException {

        Molecule[] molecules = fetchHitsAsMolecules(targetCollection, hitIndexes,
                dataFieldNames, dataFieldValues, null, false);
        // Atom-set colouring needs the descriptor rebuilt from the table's stored MD type and
        // settings, overridden by the search's descriptor config when one is given.
        if (options != null && options.isColoringEnabled()) {
            JChemSearchOptions searchOptions = lastSearchOptions;
            StructureCollectionMdMetaData mdMetaData
                    = targetCollection.getMetaData().getMdMetaData(
                    searchOptions.getDescriptorName());
            final MolecularDescriptor descriptor
                    = DescriptorSimilarityFilter.createMD(
                    searchOptions.getDescriptorConfig(),
                    mdMetaData.getMDType(),
                    mdMetaData.getMDSettings());
            if (searchOptions.getDescriptorConfig() != null) {
                descriptor.setScreeningConfiguration(
                        searchOptions.getDescriptorConfig());
            }
            Color[] atomSetColors = descriptor.getAtomSetColors();
            for (int i = 0; i < molecules.length; i++) {
                Molecule mol = molecules[i];
                MDocument doc = new MDocument(mol);
                if (atomSetColors != null) {
                    // Copies the descriptor's colours into set indexes 0 to 63 of each molecule's
                    // document, skipping unset entries.
                    for (int x = 0; x < 64; x++) {
                        Color color = atomSetColors[x];
                        if (color != null) {
                            doc.setAtomSetRGB(x, color.getRGB());
                        }
                    }
                }
                // Entry x of the returned array is the set number of atom x. A null array leaves
                // the molecule's sets as they are.
                int[] setIndexes = descriptor.getAtomSetIndexes(mol);
                if (setIndexes != null) {
                    for (int x = 0; x < setIndexes.length; x++) {
                        int index = setIndexes[x];
                        mol.getAtom(x).setSetSeq(index);
                    }
                }
            }
        }
        return molecules;
    }

    /**
     * Positions without a source stay null in the result. A null isMarkush array means every
     * source is parsed as an ordinary molecule.
     */
    private Molecule[] fetchHitsAsMolecules(TargetCollection targetCollection,
                                            int[] idList, List<String> dataFieldNames, List<Object[]> dataFieldValues,
                                            boolean[] isMarkush, boolean getSupergraph) throws MolFormatException, PersistenceException {

        byte[][] sources = targetCollection.fetchSources(
                idList, dataFieldNames, dataFieldValues, isMarkush, getSupergraph);
        int count = sources.length, x;
        Molecule[] mols = new Molecule[count];
        for (x = 0; x < count; x++) {
            byte[] source = sources[x];
            if (source != null) {
                mols[x] = getMolecule(source, isMarkush != null
                        && isMarkush[x]);
            }
        }
        return mols;
    }

    private MolSetSearchQueryData readQuery(StructureCollectionType collectionType)
            throws MolFormatException {
        // The cached query is reused until a setter or initSearchOptions clears queryInitialized.
        // Note that the cached data was built with the options of its first parse.
        if (queryInitialized) {
            return queryData;
        }
        // The molecule wins over the string. A null molecule together with a null string, as after
        // setQueryStructure(""), falls back to an empty molecule.
        if (inputQueryMol != null) {
            queryData = new MolSetSearchQueryData(inputQueryMol,
                    lastSearchOptions, collectionType);
        } else if (inputQueryString != null) {
            queryData = new MolSetSearchQueryData(inputQueryString,
                    lastSearchOptions, collectionType);
        } else {
            queryData = new MolSetSearchQueryData(createEmptyMolecule(),
                    lastSearchOptions, collectionType);
        }
        queryInitialized = true;
        return queryData;
    }

    private ConfigurationContext initQuery(
            MolSetSearchInitializedData initializedData,
            MolSetSearchTimeRelated timeRelated, MolSetSearchQueryData queryData)
            throws DatabaseSearchException, PersistenceException {
        JChemSearchOptions searchOptions
                = initializedData.getJchemSearchOptions();
        ConfigurationContext configContext
                = new ConfigurationContext(searchOptions);
        // A fingerprint query skips standardization, hashing and the index entry, and the same
        // array serves as both fingerprints.
        if (queryData.isQueryAsFingerPrint()) {
            configContext.setFingerprintInInts(queryData.getQueryFp());
            configContext.setFingerprintNoRings(queryData.getQueryFp());
            return configContext;
        }
        int searchType = searchOptions.getSearchType();
        StructureCollectionType collectionType
                = initializedData.getTargetCollectionMetaData().
                getCollectionType();
        if (!queryData.isEmptyQuery()) {
            // Markush tables reject queries with undefined R-atoms when the undefined R-atom
            // matching-group option is on.
            if (searchOptions.isUndefinedRAtomMatchingGroup()
                    && collectionType
                    == StructureCollectionType.MARKUSH_LIBRARIES
                    && SearchUtil.hasUndefinedRAtom(
                    queryData.getQueryMol())) {
                throw new IllegalArgumentException("Undefined R-atom matching "
                        + "group is not supported for Markush tables. Please "
                        + "choose \"any atom\" option for undefined "
                        + "R-atom matching.");
            }
            // Standardization changes the query molecule in place. It is skipped for descriptor
            // searches and enumerated queries, and when the caller disabled it.
            if (!standardizationDisabled
                    && searchOptions.getDescriptorName() == null
                    && !initializedData.getQueryEnumerator().isEnumeratedSearch(timeRelated)) {
                initializedData.getQueryTargetStandardizer().
                        standardizeQuery(queryData.getQueryMol());
            }
        }
        SearchUtil.checkNotNullQuery(queryData.getQueryMol());
        boolean isGenericTautomerSearch
                = initializedData.isGenericTautomerSearch();
        // Generic tautomer search compares hashes of the generic tautomer instead of screening
        // fingerprints, so no fingerprints are computed for it.
        if (!isGenericTautomerSearch) {
            // index 0 holds the fingerprint without rings, index 1 the fingerprint in ints
            int[][] fingerprints = getFingerprint(
                    queryData.getQueryMol(),
                    initializedData, timeRelated, queryData);
            if (fingerprints != null) {
                configContext.setFingerprintInInts(fingerprints[1]);
                configContext.setFingerprintNoRings(fingerprints[0]);
            }

        }
        if (searchType == SearchConstants.FULL_FRAGMENT
                && isGenericTautomerSearch) {
            Molecule hashMolecule = calcGenericTautomer(queryData.getQueryMol());
            configContext.setTautomerFragmentWiseHash(
                    HashCodeUtil.getFragmentWiseHash(hashMolecule, collectionType));
        }
        // The query's index entry uses cd id -1, so it cannot equal a real target id. Its hash and
        // search structure are set only when hash screening or duplicate matching needs them.
        MutableMolIndexEntry qIE = new MutableMolIndexEntry(-1);
        if (searchType == SearchConstants.DUPLICATE
                || queryData.isHashCodeScreeningForFull()) {
            int hash;
            if (initializedData.isGenericTautomerSearch()) {
                Molecule hashMolecule = calcGenericTautomer(queryData.getQueryMol());
                hash = HashCodeUtil.getHashCode(hashMolecule, collectionType);
            } else {
                // getFingerprint already ran above and returned null while a precalculated hash
                // was set; getHashCode now consumes that hash. The next search computes both
                // again.
                hash = getHashCode(queryData.getQueryMol(), collectionType);
            }
            qIE.setHash(hash);
            if (searchType == SearchConstants.DUPLICATE) {
                // A caller-supplied SMILES replaces the persister output. Markush queries get no
                // search structure, so isMatching cannot take its equal-structure shortcut for
                // them.
                if (preCalculatedSmilesSet) {
                    qIE.setSearchStructure(preCalculatedSmiles);
                } else if (!queryData.isMarkushQuery()) {
                    MoleculePersister mp =
                            new MoleculePersister(queryData.getQueryMol());
                    if (mp.getStringRepresentation() != null) {
                        qIE.setSearchStructure(
                                ByteArrayConverterUtil.convertToByteArray(
                                        mp.getStringRepresentation()));
                        qIE.setFlags(mp.getFlags());
                    }
                }
            }
        }
        configContext.setQueryIndexEntry(qIE);
        return configContext;
    }

    /**
     * Any failure while building the generic tautomer is logged and rethrown as
     * DatabaseSearchException.
     */
    private Molecule calcGenericTautomer(Molecule mol) throws
            DatabaseSearchException {
        try {
            return TautomerUtil.createGenericTautomer(mol, 4);
        } catch (Exception e) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "", e);
            }
            throw new DatabaseSearchException(e);
        }
    }

    /**
     * Options are checked even when the collection data is reused, so an unsupported combination
     * always fails before searching.
     */
    private MolSetSearchInitializedData init(
            TargetCollectionMetaData targetCollectionMetaData,
            JChemSearchOptions searchOptions, MolSetSearchQueryData queryData)
            throws DatabaseSearchException, PersistenceException {
        MolSetSearchInitializedData initializedData = initCollection(
                targetCollectionMetaData, searchOptions, queryData);
        checkAllowedOptions(targetCollectionMetaData,
                searchOptions, queryData);
        return initializedData;
    }

    private MolSetSearchInitializedData initCollection(
            TargetCollectionMetaData targetCollectionMetaData,
            JChemSearchOptions searchOptions, MolSetSearchQueryData queryData)
            throws DatabaseSearchException {
        // Rebuilding happens for a new collection or when the cached data reports itself obsolete
        // for these options, metadata and query.
        if (targetCollectionInitialized && !initializedData.isObsolete(
                searchOptions, targetCollectionMetaData, queryData)) {
            return initializedData;
        }
        MolSetSearchInitializedData molSetSearchInitializedData
                = new MolSetSearchInitializedData(searchOptions,
                targetCollectionMetaData, queryData);
        // The options are marked clean right after the data is built from them, so a later
        // isObsolete check can detect new changes.
        searchOptions.setDirty(false);
        initializedData = molSetSearchInitializedData;

        if (LOG.isLoggable(Level.FINER)){
            logAtFinerLevelCollectionInitialization(initializedData);
        }
        targetCollectionInitialized = true;
        return initializedData;
    }

    private void logAtFinerLevelCollectionInitialization(
            MolSetSearchInitializedData initializedData) {
        TargetCollectionMetaData targetCollectionMetaData =
                initializedData.getTargetCollectionMetaData();

        LOG.log(Level.FINER,
                "structureTable="
                        + targetCollectionMetaData
                        .getQualifiedCollectionName()
                        + ", tableType="
                        + targetCollectionMetaData
                        .getCollectionType()
                        + ", noScreenReturnAll="
                        + initializedData
                        .isNoScreenReturnAll()
                        + ", tautomerDuplicateSearchTable="
                        + targetCollectionMetaData
                        .isTautomerDuplicateFilteringEnabled()
                        + ", markushTable="
                        + (targetCollectionMetaData
                        .getCollectionType()
                        == StructureCollectionType.MARKUSH_LIBRARIES)
                        + ", reactionTable="
                        + (targetCollectionMetaData
                        .getCollectionType()
                        == StructureCollectionType.REACTIONS)
                        + ", cfpCount="
                        + initializedData.getCfpCount()
                        + ", structuralFPCount="
                        + initializedData.getStructuralFPCount()
                        + ", fpCount="
                        + initializedData.getFpCount()
                        + ", numberOfOnes="
                        + targetCollectionMetaData
                        .getNumberOfOnes()
                        + ", numberOfEdges="
                        + targetCollectionMetaData
                        .getNumberOfEdges()
                        + ", keys="
                        + targetCollectionMetaData
                        .getStructuralKeys()
                        + ", absStereoMode="
                        + initializedData.getAbsStereoMode());
    }

    /**
     * Calculates the fingerprints of the given query molecule. Returns null for
     * full search on Markush tables and when a precalculated hash code is set.
     * For similarity search on reaction tables the reaction fingerprint of the
     * query is generated too.
     *
     * @param mol
     *            the query molecule
     * @return an array containing two integer arrays: the first one is the
     *         fingerprint without rings, the second one the fingerprint in ints.
     */
    private int[][] getFingerprint(Molecule mol,
                                   MolSetSearchInitializedData initializedData,
                                   MolSetSearchTimeRelated timeRelated,
                                   MolSetSearchQueryData queryData) throws PersistenceException,
            DatabaseSearchException {
        StructureCollectionType collectionType =
                initializedData.getTargetCollectionMetaData().
                        getCollectionType();
        JChemSearchOptions searchOptions = initializedData.getJchemSearchOptions();
        // Duplicate search on Markush tables uses hashes only, and a precalculated hash also means
        // no fingerprint is needed.
        if (searchOptions.getSearchType() == SearchConstants.DUPLICATE
                && collectionType == StructureCollectionType.MARKUSH_LIBRARIES) {
            return (int[][]) null;
        }
        if (preCalculatedHashCode != null) {
            return (int[][]) null;
        } else {
            // Structural keys are checked only for plain queries, not for Markush or enumerated
            // ones.
            boolean checkForStructuralKey = !(queryData.isMarkushQuery())
                    && !(initializedData.getQueryEnumerator().isEnumeratedSearch(timeRelated));
            // The must-fragment is screened for every type except superstructure, and for
            // duplicate only when the collection type allows it. Superstructure always screens the
            // whole molecule.
            boolean mustFragmentForScreen = (searchOptions.getSearchType() != SearchConstants.DUPLICATE
                    || HashCodeUtil.hasOnlyMustFragmentForScreen(
                    collectionType.getTableTypeConstant()))
                    && searchOptions.getSearchType() != SearchConstants.SUPERSTRUCTURE;
            Molecule molToScreen = mustFragmentForScreen ?
                    SearchUtil.getMustFragment(mol) : mol;

            int[][] fingerprints = initializedData.getCombinedFp().getCombinedFingerprints(
                    molToScreen, queryData.getInputQueryString(),
                    queryData.isQueryModeBoolean(), checkForStructuralKey, true,
                    collectionType != StructureCollectionType.MARKUSH_LIBRARIES).getBothFingerPrints();
            // For reaction similarity the reaction fingerprint held in initializedData is
            // generated as a side effect. A generation failure is logged, and the structural
            // fingerprints are still returned.
            if (collectionType.isReaction() && searchOptions.getSearchType() == SearchConstants.SIMILARITY) {
                try {
                    initializedData.getReactionFingerprint().generate(queryData.getQueryMol());
                } catch (MDGeneratorException e) {
                    if (LOG.isLoggable(Level.SEVERE)) {
                        LOG.log(Level.SEVERE, "", e);
                    }
                }
            }
            return fingerprints;
        }
    }

    private int getHashCode(Molecule mol, StructureCollectionType
            collectionType) {
        int hashCode;

        // Used once and then cleared, so searching another table with the same instance recomputes
        // the hash unless the caller sets it again.
        if (preCalculatedHashCode != null) {
            hashCode = preCalculatedHashCode;
            preCalculatedHashCode = null;
        } else {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Calling molecule persister: mol=" + mol + "");
            }
            hashCode = HashCodeUtil.getHashCode(mol, collectionType);
        }
        return hashCode;
    }

    private CloseableExIterator<SearchContext, PersistenceException> getCandidates(
            TargetCollection targetCollection,
            MolSetSearchInitializedData initializedData,
            MolSetSearchTimeRelated timeRelated,
            ResultContainer resultContainer,
            List<SearchContext> enumerationCandidates,
            ConfigurationContext configContext,
            boolean isSimilarityCheckingFromCache,
            FirstEnumerateHolder firstEnumerate,
            MolSetSearchQueryData queryData)
            throws DatabaseSearchException, PersistenceException {
        // Screening time covers only the preparation of candidates here. The monitor is stopped in
        // finally even when preparation throws.
        screenMonitor.start();
        try {
            LOG.log(Level.FINER, "Start of getScreened(): "
                    + getElapsedSearchTime());
            int searchType = initializedData.getJchemSearchOptions()
                    .getSearchType();
            boolean isScreening = searchType != SearchConstants.NO_SCREEN;
            boolean isHashScreeningFromDB
                    = isScreening && (searchType == SearchConstants.DUPLICATE ||
                    queryData.isHashCodeScreeningForFull());
            assert targetCollection != null;
            assert initializedData.getFpCount() == targetCollection.getMetaData().
                    getNumberOfChemicalHashedFPColumns()
                    + targetCollection.getMetaData().getNumberOfStructuralFPColumns();
            LOG.log(Level.FINER, "Start of conditions: "
                    + getElapsedSearchTime());
            // Duplicate search and full search with hash screening filter by the stored standard
            // hash, or by the tautomer hash in generic tautomer search.
            if (isHashScreeningFromDB) {
                FilteringOptions.HashScreeningMode screeningMode
                        = initializedData.
                        isGenericTautomerSearch()
                        ? FilteringOptions.HashScreeningMode.
                        PERSIST_TAU_HASH_EQUALITY
                        : FilteringOptions.HashScreeningMode.
                                PERSIST_STD_HASH_EQUALITY;
                configContext.setFilteringOptions(new FilteringOptions(
                        screeningMode));
            }
            if (!isHashScreeningFromDB
                    && initializedData.getQueryEnumerator().isEnumeratedSearch(timeRelated)) {

                // The first enumerate uses the intersection-screened candidates as they are. Later
                // enumerates drop ids that earlier enumerates already added, so no target is
                // checked again after it became a hit.
                if (firstEnumerate.isFirstEnumerate) {
                    firstEnumerate.isFirstEnumerate = false;
                    return CloseableExIterators.asIterator(enumerationCandidates);
                }
                List<SearchContext> newScreenCandidates =
                        new ArrayList<SearchContext>(enumerationCandidates.size());
                for (SearchContext ctx : enumerationCandidates) {
                    if (!resultContainer.isAdded(ctx.getCdId())) {
                        newScreenCandidates.add(ctx);
                    }
                }
                return CloseableExIterators.asIterator(newScreenCandidates);

            } else {
                // Similarity returns null here; startABASThreads then feeds the workers without a
                // screen worker.
                return searchType != SearchConstants.SIMILARITY
                        ? targetCollection.createSearchContexts(configContext)
                        : null;
            }
        } finally {
            screenMonitor.stop();
        }
    }

    /**
     * Checks whether the given target entry matches the query.
     */
    static SearchFilterResult isMatching(TargetCollection targetCollection,
            MolIndexEntry tIndexEntry,
            QueryTargetStandardizer qtStandardizer,
            MolSearchOptions searchOptions,
            boolean isFormulaSearchEnabled,
            FormulaSearch formulaSearch, SearchFilter theFilter,
            InputContext configContext) throws DatabaseSearchException, PersistenceException {
        Supplier<ChemicalStructure> targetMoleculeSupplier =
                createTargetMoleculeSupplier(targetCollection, qtStandardizer, tIndexEntry);
        try {
            if (searchOptions.getSearchType() == SearchConstants.DUPLICATE) {
                ChemicalStructure targetMolecule = targetMoleculeSupplier.get();
                if (targetMolecule instanceof SuperGraphWrapper) {
                    Supergraph supergraph = ((SuperGraphWrapper) targetMolecule).asSuperGraph();
                    targetMolecule = new MoleculeGraphWrapper(supergraph.getConvertedMarkush());
                    targetMoleculeSupplier = createChemStructSupplier(targetMolecule);
                } else if (IndexComparator.searchStructureEquals(
                        configContext.getQueryIndexEntry(), tIndexEntry)) {
                    return SearchFilterResult.HIT;
                }
            }
            if (isFormulaSearchEnabled) {
                formulaSearch.setTarget(targetMoleculeSupplier.get().asMolecule().getFormula());
                if (!formulaSearch.isMatching()) {
                    return SearchFilterResult.NOT_HIT;
                }
            }
            int cd_id = tIndexEntry.getCdId();
            try {
                return theFilter.accept(cd_id, targetMoleculeSupplier, tIndexEntry);
            } catch (FilterException e) {
                // An UnsupportedQueryException cause is rethrown as it is; every other filter
                // failure is wrapped with the target's cd id.
                Throwables.propagateIfInstanceOf(e.getCause(), UnsupportedQueryException.class);
                throw new DatabaseSearchException("Error during filtering molecule with cd_id " + cd_id, e);
            }

        } catch (SupplierException e) {
            // The supplier wrapped a PersistenceException in SupplierException to pass it through
            // Supplier.get; the cause is turned back into a PersistenceException here.
            LOG.finest("Exception caught: " + e);
            throw new PersistenceException(e.getCause());
        }
    }

    private static Supplier<ChemicalStructure> createTargetMoleculeSupplier(
            final TargetCollection targetCollection,
            final QueryTargetStandardizer qtStandardizer,
            final MolIndexEntry tIndexEntry) {
        // Memoized, so the first get loads and standardizes the target and later gets return the
        // same structure.
        Supplier<ChemicalStructure> targetMoleculeSupplier =
                Suppliers.memoize(new Supplier<ChemicalStructure>() {
                    @Override
                    public ChemicalStructure get() {
                        try {
                            return TargetCollectionHelper.INSTANCE.getMolecule(targetCollection,
                                    tIndexEntry, qtStandardizer);
                        } catch (PersistenceException e) {
                            throw new SupplierException(e);
                        }
                    }
                });
        return targetMoleculeSupplier;
    }

    private void searchInCache(
            TargetCollection targetCollection,
            MolSetSearchInitializedData initializedData,
            MolSetSearchTimeRelated timeRelated,
            ResultContainer resultContainer,
            CloseableExIterator<SearchContext, PersistenceException> candidates,
            MolSetSearchQueryData queryData, ConfigurationContext configContext)
            throws DatabaseSearchException {
        // Blocks until every worker ends, normally or through stop, so run reads the results only
        // after the workers finish.
        startABASThreads(targetCollection, initializedData, timeRelated,
                resultContainer, candidates, queryData, configContext);
        workerManager.waitThreads();
    }

    /**
     * Records the hit time on each call, even after the limit is reached. Once the container
     * refuses an add, the flag stops later additions without calling the container again.
     */
    static void addHit(ResultContext resultContext,
            ResultContainer resultContainer,
            MolSetSearchTimeRelated timeRelated)
            throws InterruptedException {
        assert resultContext != null;
        timeRelated.setHitTime();
        if (!timeRelated.isMaxResultCountReached()) {
            try {
                resultContainer.add(resultContext);
            } catch (ResultContainer.MaxResultCountReachedException
                    maxResultCountReachedException) {
                timeRelated.maxResultCountReached();
            }
        }
    }

    private void startABASThreads(
            TargetCollection targetCollection,
            MolSetSearchInitializedData initializedData,
            MolSetSearchTimeRelated timeRelated,
            ResultContainer resultContainer,
            CloseableExIterator<SearchContext, PersistenceException> candidates,
            MolSetSearchQueryData queryData, ConfigurationContext configContext)
            throws DatabaseSearchException {
        JChemSearchOptions searchOptions = initializedData.getJchemSearchOptions();
        int searchType = searchOptions.getSearchType();
        // Markush targets go one at a time and ordinary ones 25 at a time. Similarity overrides
        // both with 1000.
        int packageSize = initializedData.isMarkushTable()
                ? MARKUSH_PACKAGE_SIZE : GENERAL_PACKAGE_SIZE;
        if (searchType == SearchConstants.SIMILARITY) {
            packageSize = 1000;
        }
        int priority = Thread.currentThread().getPriority();
        // Replaced on each search. stop and the IWorkerEventHandler callbacks act on the latest
        // manager.
        workerManager = new ExecutorBasedWorkerManager(ABAS_EXECUTOR, this);
        int workerCount;
        if (searchType != SearchConstants.DUPLICATE) {
            workerCount = threadCount;
        } else {
            workerCount = 1;
        }

        ScreenedQueueHandler screenedQueueHandler = null;
        // With candidates, a single screen worker fills one queue that all ABAS workers share.
        if (candidates != null) { //screening is needed
            screenedQueueHandler = new ScreenedQueueHandler(workerCount, packageSize);

            ScreenWorker screenThread = new ScreenWorker(
                    candidates, queryData,
                    screenedQueueHandler, screenedHandler, screenMonitor,
                    targetCollection,
                    searchOptions, configContext, initializedData,
                    resultContainer, this);
            workerManager.add(screenThread);
        }
        boolean hasChemTermsFilter
                = searchOptions.getChemTermsFilter() != null;
        // True for search type 1, or for a substructure query that is a structural key, when
        // neither a Chemical Terms nor a formula filter is set. It is passed on to the ABAS
        // workers.
        boolean isABASNotNeeded
                = (searchType == 1
                || (initializedData.getCombinedFp().queryIsKey()
                        && searchType == SearchConstants.SUBSTRUCTURE))
                && !hasChemTermsFilter
                && !initializedData.isFormulaSearchEnabled();

        BlockingQueue<Iterable<MolIndexEntry>> descriptorScreenedQueue
                = getDescriptorScreenedQueue(targetCollection, searchOptions);

        // Without a screen worker each thread gets its own share of the collection, split by
        // thread id and worker count, unless the shared descriptor queue exists.
        for (int threadId = 0; threadId < workerCount; threadId++) {
            ThreadData threadData = new ThreadData(targetCollection, timeRelated,
                    threadId, initializedData, queryData.getQueryMol(), configContext, workerCount);
            BlockingQueue<Iterable<MolIndexEntry>> screenedQueue;
            try {
                if (screenedQueueHandler != null) {
                    screenedQueue = screenedQueueHandler.getScreenedQueue( );
                } else if (descriptorScreenedQueue == null) {
                    screenedQueue
                            = new EquallyDividedTargetCollectionEntryQueue(
                            targetCollection, threadId,
                            workerCount,
                            searchOptions.getDescriptorName());
                } else {
                    screenedQueue = descriptorScreenedQueue;
                }
            } catch (Exception e) {
                throw new DatabaseSearchException(e);
            }

            ABASWorker at = new ABASWorker(threadData, priority, screenedQueue,
                    resultContainer, isABASNotNeeded, this);
            workerManager.add(at);
        }
        workerManager.start();
    }

    private BlockingQueue<Iterable<MolIndexEntry>> getDescriptorScreenedQueue(
            TargetCollection targetCollection, JChemSearchOptions searchOptions)
            throws DatabaseSearchException {
        BlockingQueue<Iterable<MolIndexEntry>> descriptorScreenedQueue = null;
        // A single serial queue is made only for descriptor similarity when descriptor caching is
        // disabled, and every worker then reads that same queue.
        if (searchOptions.getSearchType() == SearchConstants.SIMILARITY
                && searchOptions.getDescriptorName() != null
                && !MixedTargetCollection.isDescriptorCachingEnabled()) {

            try {
                descriptorScreenedQueue
                        = new SerialTargetCollectionEntryQueue(
                        targetCollection, searchOptions.getDescriptorName());
            } catch (PersistenceException e) {
                throw new DatabaseSearchException(e);
            }
        }
        return descriptorScreenedQueue;
    }

    /**
     * Hashing needs atomic numbers 1 to 109 and bond types 1 to 4. A null molecule, an atom
     * outside that range or a bond outside that range returns false.
     */
    static boolean hashCodeApplicable(Molecule mol) {
        if (mol == null) {
            return false;
        }
        int atomCount = mol.getAtomCount();
        int x;
        for (x = 0; x < atomCount; x++) {
            MolAtom atom = mol.getAtom(x);
            int atomType = atom.getAtno();
            if (atomType > 109 || atomType == 0) {
                return false;
            }
        }
        int bondCount = mol.getBondCount();
        for (x = 0; x < bondCount; x++) {
            MolBond bond = mol.getBond(x);
            int bondType = bond.getType();
            if (bondType > 4 || bondType == 0) {
                return false;
            }
        }
        return true;
    }

    private void enumeratedSearch(TargetCollection targetCollection,
            MolSetSearchInitializedData initializedData,
            MolSetSearchTimeRelated timeRelated, ResultContainer resultContainer, MolSetSearchQueryData queryData)
            throws PersistenceException, DatabaseSearchException {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "Start of enumeratedSearch(): " + getElapsedSearchTime());
        }

        // Candidates are screened once against the intersection of all enumerates, then reused for
        // every enumerate.
        List<SearchContext> enumerationCandidates = doIntersectionScreening(targetCollection, initializedData,
                timeRelated, queryData);

        FirstEnumerateHolder firstEnumerate = new FirstEnumerateHolder();
        int enumCount = 0;
        for (Molecule enumQuery
                : initializedData.getQueryEnumerator().
                getQueryEnumerates(timeRelated)) {
            enumCount++;
            if (LOG.isLoggable(Level.FINER)) {
                LOG.log(Level.FINER, enumCount + ". enumerated query in "
                        + "JChemSearch: " + exportToCxsmarts(enumQuery));
            }
            // Each enumerate gets its own query data, built with the shared initialized options
            // and collection type.
            MolSetSearchQueryData enumeratedQueryData
                    = new MolSetSearchQueryData(enumQuery,
                    initializedData.getJchemSearchOptions(),
                    initializedData.getTargetCollectionMetaData().
                            getCollectionType());
            searchCore(targetCollection, initializedData, timeRelated, resultContainer, enumerationCandidates,
                    firstEnumerate, enumeratedQueryData);
            if (LOG.isLoggable(Level.FINER)) {
                LOG.log(Level.FINER, "Screened count: "
                        + screenedHandler.getLatestScreenedCount());
            }

        }
    }

    private List<SearchContext> doIntersectionScreening(TargetCollection targetCollection,
            MolSetSearchInitializedData initializedData,
            MolSetSearchTimeRelated timeRelated,
            MolSetSearchQueryData queryData)
            throws PersistenceException, DatabaseSearchException {

        List<Molecule> enumerates = initializedData.getQueryEnumerator().
                getQueryEnumerates(timeRelated);
        JChemSearchOptions searchOptions =
                initializedData.getJchemSearchOptions();
        // Loads every search context into memory, with options but no fingerprint, before any
        // screening.
        CloseableExIterator<SearchContext, PersistenceException> searchContexts
                = targetCollection.createSearchContexts(new ConfigurationContext(searchOptions));
        List<SearchContext> baseCandidates = new ArrayList<SearchContext>();
        while (searchContexts.hasNext()) {
            baseCandidates.add(searchContexts.next());
        }
        int searchType = searchOptions.getSearchType();
        // Only substructure, full and full fragment search are narrowed by intersection. Other
        // types get all contexts.
        if (searchType != SearchConstants.SUBSTRUCTURE &&
                searchType != SearchConstants.FULL &&
                searchType != SearchConstants.FULL_FRAGMENT) {
            return baseCandidates;
        }

        // Query is enumerated! Intersection screening based on the enumeration results
        screenMonitor.start();
        try {
            Screener screener = ScreenerFactory.createCache(targetCollection);

            // A target must contain every bit common to all enumerates, so the ANDed fingerprint
            // keeps any target that could match at least one enumerate.
            int[][] queryFp = getFingerprintIntersection(initializedData, timeRelated, enumerates, queryData);
            byte[] queryDescr = getDescriptorIntersection(screener, enumerates, searchOptions);

            ScreenComparator<? super FullScreenDataDescriptor> comparator
                    = ScreenComparatorFactory.fromFingerprintsOnly(
                    queryFp, queryDescr, searchOptions);

            return screener.getIntersectionScreenedContexts(
                    searchOptions, baseCandidates, comparator);
        } finally {
            screenMonitor.stop();
        }
    }

    private byte[] getDescriptorIntersection(Screener screener,
            List<Molecule> enumerates, JChemSearchOptions searchOptions) {

        byte[] queryDescr = null;
        ScreenHandlerBytes shb = null;
        // Without a bytes handler the query descriptor stays null, and only fingerprints go into
        // the comparator.
        if (screener.getScreenHandler() != null) {
            shb = screener.getScreenHandler().getBytesHandler();
        }
        if (shb != null) {
            try {
                ScreenOptions screenOptions =
                        new DefaultScreenOptions(searchOptions);
                queryDescr = shb.generateQueryDescriptor(enumerates.get(0), screenOptions);
                final int n = enumerates.size();
                // Each further enumerate's descriptor is intersected into the first. Any failure
                // discards the descriptor and logs it.
                for (int i = 1; i < n; i++) {
                    shb.intersect(queryDescr, shb.generateQueryDescriptor(
                            enumerates.get(i), screenOptions));
                }
            } catch (UnsupportedMoleculeException e) {
                queryDescr = null;
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "Unsupported query molecule", e);
                }
            } catch (Exception e) {
                queryDescr = null;
                if (LOG.isLoggable(Level.WARNING)) {
                    LOG.log(Level.WARNING, "Unexpected error during query descriptor creation", e);
                }
            }
        }
        return queryDescr;
    }

    private int[][] getFingerprintIntersection(
            MolSetSearchInitializedData initializedData,
            MolSetSearchTimeRelated timeRelated,
            List<Molecule> enumerates,
            MolSetSearchQueryData queryData)
            throws PersistenceException, DatabaseSearchException {

        // Index 0 holds the no-ring fingerprint and index 1 the int fingerprint, as getFingerprint
        // returns them. An empty enumerate list returns two null arrays.
        int[][] fpIntersection = new int[2][];
        boolean first = true;
        for (Molecule enumQuery : enumerates) {
            int[][] fingerprints = getFingerprint(enumQuery, initializedData, timeRelated, queryData);
            int[] fingerprintInInts = fingerprints[1];
            int[] fingerprintNoRings = fingerprints[0];
            // The query's cached data is cleared once its fingerprint is taken.
            enumQuery.clearCachedInfo(0);
            if (first) {
                first = false;
                fpIntersection[0] = fingerprintNoRings;
                fpIntersection[1] = fingerprintInInts;
            } else {
                // The first enumerate's arrays are updated in place. For example, words 0b1101 and
                // 0b1011 leave 0b1001.
                for (int i = 0; i < fpIntersection[0].length; i++) {
                    fpIntersection[0][i] &= fingerprintNoRings[i];
                    fpIntersection[1][i] &= fingerprintInInts[i];
                }
            }
        }
        return fpIntersection;
    }

    private String exportToCxsmarts(Molecule enumQuery) {
        try {
            return MolExporter.exportToFormat(enumQuery, "cxsmarts");
        } catch (IOException e) {
            // When CXSMARTS export fails, the message carries the error and an MRV export instead,
            // so the log line always holds some structure text.
            return "Exception was thrown during cxsmarts conversion: "
                    + e.getMessage() + "\n" + "Trying to export in mrv format.\n" + exportToMrv(enumQuery);
        } catch (java.lang.UnsupportedOperationException e) {
            return "Exception was thrown during cxsmarts conversion: "
                    + e.getMessage() + "\n" + "Trying to export in mrv format.\n" + exportToMrv(enumQuery);
        }
    }

    /**
     * Returns a warning with the error message instead of throwing when MRV export fails.
     */
    static String exportToMrv(Molecule enumQuery) {
        try {
            return MolExporter.exportToFormat(enumQuery, "mrv");
        } catch (IOException e) {
            return "WARNING:\n Structure cannot be exported to MRV format!\n" + e.getMessage();
        }
    }

    private void checkAllowedOptions(
            TargetCollectionMetaData targetCollectionMetaData,
            JChemSearchOptions searchOptions, MolSetSearchQueryData queryData) {
        int searchType = searchOptions.getSearchType();
        String targetCollectionName =
                targetCollectionMetaData.getQualifiedCollectionName();
        StructureCollectionType collectionType =
                targetCollectionMetaData.getCollectionType();
        // A non-empty query against a table of query structures allows none of similarity,
        // substructure, full fragment and full search, nor tautomer modes 1 and 3.
        if (collectionType == StructureCollectionType.QUERY_STRUCTURES
                && !queryData.isEmptyQuery()) {
            //QUERY TABLE
            if (searchType == SearchConstants.SIMILARITY
                    || searchType == SearchConstants.SUBSTRUCTURE
                    || searchType == SearchConstants.FULL_FRAGMENT
                    || searchType == SearchConstants.FULL) {
                throwIncompatibilityException(targetCollectionName,
                        SearchConstants.SEARCH_TYPE_NAMES[searchType] + " search",
                        "query");
            }
            if (searchOptions.getTautomerSearch() == 1
                    || searchOptions.getTautomerSearch() == 3) {
                throwIncompatibilityException(targetCollectionName,
                        "Tautomer search", "query");
            }
        }
        // Markush tables reject superstructure and similarity search, and any non-blank Chemical
        // Terms filter.
        if (collectionType == StructureCollectionType.MARKUSH_LIBRARIES) {
            //MARKUSH TABLE
            if (searchType == SearchConstants.SUPERSTRUCTURE
                    || searchType == SearchConstants.SIMILARITY) {
                throwIncompatibilityException(targetCollectionName,
                        SearchConstants.SEARCH_TYPE_NAMES[searchType] + " search",
                        "markush");
            }
            if (!StringUtil.isBlank(searchOptions
                    .getChemTermsFilterOption().getChemTermsFilter())) {
                throwIncompatibilityException(targetCollectionName,
                        "Chemical Terms filtering", "markush");
            }
        }
        // Formula filtering is refused for similarity, duplicate and search type 1.
        if (searchOptions.getFormulaSearchType() != 0
                && (searchType == SearchConstants.SIMILARITY
                || searchType == SearchConstants.DUPLICATE
                || searchType == 1)) {
            throw new IllegalArgumentException(
                    "Formula search filtering is not supported for "
                            + SearchConstants.SEARCH_TYPE_NAMES[searchType]
                            + " search");
        }
        if (!StringUtil.isBlank(searchOptions
                .getChemTermsFilterOption().getChemTermsFilter())
                && (searchType == SearchConstants.DUPLICATE
                || searchType == 1)) {
            throw new IllegalArgumentException(
                    "Chemical Terms filtering is not supported for "
                            + SearchConstants.SEARCH_TYPE_NAMES[searchType]
                            + " search");
        }
    }

    /**
     * For example "Tautomer search", "query" and table MOLS give: Tautomer search is not supported
     * on query table: "MOLS".
     */
    private static void throwIncompatibilityException(String targetCollectionName,
            String functionality, String tableType) {
        throw new IllegalArgumentException(String
                .format("%s is not supported on " + tableType
                        + " table: \"%s\"",
                functionality, targetCollectionName));
    }

    /**
     * Stops the workers, then the container and the timing object. run's finally block still stops
     * its own container when the run unwinds.
     */
    public void stop() {
        if (workerManager != null) {
            workerManager.stop();
        }
        setProgressMessage("Stopping");
        resultContainer.stopAbruptly();
        if (timeRelated != null) {
            timeRelated.requestStop();
        }
    }

    /**
     * Markush bytes are parsed through the shared handler cache and plain bytes through
     * MolHandler. Parse failures from either become MolFormatException.
     */
    private static Molecule getMolecule(byte[] source, boolean isMarkush)
            throws MolFormatException, ServiceConfigurationError {
        if (isMarkush) {
            try {
                return markushHandlerCache.parseWithCompatibleHandler(source).getMarkush();
            } catch (IllegalArgumentException e) {
                throw new MolFormatException("Could not read markush from byte array.", e);
            }
        } else {
            try {
                return new MolHandler(source).getMolecule();
            } catch (IOException e) {
                throw new MolFormatException("Could not read molecule from byte array.", e);
            }
        }
    }

    /**
     * Does nothing, so errors reported through this callback are neither stored nor rethrown.
     * exceptionThrown is the path that reaches run.
     */
    @Override
    public <T extends Exception> void handleUnexpectedError(
            T e) throws T {
    }

    // ---------------- Licensable -----------------

    private void checkLicense(int searchType,
            MolSetSearchInitializedData initializedData)
            throws MaxSearchFrequencyExceededException, LicenseException {
        // full search and searches where every target is a hit are not checked
        if (searchType != 5
                && !initializedData.isEveryTargetHit()) {
            // Created lazily with a 60000 ms window. The limit is reread from LicenseHandler on
            // each check, so a licence change applies to the next search.
            if (eventCounter == null) {
                eventCounter = new EventCounter(60000L);
            }
            if (isLicensed()) {
                eventCounter.setMaxEventCount(
                        LicenseHandler.getInstance().getJChemSearchPerMin());
                // A refused event throws with the current limit, stopping the search before any
                // target is read.
                if (!eventCounter.addWithCheck()) {
                    throw new MaxSearchFrequencyExceededException(
                            eventCounter.getMaxEventCount());
                }
            } else {
                throw new LicenseException("JChem Base",
                        licenseEnvironment);
            }
        }

    }

    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().
                isLicensed("JChem Base", licenseEnvironment);
    }

    @Override
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }
    // ---------------- Licensable -----------------

    public void setInfoToErrBuf(StringBuilder infoToErrBuf) {
        this.infoToErrBuf = infoToErrBuf;
    }

    public void setTimer(TimeoutChecker timer) {
        this.timer = timer;
    }

    public EventCounter getEventCounter() {
        return eventCounter;
    }

    /**
     * Decides which target data is needed for the given search options.
     */
    public static TargetCollection.NEEDED_DATA getNeededData(JChemSearchOptions
            searchOptions) {
        // Duplicate search needs the hash and original structure; descriptor similarity without a
        // Chemical Terms filter needs only descriptor data; everything else needs all data.
        if (searchOptions.getSearchType() == SearchConstants.DUPLICATE) {
            return TargetCollection.NEEDED_DATA.HASH_AND_ORIGINAL_STRUCTURE;
        } else if (searchOptions.
                getSearchType() == SearchConstants.SIMILARITY
                && searchOptions.getDescriptorName() != null
                && StringUtil.isBlank(
                searchOptions.getChemTermsFilterOption().getChemTermsFilter())) {
            return TargetCollection.NEEDED_DATA.MD_DATA;
        } else {
            return TargetCollection.NEEDED_DATA.ALL;
        }
    }

    public List<ResultContext> getResults() {
        return resultContainer.getResults();
    }

    // ------------------- IWorkerEventHandler

    @Override
    public void exceptionThrown(Throwable e, String workerName) {
        // Stopping all workers at the first error keeps the others from running on; the stored
        // error makes run fail afterwards.
        workerManager.stop();
        setError(e);
        setProgressMessage(
                "An error occurred during " + workerName + " execution.");
    }

    @Override
    public void maxResultCountReached() {
        workerManager.stop();
    }

    @Override
    public void maxTimeReached() {
        workerManager.stop();
    }

    /**
     * Switches to progressive run mode and collects the results with the given handler.
     */
    public void setProgressiveResultHandler(GeneralProgressiveResultHandler
            progressiveResultHandler) {
        // Switches to progressive mode with the caller's handler. The old container is stopped
        // abruptly first, so results it still held are not carried over.
        runMode = JChemSearch.RUN_MODE_ASYNCH_PROGRESSIVE;
        resultContainer.stopAbruptly();
        resultContainer = new ResultContainerProgressiveResultHandler(progressiveResultHandler);
    }

    /**
     * Sets the run mode; a changed mode gets a new result container.
     */
    public void setRunMode(int runMode) {
        // A new container is made only when the mode changes, so setting the same mode keeps a
        // custom progressive handler.
        if (runMode != this.runMode) {
            createNewResultContainer(runMode);
        }
        this.runMode = runMode;
    }

    /**
     * The old container is always stopped before it is replaced, so a search still writing to it
     * stops instead of mixing results.
     */
    private void createNewResultContainer(int runMode) {
        resultContainer.stopAbruptly();
        if (runMode == JChemSearch.RUN_MODE_ASYNCH_PROGRESSIVE) {
            resultContainer = new ResultContainerProgressiveResultHandler(
                    createDefaultProgressiveResultHandler());
        } else {
            resultContainer = new ResultContainerList();
        }
    }

    /**
     * Checks whether screening is effective for the current query.
     *
     * @param targetCollection
     *            the collection whose type is used to read the query
     * @throws DatabaseSearchException
     *             if the old results are not cleared or the check fails
     */
    public boolean isScreenEffective(TargetCollection targetCollection)
            throws DatabaseSearchException {
        // Needs cleared results, like run. It reads the query with the current options but does
        // not start a search.
        if (!resultsCleaned) {
            throw new DatabaseSearchException(
                    "Old results must be cleared before checking screen effectiveness.");
        }
        try {
            initSearchOptions();
            MolSetSearchQueryData queryData
                    = readQuery(targetCollection.getMetaData().getCollectionType());
            return ScreenerBase.isEffective(queryData.getQueryMol());
        } catch (Exception e) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "Screen effectiveness check failed", e);
            }
            throw new DatabaseSearchException("Screen effectiveness check failed", e);
        }
    }

    @Override
    public long getElapsedSearchTime() {
        // Returns 0 before the first run.
        if (timeRelated == null)
            return 0;
        else
            return timeRelated.getElapsedSearchTime();
    }

    static public Supplier<ChemicalStructure> createChemStructSupplier(
            final ChemicalStructure str){
        // Returns the given structure on every call, with nothing loaded lazily; isMatching uses
        // it after converting a supergraph target.
        Supplier<ChemicalStructure> supplier = new Supplier<ChemicalStructure>() {
            @Override
            public ChemicalStructure get() {
                return str;
            }
        };
        return supplier;
    }

}
