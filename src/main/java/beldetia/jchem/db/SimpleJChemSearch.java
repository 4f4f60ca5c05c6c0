/*
 * Runs structure searches against one database structure table by driving a MolSetSearch and
 * managing the target collection it reads from. An inner reference-counted holder either builds
 * the target collection lazily from the connection, table and cartridge settings, or takes one
 * supplied by the caller, and attaches a pooled cache on each acquire. searchCore acquires the
 * holder, refreshes the cache, and wraps the collection in an id and row-id filter when the filter
 * or the collection changed. It then picks a thread count, runs the search under the collection's
 * read lock and releases the holder. Most other methods forward to the MolSetSearch, or to a
 * progressive result handler that the caller must set before asking for hits.
 */
package beldetia.jchem.db;

import beldetia.common.util.IntVector;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.search.GeneralProgressiveResultHandler;
import beldetia.jchem.base.search.MolSetSearch;
import beldetia.jchem.base.search.MolSetSearchFactory;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.StructureLoadErrorHandler;
import beldetia.jchem.base.storage.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.storage.impl.filtering.CdIdAcceptor;
import beldetia.jchem.base.storage.impl.filtering.FilteredTargetCollection;
import beldetia.jchem.base.storage.impl.filtering.RowIdAcceptor;
import beldetia.jchem.base.storage.impl.filtering.TargetCollectionCdIdFilter;
import beldetia.jchem.base.storage.impl.filtering.TargetCollectionCombinedFilter;
import beldetia.jchem.base.storage.impl.filtering.TargetCollectionFilter;
import beldetia.jchem.base.storage.impl.filtering.TargetCollectionRowidFilter;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.distributed.DistributedSearchParameters;
import beldetia.jchem.db.sql.TableUtil;
import beldetia.jchem.db.util.TimeoutChecker;
import beldetia.jchem.db.util.Timer;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.RgDecompResults;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.options.HaltOnErrorOption;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;

import com.google.common.base.Objects;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A JChemSearch Cartridge / Data Cartridge independent implementation for running structure / sequence search queries.
 */
public class SimpleJChemSearch implements JChemSearchCore {

    /**
     * Highest per-minute search count seen by getEventInfo; it is static, so every instance of
     * this class shares it.
     */
    private static int PEAK_SEARCH_NUM = 0;

    /**
     * Does the actual searching and is created once per instance, so its options, query, timer and
     * target collection carry over between searchCore calls.
     */
    private final MolSetSearch molSetSearch;
    /**
     * Table and column of the cartridge index, both null in non-cartridge mode; they are passed
     * into collection and cache creation.
     */
    private final String cartridgeIndexedTable;
    private final String cartridgeIndexedColumn;
    /**
     * Fixed by the constructor used, and passed both when reading the structure collection
     * metadata and when checking whether the current collection still matches.
     */
    private final boolean cartridgeMode;

    /**
     * Null until setConnectionHandler is called; checkPreconditions rejects a missing or
     * disconnected handler unless the caller manages the collection.
     */
    private ConnectionHandler connectionHandler;
    /**
     * In manual mode this holds the qualified name of the caller-supplied collection.
     */
    private String structureTable;
    /**
     * Handed to molSetSearch again on every searchCore call, so a replacement set through
     * setInfoToErrBuf takes effect at the next search.
     */
    private StringBuilder infoToErrBuf;
    /**
     * Used for the timeout check after cache loading and handed to molSetSearch before each run;
     * setTimer can replace it.
     */
    private Timer timer;

    /**
     * Null until setProgressiveResultHandler is called; getNextHit, hasMoreHits and the
     * getAvailable methods dereference it without a check.
     */
    private GeneralProgressiveResultHandler progressiveResultHandler;

    /**
     * Storage statistics printed by the target collection after the last completed search; null
     * before the first one.
     */
    private String lastSearchInfo;

    /**
     * Filter arguments of the previous searchCore call, compared by isFilterChanged so that the
     * filtered collection is rebuilt only when they differ.
     */
    private IntVector lastFilterIdList;
    private IntVector lastFilterIdNotList;
    private byte[][] lastFilterRowIdList;

    private static final Logger LOGGER = Logger.getLogger(SimpleJChemSearch.class.getName());

    /**
     * Reference-counted holder for the shared target collection. acquire and release bracket each
     * use: the collection is created on the first acquire, and its cache is released when the
     * count falls back to zero. When the caller supplies the collection through
     * setTargetCollection, caching is left to the caller.
     */
    private class TargetCollectionRef {
        private CurrentTargetCollection targetCollection;
        /**
         * Number of acquires not yet released, plus one added permanently by setTargetCollection.
         */
        private volatile AtomicInteger inUse;
        /**
         * Set whenever a new collection is installed and cleared by hasChangedSinceLastCall; it
         * tells searchCore to rebuild the filtered wrapper.
         */
        private boolean targetCollectionChanged;
        /**
         * True once setTargetCollection has installed a caller-supplied collection; acquire then
         * skips creation and cache setup, and release never releases the cache.
         */
        private volatile boolean targetCollectionManualManage;

        public TargetCollectionRef() {
            targetCollection = null;
            inUse = new AtomicInteger(0);
            targetCollectionManualManage = false;
        }

        /**
         * Creates the collection when absent, attaches a pooled cache unless the collection is
         * manually managed, then increments the use count. It is synchronized so that concurrent
         * callers see a single creation. Every successful call must be paired with release, as
         * searchCore and getHitsAsHitDisplayTool do in finally blocks.
         */
        public synchronized void acquire(
                final JChemSearchOptions searchOptions
        ) throws SQLException {
            try {
                if (getTargetCollection() == null) {
                    // A missing collection cannot be created while the count is nonzero.
                    if (inUse.get() != 0) {
                        throw new IllegalStateException("Attempt to use a different target collection configuration while target collection is in use: " + inUse);
                    }

                    // Reads the table's metadata through the current connection and checks its
                    // version before the collection is built; the metadata is then wrapped in a
                    // caching view.
                    final StructureCollectionMetaData scmd = PersistenceObjectFactory.createStructureCollectionMetaData(connectionHandler, cartridgeMode, structureTable);
                    scmd.checkVersion();
                    final TargetCollectionMetaData metaData = new CachedTargetCollectionMetaData(scmd);

                    if (targetCollection != null) {
                        // releasing database connection
                        targetCollection.close();
                    }

                    // The error handler built here captures this call's search options, so
                    // halt-on-error behaviour for loading failures follows the options of the
                    // acquire that created the collection.
                    targetCollection = MolSetSearchFactory.createTargetCollectionWithErrorHandler(
                            connectionHandler,
                            metaData,
                            cartridgeIndexedTable,
                            cartridgeIndexedColumn,
                            createStructureLoadErrorHandler(searchOptions)
                    );
                    targetCollectionChanged = true;
                }

                // A fresh cache factory is built on every acquire, and ComposingCacheFactory
                // resolves the cache through the shared CachePool. The collection is therefore
                // re-bound to a pooled cache each time, and the options' cache-registration flag
                // is passed along.
                if (!targetCollectionManualManage) {
                    final TargetCollectionMetaData metaData = getTargetCollection().getMetaData();
                    final CachePool cachePool = CachePool.getInstance();
                    final ComposingCacheFactory.DefaultJChemCacheFactory cacheFactory = new ComposingCacheFactory.DefaultJChemCacheFactory(
                            cachePool,
                            connectionHandler,
                            metaData,
                            MarkushTableInfo.getMarkushDescriptorNames(),
                            null,
                            cartridgeIndexedTable,
                            cartridgeIndexedColumn,
                            searchOptions.isCacheRegistrationNeeded()
                    );
                    final JChemCache cache = ComposingCacheFactory.createCache(cachePool, metaData, cacheFactory);

                    getTargetCollection().setJChemCache(cache);
                }

                // Incremented only after creation and cache setup succeed, so a failure above
                // leaves the count unchanged and the caller must not call release.
                inUse.incrementAndGet();
            } catch (SQLException sqlException) {
                throw sqlException;
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * True only when a collection exists and its metadata reports it valid for the given
         * connection, table and cartridge mode. With no collection yet it returns false, so
         * setStructureTable replaces the holder.
         */
        public boolean isValidFor(
                final ConnectionHandler ch,
                final String tableName,
                final boolean cartridgeMode
        ) throws PersistenceException {
            return
                    getTargetCollection() != null  &&
                    getTargetCollection()
                        .getMetaData()
                        .isCollectionValidFor(ch, cartridgeMode, tableName);
        }

        /**
         * Reads and clears the change flag in one synchronized step, so each change is reported to
         * exactly one caller.
         */
        public synchronized boolean hasChangedSinceLastCall() {
            final boolean changed = targetCollectionChanged;
            targetCollectionChanged = false;

            return changed;
        }

        /**
         * Decrements the count and, in automatic mode, releases the cache only when the count
         * reaches zero; for example, with two overlapping acquires the cache is released only at
         * the second release.
         */
        public synchronized void release() {
            if (inUse.decrementAndGet() == 0 && !targetCollectionManualManage) {
                targetCollection.releaseCache();
            }
        }

        public synchronized CurrentTargetCollection getTargetCollection() {
            return targetCollection;
        }

        /**
         * Installs a caller-owned collection and switches to manual mode. While acquire and
         * release stay paired, the extra increment keeps the count above zero, so a second call on
         * the same holder throws IllegalStateException.
         */
        public synchronized void setTargetCollection(CurrentTargetCollection targetCollection) {
            if (inUse.get() != 0) {
                throw new IllegalStateException("Attempt to use a different target collection configuration while target collection is in use: " + inUse);
            }

            this.targetCollection = targetCollection;
            targetCollectionChanged = true;
            inUse.incrementAndGet();
            targetCollectionManualManage = true;
        }
    }

    /**
     * setStructureTable replaces this with a new, empty holder when the table no longer matches
     * the current collection.
     */
    private TargetCollectionRef targetCollectionRef;

    /**
     * Constructs a new instance without any structure table and database connection set.
     */
    public SimpleJChemSearch(
            final Logger infoLogger,
            final Timer timer
    ) {
        targetCollectionRef = new TargetCollectionRef();
        infoToErrBuf = new StringBuilder();
        molSetSearch = new MolSetSearch(infoLogger);

        // Non-cartridge mode: both cartridge index names stay null.
        cartridgeMode = false;
        cartridgeIndexedTable = null;
        cartridgeIndexedColumn = null;
        this.timer = timer;
    }

    /**
     * Creates an instance in cartridge mode that searches through the given indexed table and
     * column; the structure table and connection still have to be set before searching.
     */
    public SimpleJChemSearch(
            final Logger infoLogger,
            final String cartridgeIndexedTable,
            final String cartridgeIndexedColumn,
            final Timer timer
    ) {
        targetCollectionRef = new TargetCollectionRef();
        infoToErrBuf = new StringBuilder();
        molSetSearch = new MolSetSearch(infoLogger);

        cartridgeMode = true;
        this.cartridgeIndexedTable = cartridgeIndexedTable;
        this.cartridgeIndexedColumn = cartridgeIndexedColumn;
        this.timer = timer;
    }


    /**
     * acquire happens before the try, so the release in the outer finally pairs only with a
     * successful acquire, including on the early return after a timeout.
     */
    @Override
    public SearchCoreReturnedValue searchCore(
            final DistributedSearchParameters searchParameters
    ) throws PersistenceException, SQLException, DatabaseSearchException, IOException {
        final JChemSearchOptions searchOptions = searchParameters.getJChemSearchOptions();

        final SearchCoreReturnedValue searchCoreReturnedValue;
        targetCollectionRef.acquire(searchOptions);
        try {
            try {
                updateCache(searchOptions);
            } catch (TimeoutChecker.TimeoutReachedException timeoutReachedException) {
                molSetSearch.setTimer(timer);
                return new SearchCoreReturnedValue(Collections.emptyList(), null);
            }

            molSetSearch.setSearchOptions(searchOptions);
            molSetSearch.setRunMode(searchParameters.getRunMode());

            final IntVector filterIdList = searchParameters.getFilterIdList();
            final IntVector filterIdNotList = searchParameters.getFilterIdNotList();
            final byte[][] filterRowIdList = searchParameters.getFilterRowIdList();

            // The non-short-circuit | makes both calls run every time, so the change flag is
            // always cleared and the new filters are always recorded. With || a changed collection
            // would skip recording, and a later switch back to the earlier filters would then
            // compare equal and skip a needed rebuild.
            if (targetCollectionRef.hasChangedSinceLastCall() | isFilterChanged(filterIdList, filterIdNotList, filterRowIdList)) {
                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.finer("collection creation idlist: " + filterIdList);
                }
                // The filtered wrapper is built over the shared collection; when nothing changed,
                // molSetSearch keeps the wrapper from the previous call.
                molSetSearch.setTargetCollection(createFilteredTargetCollection(filterIdList, filterIdNotList, filterRowIdList));
            }

            molSetSearch.setTimer(timer);
            molSetSearch.setInfoToErrBuf(infoToErrBuf);
            // Equal thread counts make the screen check unnecessary. Otherwise the unfiltered
            // collection is asked whether screening is effective; for example, counts of 8 and 2
            // give 8 threads for an effective screen and 2 otherwise.
            if (searchParameters.getNumberOfProcessingThreadsEffectiveScreen() == searchParameters.getNumberOfProcessingThreadsIneffectiveScreen()) {
                molSetSearch.setNumberOfProcessingThreads(searchParameters.getNumberOfProcessingThreadsEffectiveScreen());
            } else if (molSetSearch.isScreenEffective(getTargetCollection())) {
                molSetSearch.setNumberOfProcessingThreads(searchParameters.getNumberOfProcessingThreadsEffectiveScreen());
            } else {
                molSetSearch.setNumberOfProcessingThreads(searchParameters.getNumberOfProcessingThreadsIneffectiveScreen());
            }

            try {
                // The read lock is held for the run and while the results are collected, and the
                // finally block releases it even if the search throws.
                getTargetCollection().getReadLock().lock();

                molSetSearch.run();

                final StringBuilder sb = new StringBuilder();
                getTargetCollection().printSearchInfo(sb);
                lastSearchInfo = sb.toString();

                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.finer("mol set search res: " + molSetSearch.getResults());
                }

                // An exception recorded by molSetSearch is returned together with the results
                // rather than thrown.
                searchCoreReturnedValue = new SearchCoreReturnedValue(molSetSearch.getResults(), molSetSearch.getException());
            } finally {
                getTargetCollection().getReadLock().unlock();
            }
        } finally {
            targetCollectionRef.release();
        }

        return searchCoreReturnedValue;
    }

    @Override
    public void dispose() throws SQLException, IOException, DatabaseSearchException {
        // Only stops the running search; close is what closes the target collection.
        molSetSearch.stop();
    }

    @Override
    public Throwable getException() {
        return molSetSearch.getException();
    }

    @Override
    public String getQueryStructure() {
        return molSetSearch.getQueryStructure();
    }

    @Override
    public void setQueryStructure(String queryStructure) {
        molSetSearch.setQueryStructure(queryStructure);
    }

    @Override
    public void setQueryStructure(Molecule queryMol) {
        molSetSearch.setQueryStructure(queryMol);
    }

    @Override
    public void setQueryFingerprint(int[] queryFp) {
        molSetSearch.setQueryFingerprint(queryFp);
    }

    @Override
    public int getNumberOfProcessingThreads() {
        return molSetSearch.getNumberOfProcessingThreads();
    }

    @Override
    public void cleanResults() {
        molSetSearch.cleanResults();
    }

    @Override
    public String getProgressMessage() {
        return molSetSearch.getProgressMessage();
    }

    @Override
    public int getResultCount() {
        return molSetSearch.getResultCount();
    }

    @Override
    public boolean isMaxResultCountReached() {
        return molSetSearch.isMaxResultCountReached();
    }

    @Override
    public boolean isMaxTimeReached() {
        return molSetSearch.isMaxTimeReached();
    }

    @Override
    public int getScreenedCount() {
        return molSetSearch.getScreenedCount();
    }

    @Override
    public int getScreenedCountUnique() {
        return molSetSearch.getScreenedCountUnique();
    }

    @Override
    public int getScreenedCountTotal() {
        return molSetSearch.getScreenedCountTotal();
    }

    @Override
    public int[] getScreenedResults() {
        return molSetSearch.getScreenedResults();
    }

    @Override
    public long getScreeningTime() {
        return molSetSearch.getScreeningTime();
    }

    @Override
    public long getFirstHitTime() {
        return molSetSearch.getFirstHitTime();
    }

    @Override
    public long getSearchTime() {
        return molSetSearch.getSearchTime();
    }

    @Override
    public boolean isTargetMarkush() {
        return molSetSearch.isTargetMarkush();
    }

    @Override
    public int getEnumerationCount() {
        return molSetSearch.getEnumerationCount();
    }

    @Override
    public boolean isLicensed() {
        return molSetSearch.isLicensed();
    }

    @Override
    public void setLicenseEnvironment(String env) {
        molSetSearch.setLicenseEnvironment(env);
    }

    @Override
    public void setProgressMessage(String message) {
        molSetSearch.setProgressMessage(message);
    }

    @Override
    public RgDecompResults getHitsAsRgDecomp(
            final int[] hits,
            final int attachmentType
    ) throws MolFormatException, SearchException, PersistenceException {
        // Uses the current collection directly, without acquire and release.
        return molSetSearch.getHitsAsRgDecomp(
                getTargetCollection(),
                hits,
                attachmentType
        );
    }

    @Override
    public Molecule[] getHitsAsMolecules(
            final int[] idList,
            final HitColoringAndAlignmentOptions options,
            final List<String> dataFieldNames,
            final List<Object[]> dataFieldValues
    ) throws IOException, SearchException, SupergraphException, DatabaseSearchException, PersistenceException {
        return molSetSearch.getHitsAsMolecules(
                getTargetCollection(),
                idList,
                options,
                dataFieldNames,
                dataFieldValues
        );
    }

    @Override
    public HitDisplayTool getHitsAsHitDisplayTool(
            final JChemSearchOptions searchOptions,
            final int[] idList,
            final HitColoringAndAlignmentOptions options,
            final List<String> dataFieldNames,
            final List<Object[]> dataFieldValues,
            final List<? super Molecule> molecules,
            final List<byte[]> sources
    ) throws IOException, SearchException, SupergraphException, DatabaseSearchException, PersistenceException, SQLException {
        // Unlike the other hit methods, this one brackets the lookup with acquire and release, so
        // the collection exists and has its cache attached.
        targetCollectionRef.acquire(searchOptions);
        try {
            return molSetSearch.getHitsAsHitDisplayTool(
                    getTargetCollection(),
                    idList,
                    options,
                    dataFieldNames,
                    dataFieldValues,
                    molecules,
                    sources
            );
        }
        finally {
            targetCollectionRef.release();
        }
    }

    @Override
    public String getEventInfo() {
        // Returns null without an event counter. For example, 12 searches now, an earlier peak of
        // 20 and a maximum of Integer.MAX_VALUE give "12 / 20 / Unlimited" followed by a newline.
        if (molSetSearch.getEventCounter() != null) {
            int searchNum = molSetSearch.getEventCounter().getNumberOfSearchesForCurrentPeriod();
            // The peak only grows, and every instance shares it.
            if (searchNum > PEAK_SEARCH_NUM) {
                PEAK_SEARCH_NUM = searchNum;
            }
            String maxString = "Unlimited";
            if (molSetSearch.getEventCounter().getMaxEventCount() != Integer.MAX_VALUE) {
                maxString = "" + molSetSearch.getEventCounter().getMaxEventCount();
            }
            return "Current / peak / maximum searches per minute: " +
                    searchNum + " / " + PEAK_SEARCH_NUM + " / " + maxString + "\n";
        }
        return null;
    }

    @Override
    public String getStorageInfo() {
        return lastSearchInfo;
    }

    /**
     * Flag indicating wheter to print diagnostic messages to standard error.
     *
     * @param infoToStdError <tt>true</tt> if diagnostic messages should be printed.
     */
    @Override
    public void setInfoToStdError(boolean infoToStdError) {
        molSetSearch.setInfoToStdError(infoToStdError);
    }

    /**
     * Stores diagnostic messages to a StringBuilder.
     *
     * @param infoToErrBuf if not <tt>null</tt> all diagnostic messages should be
     *                     sent to this StringBuilder.
     */
    @Override
    public void setInfoToErrBuf(StringBuilder infoToErrBuf) {
        // Also kept in this field so that searchCore re-applies it before each run.
        this.infoToErrBuf = infoToErrBuf;
        molSetSearch.setInfoToErrBuf(infoToErrBuf);
    }

    @Override
    public void setStructureTable(String structureTable) throws PersistenceException {
        // In manual mode only the name is recorded and the supplied collection stays. Otherwise,
        // when the current collection does not match the connection, table and mode, the holder is
        // replaced by an empty one so the next acquire builds a new collection. When it matches,
        // nothing changes.
        if (targetCollectionRef.targetCollectionManualManage) {
            this.structureTable = structureTable;
        } else if (!targetCollectionRef.isValidFor(connectionHandler, structureTable, cartridgeMode)) {
            this.targetCollectionRef = new TargetCollectionRef();
            this.structureTable = structureTable;
        }
    }

    /**
     * The connection is needed only when the collection is built here, not when it is supplied
     * through setTargetCollection.
     */
    private boolean isConnectionHandlerUsed() {
        return !targetCollectionRef.targetCollectionManualManage;
    }

    @Override
    public void checkPreconditions() throws IllegalArgumentException, SQLException {
        if (isConnectionHandlerUsed()) {
            if (connectionHandler == null) {
                throw new IllegalArgumentException("ConnectionHandler is not set.");
            } else if (!connectionHandler.isConnected()) {
                throw new IllegalArgumentException("ConnectionHandler is not connected.");
            }
        }

        // The table name is required in both modes, but its existence in the database is checked
        // only when the connection is used.
        if (structureTable == null) {
            throw new IllegalArgumentException("Target structure table is not set.");
        } else if (isConnectionHandlerUsed() && !TableUtil.isTableExists(connectionHandler.getConnection(), structureTable)) {
            throw new IllegalArgumentException("Table " + structureTable + " does not exist.");
        }
    }

    @Override
    public void setConnectionHandler(final ConnectionHandler connectionHandler) {
        // Also passed to an existing collection, so the collection switches connection without
        // being rebuilt.
        this.connectionHandler = connectionHandler;
        if (getTargetCollection() != null) {
            getTargetCollection().setConnectionHandler(connectionHandler);
        }
    }

    @Override
    public void setTargetCollection(final CurrentTargetCollection targetCollection) {
        targetCollectionRef.setTargetCollection(targetCollection);
        // Taking the name from the collection's metadata keeps the structureTable check in
        // checkPreconditions satisfied in manual mode.
        this.structureTable = targetCollection.getMetaData().getQualifiedCollectionName();
    }

    private CurrentTargetCollection getTargetCollection() {
        return targetCollectionRef.getTargetCollection();
    }

    @Override
    public String getCacheError() {
        // Null when no collection exists yet.
        if (getTargetCollection() != null) {
            return getTargetCollection().getCacheError();
        }

        return null;
    }

    /**
     * Asks the collection to update its cache for the data the search options need, then checks
     * the timeout in both branches. A slow load therefore aborts through TimeoutReachedException
     * before the search runs, and the progress message shows whether a load happened.
     */
    private void updateCache(
            final JChemSearchOptions searchOptions
    ) throws DatabaseSearchException, SQLException, PersistenceException, TimeoutChecker.TimeoutReachedException {
        setProgressMessage("Loading cache if needed");
        if (getTargetCollection().updateBeforeSearchIfNeeded(MolSetSearch.getNeededData(searchOptions))) {
            timer.checkTimeout();
            setProgressMessage("Cache loaded");
        } else {
            timer.checkTimeout();
            setProgressMessage("Cache load not needed");
        }
    }


    private StructureLoadErrorHandler createStructureLoadErrorHandler(final JChemSearchOptions searchOptions) {
        // Rethrows a single structure's loading error only when doHaltOnError says so; otherwise
        // it returns normally.
        return new StructureLoadErrorHandler() {
            @Override
            public void handleStructureLoadingError(
                    StructureCollectionType structureCollectionType,
                    int id,
                    Exception e
            ) throws Exception {
                if (doHaltOnError(searchOptions, structureCollectionType)) {
                    throw e;
                }
            }
        };
    }

    private boolean doHaltOnError(
            final JChemSearchOptions searchOptions,
            final StructureCollectionType structureCollectionType
    ) {
        // YES always halts, DEFAULT halts only for non-Markush collections, and any other value
        // never halts; && binds tighter than ||.
        return searchOptions.getHaltOnError() == HaltOnErrorOption.YES ||
                searchOptions.getHaltOnError() == HaltOnErrorOption.DEFAULT && !structureCollectionType.isMarkush();
    }

    /**
     * Both filters are combined when each rejects something. Otherwise the row-id filter is used
     * if it alone rejects something, and the id filter in every other case, including when nothing
     * is rejected. For example, a filter that limits ids but rejects no row id gives the id filter
     * alone.
     */
    private TargetCollection createFilteredTargetCollection(
            final IntVector sortedFilterIDList,
            final IntVector sortedFilterIDNotList,
            final byte[][] filterRowIdList
    ) {
        final CdIdAcceptor cdIdAcceptor = new CdIdAcceptor(sortedFilterIDList, sortedFilterIDNotList);
        final RowIdAcceptor rowIdAcceptor = new RowIdAcceptor(filterRowIdList);
        final TargetCollectionCdIdFilter targetCollectionCdIdFilter = new TargetCollectionCdIdFilter(cdIdAcceptor);
        final TargetCollectionRowidFilter targetCollectionRowidFilter = new TargetCollectionRowidFilter(rowIdAcceptor);
        final TargetCollectionFilter targetCollectionFilter;

        if (cdIdAcceptor.rejectsAny() && rowIdAcceptor.rejectsAny()) {
            targetCollectionFilter = new TargetCollectionCombinedFilter(targetCollectionCdIdFilter, targetCollectionRowidFilter);
        } else {
            targetCollectionFilter = rowIdAcceptor.rejectsAny() ? targetCollectionRowidFilter : targetCollectionCdIdFilter;
        }

        return new FilteredTargetCollection(targetCollectionFilter, getTargetCollection());
    }

    @Override
    public void close() throws PersistenceException {
        // Does nothing when no collection has been created or supplied.
        if (getTargetCollection() != null) {
            getTargetCollection().close();
        }
    }

    @Override
    public long getCacheLoadTime() throws IllegalStateException, PersistenceException {
        // Zero means no collection exists yet.
        if (getTargetCollection() != null) {
            return getTargetCollection().getCacheLoadTime();
        }

        return 0;
    }

    @Override
    public double getCacheSizeEstimate() throws IllegalStateException, PersistenceException {
        if (getTargetCollection() != null) {
            return getTargetCollection().getCacheSizeEstimate();
        }

        return 0.0;
    }

    @Override
    public double getCacheSize() throws IllegalStateException, PersistenceException {
        if (getTargetCollection() != null) {
            return getTargetCollection().getCacheSize();
        }

        return 0.0;
    }

    @Override
    public void setTimer(final Timer timer) {
        this.timer = timer;
    }

    @Override
    public Molecule getQueryMol() {
        return molSetSearch.getQueryMolecule();
    }

    @Override
    public int[] getQueryFingerprint() {
        return molSetSearch.getQueryFingerprint();
    }

    @Override
    public void setErrorAndStopProgressive(Throwable throwable) {
        // Does nothing without a handler; otherwise the error is stored before the handler is
        // stopped.
        if (progressiveResultHandler != null) {
            progressiveResultHandler.setError(throwable);
            progressiveResultHandler.stop();
        }
    }

    @Override
    public int getNextHit() throws InterruptedException {
        // Requires setProgressiveResultHandler first; without it this and the other hit-retrieval
        // calls throw NullPointerException.
        return progressiveResultHandler.getNextHit();
    }

    @Override
    public boolean hasMoreHits() throws InterruptedException {
        return progressiveResultHandler.hasMoreHits();
    }

    @Override
    public int[] getAvailableNewHits(int minimumHitSize) throws DatabaseSearchException, InterruptedException {
        return progressiveResultHandler.getAvailableNewHits(minimumHitSize);
    }

    /**
     * Compares the new filters with the previous call's and stores the new ones. The id lists use
     * null-safe equals, while Arrays.equals compares the inner byte arrays by identity, so new
     * arrays with equal bytes count as a change. On the first call all stored values are null, so
     * null filters count as unchanged.
     */
    private boolean isFilterChanged(
            final IntVector newFilterIdList,
            final IntVector newFilterIdNotList,
            final byte[][] newFilterRowIdList
    ) {
        final boolean sameFilterIdList = Objects.equal(lastFilterIdList, newFilterIdList);
        final boolean sameFilterIdNotList = Objects.equal(lastFilterIdNotList, newFilterIdNotList);
        final boolean sameFilterRowIdList = Arrays.equals(lastFilterRowIdList, newFilterRowIdList);

        lastFilterIdList = newFilterIdList;
        lastFilterIdNotList = newFilterIdNotList;
        lastFilterRowIdList = newFilterRowIdList;

        return !sameFilterIdList || !sameFilterIdNotList || !sameFilterRowIdList;
    }

    @Override
    public void searchIsEmpty() {
        // Does nothing without a handler.
        if (progressiveResultHandler != null) {
            progressiveResultHandler.stop();
        }
    }

    @Override
    public List<byte[]> getAvailableExtraInformation(int minimumHitSize) throws DatabaseSearchException, InterruptedException {
        return progressiveResultHandler.getAvailableNewExtraInformationArray(minimumHitSize);
    }

    @Override
    public void setProgressiveResultHandler(GeneralProgressiveResultHandler progressiveResultHandler) {
        this.progressiveResultHandler = progressiveResultHandler;
        // Kept here for hit retrieval and also given to molSetSearch.
        molSetSearch.setProgressiveResultHandler(progressiveResultHandler);
    }
}
