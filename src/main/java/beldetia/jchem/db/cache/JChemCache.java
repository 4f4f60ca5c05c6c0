/*
 * Keeps an in-memory copy of a structure table's index data (ids, fingerprints, flags and optional
 * columns) and keeps it in step with the database. loadCache is the entry point: it periodically
 * purges stale caches, registrations and logs, renews this cache's registration, and then, under
 * the write lock, either runs a first full load or applies the changes reported by the
 * CacheUpdater. Records stream from a StructureRecordRetriever through insertStructures into the
 * CacheStore, and the CachePool is asked for memory every so many items. Readers take the read
 * lock and address entries by cache index, using findID to turn a cd_id into an index. Descriptor
 * data from MolecularDescriptorStore is joined onto those entries, and editStructureRecords feeds
 * direct edits through CacheDirectUpdater into the same load path.
 */
package beldetia.jchem.db.cache;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.APIEvolutionSupport;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.StructureRecordRetriever;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.cache.CacheChanges;
import beldetia.jchem.base.storage.cache.CacheUpdater;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.base.storage.cache.impl.CacheDirectUpdater;
import beldetia.jchem.base.storage.impl.sql.search.MixedMolIndexEntry;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.base.storage.update.StructureCollectionHandler;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.MarkushTableInfo;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.index.MolIndexStore;
import beldetia.jchem.db.model.Fingerprint;
import beldetia.util.ConnectionHandler;

import com.beldetia.util.sizeinfo.NoSize;
import com.beldetia.util.sizeinfo.SizeInfo;
import com.beldetia.util.sizeinfo.SizeInfoFactory;
import com.google.common.base.Function;
import com.google.common.base.Supplier;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses pick the optional columns through the abstract isXxxCached methods. These answers
 * shape getCachedFieldNameList, which names the columns fetched for every record that is loaded.
 */
public abstract class JChemCache implements Iterable<MolIndexEntry> {
    private static final Logger LOGGER = Logger.getLogger(JChemCache.class.getName());
    /**
     * Same value that findID returns, as a literal -1, for a cd_id that has no cache entry.
     */
    public static final int INVALID_CACHE_POSITON = -1;
    /**
     * Status values are single bits so a load can OR them together. A successful first load gives
     * 1, a successful incremental update gives 2, and a first load stopped by the memory check
     * gives 1|4|8 = 13.
     */
    public static final int STATUS_LOADED = 1;
    public static final int STATUS_UPDATED = 2;
    public static final int STATUS_UNSUCCESFUL = 4;
    public static final int STATUS_OUT_OF_MEMORY = 8;

    public static final String SMARTS_SEPARATOR = Character.valueOf((char) 30).toString();
    public static final int DEFAULT_INITIAL_CACHE_CAPACITY = 1000;

    /**
     * Number of fingerprint columns fetched per record; a value of 3 makes getCachedFieldNameList
     * ask for CD_FP1, CD_FP2 and CD_FP3.
     */
    private final int fpColumnCount;
    private final int screenDescriptorLength;
    /**
     * isEnoughStorageSpace asks the pool to free memory only when the item count is a multiple of
     * this value. With 20000 the check runs at counts 0, 20000, 40000 and so on.
     */
    private int memoryCheckSamplingFrequency = 20000;
    /**
     * insertStructures logs progress when (recordCount & mask) == 0, so with 0xFFFF it logs once
     * every 65536 records.
     */
    private static final long LOG_FREQUENCY_MASK = 0xFFFFL;

    /**
     * This class only exposes and adjusts the counter. None of its own decisions read it.
     */
    private volatile AtomicInteger refCount = new AtomicInteger(0);
    /**
     * Starts at Long.MAX_VALUE and is set to the start time of each loadCache call.
     * setLastLoadTime and setFirstFullLoadTime subtract it to get durations.
     */
    private long lastSearchTime = Long.MAX_VALUE;
    private final String timestamp;

    protected final String tableName;
    protected final String logTableName;
    protected final String cacheID;
    /**
     * Repository UUID plus "." plus the table name. This is the key under which the cache is put
     * into, and removed from, the CachePool.
     */
    protected final String cacheHashKey;

    /**
     * Stays false until a load pass finishes without STATUS_UNSUCCESFUL. While it is false, load
     * runs firstLoad instead of an incremental update.
     */
    private boolean loaded = false;

    @NoSize
    private final CachePool cachePool;
    /**
     * Maps a cd_id to the exception thrown while storing that record. markAsInvalid removes the
     * entry for an id, and resetCache clears the whole map.
     */
    private final Map<Integer, Exception> fails;

    private volatile boolean isRegistered = false;
    private final boolean registrationNeeded;
    /**
     * Time of the last administration pass. loadCache repeats administration only after
     * CachePool.cacheAdministrationTimeout milliseconds have passed since this time; starting at 0
     * means the first call normally runs it.
     */
    private long registrationTime = 0;

    /**
     * Both fields hold durations in milliseconds measured from the start of a loadCache call, not
     * points in time.
     */
    private long lastLoadTime = 0;
    private long firstFullLoadTime = 0;

    private boolean readOnlyDatabase = false;
    /**
     * An explicit setting from setReadOnly takes precedence. While it is null, isReadOnly uses the
     * database property read during administration.
     */
    private Boolean readOnlyCacheSetting;

    private final boolean cartridgeMode;
    private final String indexedTableName;
    private final String indexedColumnName;
    protected final StructureCollectionType collectionType;
    private boolean pinned;
    @NoSize
    protected final CacheUpdater cacheUpdater;
    @NoSize
    private final CacheDirectUpdater cacheDirectUpdater;
    private final IdAcceptor idAcceptor;
    private final CacheStore cacheStore;
    private final MolecularDescriptorStore molecularDescriptorStore;
    /**
     * Maps a cd_id to its cache index through findID, or to -1 if the id is absent. It is passed
     * to MolecularDescriptorStore when a single entry is requested.
     */
    Function<Integer, Integer> cdId2IndexConverter = new Function<Integer, Integer>() {

        @Override
        public Integer apply(final Integer cdId) {
            return JChemCache.this.findID(cdId);
        }
    };
    /**
     * True only when the updater uses the database for updates and registration asks for row ids.
     * It adds a ROWID column, or RID in cartridge mode, to the fetched columns.
     */
    private final boolean rowidCached;

    /**
     * Guards the cache contents: reloads take the write lock and readers are expected to take
     * getReadLock. The lock is reentrant, so fullReload can lock again while loadCache already
     * holds the write lock.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    JChemCache(final ConnectionHandler conh, final TargetCollectionMetaData metaData,
            final CachePool cachePool, final int cachedFpColumnCount,
            final Boolean pinned, final String indexedTableName, final String indexedColumnName,
            final boolean registrationNeeded, final boolean markush, final String[] markushDescriptorTables)
            throws SQLException, PersistenceException, IOException, StructureRecordMakerException {
        this.tableName = metaData.getQualifiedCollectionName();
        this.collectionType = metaData.getCollectionType();
        this.logTableName = TableInfo.getLogTableName(this.tableName);
        this.cacheID = CacheRegistrationUtil.getCacheID();
        this.fails = new HashMap<Integer, Exception>();
        this.cachePool = cachePool;
        this.timestamp = metaData.getValidityTimestamp();
        this.cartridgeMode = metaData.isIndexTable();
        this.indexedTableName = indexedTableName;
        this.indexedColumnName = indexedColumnName;
        this.fpColumnCount = cachedFpColumnCount;
        this.screenDescriptorLength = 16;
        this.cacheHashKey = metaData.getRepositoryMetaDataUUID() + "." + tableName;
        // A null pinned argument means "not specified"; the CacheManager default applies in that
        // case.
        if (pinned == null) {
            this.pinned = CacheManager.INSTANCE.getPinCacheDefaultValue();
        } else {
            this.pinned = pinned;
        }
        final CacheUpdaterType cacheUpdaterType = metaData.getCacheUpdaterType();
        // The updater kind comes from the collection metadata and decides where changes are read
        // from and whether the database is used for updates.
        this.cacheUpdater = cacheUpdaterType.createCacheUpdater(conh, cacheID, tableName, indexedTableName);
        // The direct updater is given the indexed table name only in cartridge mode, and null
        // otherwise.
        this.cacheDirectUpdater = new CacheDirectUpdater(tableName, metaData.isIndexTable() ? indexedTableName : null, null, false, true);
        this.idAcceptor = metaData.getIdAcceptor();
        this.registrationNeeded = registrationNeeded;

        this.rowidCached = (cacheUpdater.isDbUsedForUpdate() && CacheRegistrationUtil.isRowIdNeeded());
        // The Markush flag selects the store implementation. Both stores get the same fingerprint
        // count, descriptor length, secondary column and row-id setting.
        if (markush) {
            cacheStore = new MarkushCacheMolIndexStore(getFPColumnCount(), screenDescriptorLength, getSecondaryStructureColumName(), cacheUpdater.isAllDataStoredInCache(), markushDescriptorTables, rowidCached);
        } else {
            cacheStore = new GeneralCacheMolIndexStore(getFPColumnCount(), screenDescriptorLength, collectionType, getSecondaryStructureColumName(), cacheUpdater.isAllDataStoredInCache(), rowidCached);
        }
        molecularDescriptorStore = new MolecularDescriptorStore(this);
        // Must stay last: resetCache touches cacheStore and molecularDescriptorStore, so both have
        // to be assigned before it runs.
        resetCache();
    }

    private void setLastSearch(final long lastSearchTime) {
        this.lastSearchTime = lastSearchTime;
    }

    public final long getLastSearchTime() {
        return this.lastSearchTime;
    }

    public final long getLastLoadTime() {
        return this.lastLoadTime;
    }

    public final long getFirstFullLoadTime() {
        return firstFullLoadTime;
    }

    public final String getTimestamp() {
        return this.timestamp;
    }

    public final int getRefCount() {
        return this.refCount.get();
    }

    public final Map<Integer, Exception> getFails() {
        return fails;
    }

    public void incrementRefCount() {
        this.refCount.incrementAndGet();
    }

    public void decrementRefCount() {
        this.refCount.decrementAndGet();
    }

    /**
     * (Re)loads the cache.
     *
     * @param conh connection
     * @return The cache status (refer to constants)
     */
    public synchronized int loadCache(final ConnectionHandler conh) throws SQLException {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Cache " + this.tableName + " loading started for " + this.tableName);
        }

        int status = 0;
        // The load start time becomes the base from which both load durations are computed.
        setLastSearch(System.currentTimeMillis());

        try {
            // True once the administration timeout has passed since registrationTime. For example,
            // with a 60000 ms timeout and registration at t, any call after t+60000 qualifies.
            boolean cacheAdministration = System.currentTimeMillis() - CachePool.cacheAdministrationTimeout > registrationTime;
            if (cacheAdministration) {
                // The database is queried for its read-only state only when no explicit setting
                // exists.
                if (readOnlyCacheSetting == null){
                    DatabaseProperties dbProp = new DatabaseProperties(conh, cartridgeMode);
                    readOnlyDatabase = dbProp.isDatabaseReadonly();
                }
                // Purging caches and deleting registrations and logs all write to the database, so
                // these steps are skipped when the cache is read-only.
                if (!isReadOnly()) {
                    List<String> allTables = CacheUtil.getExistingTables(conh);
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.finer("Purging tables:");
                        for (String table : allTables) {
                            LOGGER.finer(table);
                        }
                    }
                    cachePool.purgeZombieTableCaches(tableName, cacheHashKey, allTables);
                    CachePool.deleteExpiredCacheRegistrationsAndLogs(cacheID, conh);
                    Set<String> usedCacheIds = CachePool.getValidCacheIds(conh);
                    // This cache's own id is added so that its logs survive
                    // deleteLogsForInvalidCacheids even if it is not yet among the valid
                    // registrations.
                    usedCacheIds.add(cacheID);
                    this.cacheUpdater.deleteLogsForInvalidCacheids(usedCacheIds, conh);
                }
            }

            // Starts as the current flag and is replaced by manageRegistration's answer when
            // registration runs. A false value forces a load pass below and, on a writable
            // database, discards the loaded data.
            boolean wasRegistered = isRegistered;
            if (!isReadOnly()) {
                if (registrationNeeded) {
                    if (cacheAdministration) {
                    boolean permanentCache = CacheRegistrationUtil.isPermanent();
                    // A non-permanent cache drops its registered flag before re-registering.
                    if (!permanentCache) {
                        isRegistered = false;
                    }
                    String timestamp = new Timestamp(System.currentTimeMillis()).toString();
                        PrivateCacheRegistrationUtil cru = new PrivateCacheRegistrationUtil(conh);
                    cru.updateValidityTimestamp(timestamp);
                    // Resetting the registration time also restarts the administration timer
                    // checked above.
                    registrationTime = System.currentTimeMillis();
                    wasRegistered = CachePool.manageRegistration(cacheID, permanentCache, registrationTime, conh);
                    isRegistered = true;
                    }
                }
            }
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("isRegistered=" + isRegistered);
            }

            // A load pass runs if any condition holds. Because of short-circuiting,
            // cacheUpdater.isValid is only consulted when the cache is registered, was registered
            // and is loaded.
            if (!isRegistered || !wasRegistered || !loaded || !cacheUpdater.isValid(conh)) {
                try {
                    getWriteLock().lock();
                    // A pool memory limit of zero fails at once with status 4|8 = 12, and the
                    // cache is not put into the pool.
                    if (cachePool.getMaxCacheMemory() == 0) {
                        status |= STATUS_UNSUCCESFUL;
                        status |= STATUS_OUT_OF_MEMORY;
                    } else {
                        // The cache enters the pool before loading. If the load reports failure,
                        // it is removed again below.
                        cachePool.put(cacheHashKey, this);
                        // Losing the registration on a writable database clears loaded, so the
                        // load below starts over with firstLoad.
                        if (!wasRegistered && !isReadOnly()) {
                            this.loaded = false;
                            if (LOGGER.isLoggable(Level.FINER)) {
                                LOGGER.finer("Unloaded, cache was unregistered");
                            }
                        }
                        status |= load(conh, cacheUpdater);
                    }

                    // Any failed pass removes the cache from the pool. Otherwise the
                    // first-full-load duration is recorded; that happens only once.
                    if ((status & STATUS_UNSUCCESFUL) > 0) {
                        cachePool.removeCacheFor(cacheHashKey);
                        logTableCacheFailure();
                    } else {
                        setFirstFullLoadTime();
                    }
                } finally {
                    getWriteLock().unlock();
                }
            }

            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Cache " + tableName + " loading finished");
            }

            // This runs even when no load pass was needed, so lastLoadTime then reflects only the
            // administration work.
            setLastLoadTime();
        } catch (PersistenceException e) {
            APIEvolutionSupport.throwSQLException(e);
        }
        return status;
    }

    private void setLastLoadTime() {
        // For a call that started at 1000 ms and ends at 1250 ms, this stores 250.
        this.lastLoadTime = System.currentTimeMillis() - getLastSearchTime();
    }

    private void setFirstFullLoadTime() {
        // Only the first successful pass is recorded, because later calls find a non-zero value.
        if (firstFullLoadTime == 0) {
            this.firstFullLoadTime = System.currentTimeMillis() - getLastSearchTime();
        }
    }

    /**
     * Runs either a first load or an incremental update, never both in one pass. Each step adds
     * its own bit to the status before ORing in the sub-result. loaded becomes true only when no
     * step reported failure.
     */
    private int load(final ConnectionHandler conh, final CacheUpdater currentCacheUpdater) throws PersistenceException {
        int status = 0;
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("loaded=" + loaded + ", readOnlyDatabase=" + readOnlyDatabase);
        }
        final boolean runFirstLoad = !loaded;
        if (runFirstLoad) {
            status |= STATUS_LOADED;
            status |= firstLoad(conh, currentCacheUpdater);
        }

        // Incremental updates run when the cache is writable, or when the updater does not rely on
        // the database for updates.
        boolean runUpdateChanges = (!isReadOnly() || !currentCacheUpdater.isDbUsedForUpdate());
        runUpdateChanges = runUpdateChanges && !runFirstLoad;
        if (runUpdateChanges) {
            status |= STATUS_UPDATED;
            status |= updateChanges(conh, currentCacheUpdater);
        }

        if ((status & STATUS_UNSUCCESFUL) == 0) {
            loaded = true;
        }

        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Returning status " + status);
        }
        return status;
    }

    /**
     * Updaters that keep data in the database get a full reload. Other updaters have their logged
     * changes replayed into an emptied cache under the write lock.
     */
    private int firstLoad(final ConnectionHandler conh, final CacheUpdater currentCacheUpdater) throws PersistenceException {
        if (!isReadOnly()) {
            // Log removal writes to the database, so it is skipped in read-only mode.
            this.cacheUpdater.removeLogsForExpiredCacheid(conh, cacheID);
        }
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Total loading of cache for table " + tableName);
        }
        if (currentCacheUpdater.isDataStoredInDB()) {
            final StructureRecordRetriever structureRecordRetriever = currentCacheUpdater.getStructureRecordRetriever(conh);
            return fullReload(structureRecordRetriever);
        } else {
            try {
                lock.writeLock().lock();
                resetCache();
                return updateChanges(conh, currentCacheUpdater);
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * Order matters: markChanges fixes the change set that getChanges then reads.
     * deleteMarkedChanges runs in finally, so the marked set is discarded even after a failed
     * status or an exception.
     */
    private int updateChanges(final ConnectionHandler conh, final CacheUpdater currentCacheUpdater) throws PersistenceException {
        final boolean finerLogEnabled = LOGGER.isLoggable(Level.FINER);
        currentCacheUpdater.markChanges(conh);
        try {
            final CacheChanges cacheChanges = currentCacheUpdater.getChanges(conh);
            final StructureRecordRetriever structureRecordRetriever = currentCacheUpdater.getStructureRecordRetriever(conh);

            if (cacheChanges.hasAnyChange()) {
                // Descriptor data is dropped whenever any change is reported, before the cache
                // entries themselves change.
                molecularDescriptorStore.reset();
            }
            int status;
            // There are three strategies: reload everything, compare the stored id list with the
            // database, or apply the logged deletes and inserts.
            if (cacheChanges.isLoadAll()) {
                assert currentCacheUpdater.isDataStoredInDB();

                if (finerLogEnabled) {
                    LOGGER.finer("Total reload of cache " + tableName + "!");
                }
                status = STATUS_LOADED;
                status |= fullReload(structureRecordRetriever);
                return status;
            } else if (cacheChanges.isLoadByComparingIDList()) {
                assert currentCacheUpdater.isDataStoredInDB();

                if (finerLogEnabled) {
                    LOGGER.finer("Load of cache " + tableName + " by comparing ID list");
                }
                final IntVector idList = getMissingMarkDeleted(structureRecordRetriever, cacheChanges.getUpdates(), LOGGER);
                status = insertStructures(structureRecordRetriever, idList, false);
            } else {
                if (finerLogEnabled) {
                    LOGGER.finer("Loading inserted structures only into " + tableName);
                }
                // Deleted ids are invalidated before inserts are loaded. markAsInvalid also clears
                // their recorded failures.
                markAsInvalid(cacheChanges.getDeletes());
                status = insertStructures(structureRecordRetriever, cacheChanges.getInserts(), false);
            }

            // A failed insert returns at once, so updates are not touched and loaded stays false.
            if ((status & STATUS_UNSUCCESFUL) > 0) {
                return status;
            }

            // Updated ids are first invalidated and then reinserted below, so an update becomes a
            // new cache entry and the old slot counts as invalid.
            markAsInvalid(cacheChanges.getUpdates());

            final int itemCount = cacheStore.getItemCount();
            final int invalidItemCount = cacheStore.getInvalidItemCount();

            // The updater decides from the invalid and total item counts whether reloading
            // everything beats applying the updates one by one.
            if (currentCacheUpdater.isFullReloadNeeded(invalidItemCount, itemCount)) {
                assert currentCacheUpdater.isDataStoredInDB();

                if (finerLogEnabled) {
                    LOGGER.finer("Total reload of " + tableName
                            + ", number of invalid cache rows is greater than 10%!"
                            + "\nInvalid rows: " + invalidItemCount
                            + "\nRow count: " + itemCount);
                }
                // The status keeps any bits already set by the inserts above.
                status |= fullReload(structureRecordRetriever);
                status |= STATUS_LOADED;
                return status;
            } else {
                if (finerLogEnabled) {
                    LOGGER.finer("Loading updated structures only in " + tableName);
                }
                status |= insertStructures(structureRecordRetriever, cacheChanges.getUpdates(), false);
            }
            return status;
        } finally {
            currentCacheUpdater.deleteMarkedChanges(conh);
        }
    }

    /**
     * Columns come in a fixed order: CD_ID, CD_FP1..n, CD_FLAGS, then the optional ones, then each
     * cached CdTableField in enum order. With two fingerprint columns and nothing optional the
     * list is [CD_ID, CD_FP1, CD_FP2, CD_FLAGS].
     */
    protected List<String> getCachedFieldNameList() {
        final List<String> fieldNameList = new ArrayList<String>();
        fieldNameList.add("cd_id".toUpperCase());
        for (int i = 1; i <= fpColumnCount; i++) {
            fieldNameList.add("cd_fp".toUpperCase() + i);
        }
        fieldNameList.add("cd_flags".toUpperCase());
        if (isSmilesCached()) {
            fieldNameList.add("cd_smiles".toUpperCase());
        }
        if (isSmartsCached()) {
            fieldNameList.add("cd_smarts".toUpperCase());
        }
        if (isMarkushCached()) {
            fieldNameList.addAll(getMarkushFieldNameList());
        }
        if (isHashCached()) {
            fieldNameList.add("cd_hash".toUpperCase());
        }
        if (isOriginalStructureCached()) {
            // In cartridge mode the structure comes from the indexed table's column, named
            // "table.column" without changing its case.
            if (cartridgeMode) {
                fieldNameList.add(indexedTableName + "." + indexedColumnName);
            } else {
                fieldNameList.add("cd_structure".toUpperCase());
            }
        }
        if(isRowidCached()) {
            if (cartridgeMode) {
                fieldNameList.add("rid".toUpperCase());
            } else {
                fieldNameList.add("rowid".toUpperCase());
            }
        }
        for (CdTableField cdTableField : CdTableField.values()) {
            if (isCached(cdTableField)) {
                fieldNameList.add(cdTableField.getFieldName().toUpperCase());
            }
        }

        return fieldNameList;
    }

    public boolean isRowidCached() {
        return this.rowidCached;
    }


    /**
     * Returns CD_MARKUSH followed by one "i.MD_DATA" entry per Markush descriptor name. With three
     * names the list is [CD_MARKUSH, 0.MD_DATA, 1.MD_DATA, 2.MD_DATA].
     */
    public static List<String> getMarkushFieldNameList() {
        final List<String> markushFieldNameList = new ArrayList<String>();
        final int descLength = MarkushTableInfo.getMarkushDescriptorNames().length;
        markushFieldNameList.add("cd_markush".toUpperCase());
        for (int i = 0; i < descLength; i++) {
            final String markushDescriptorName = i + "." + "md_data".toUpperCase();
            markushFieldNameList.add(markushDescriptorName);
        }
        return markushFieldNameList;
    }

    /**
     * Queues the inserts, then the updates, then the deletes on the direct updater, skipping any
     * null argument. It then runs load with that updater under the write lock, which either does a
     * first load or applies the queued changes. The resulting status is not returned to the
     * caller.
     */
    public void editStructureRecords(final List<StructureRecord> insertRecords, final List<StructureRecord> updateRecords, final int[] deleteRecords) throws PersistenceException {
        try {
            lock.writeLock().lock();
            if (insertRecords != null) {
                for (final StructureRecord structureRecord : insertRecords) {
                    cacheDirectUpdater.insertRecord(structureRecord);
                }
            }
            if (updateRecords != null) {
                for (final StructureRecord structureRecord : updateRecords) {
                    cacheDirectUpdater.updateRecord(structureRecord);
                }
            }
            if (deleteRecords != null) {
                for (int i = 0; i < deleteRecords.length; i++) {
                    cacheDirectUpdater.deleteRecord(deleteRecords[i]);
                }
            }
            ConnectionHandler fakeConnectionHandler = new ConnectionHandler();
            load(fakeConnectionHandler, cacheDirectUpdater);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Empties the cache and loads every record: a null id list means all records. The dbCache flag
     * is true only on this path.
     */
    private int fullReload(final StructureRecordRetriever structureRecordRetriever) throws PersistenceException {
        try {
        lock.writeLock().lock();
        resetCache();
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Cache " + tableName + " is reset");
        }
        return insertStructures(structureRecordRetriever, null, true);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns 0 when every record was handled and 4|8 = 12 when the memory check fails. An empty
     * id list returns 0 without opening an iterator, while a null list fetches all records. The
     * iterator is closed in finally, including on the early return.
     */
    private int insertStructures(final StructureRecordRetriever structureRecordRetriever, final IntVector idList, final boolean dbCache) throws PersistenceException {
        int status = 0;

        if (idList != null && idList.size() == 0) {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("idList is empty, returning: " + status);
            }
            return status;
        }
        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.finest("Creating record iterator.");
        }
        final CloseableExIterator<StructureRecord, PersistenceException> recordIterator =
                structureRecordRetriever.getRecordIterator(idList, getCachedFieldNameList(), idAcceptor, dbCache);
        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.finest("Record iterator is retrieved.");
        }
        try {
            long recordCount = 0;
            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest("Structure record count: " + recordCount);
            }
            while (recordIterator.hasNext()) {
                ++recordCount;
                final StructureRecord sr = recordIterator.next();
                final Long structureID = sr.getId();
                // Records the acceptor rejects are skipped, but they still count toward
                // recordCount and therefore toward the logging interval.
                boolean storeElement = idAcceptor.isAccepted(structureID);
                if (storeElement) {
                    final boolean isStructureProcessed = processStructureRecord(sr);
                    if ((recordCount & LOG_FREQUENCY_MASK) == 0) {
                        if (LOGGER.isLoggable(Level.FINEST)) {
                            LOGGER.finest("Structure record count: " + recordCount);
                        }
                    }
                    // Loading stops at the first record that cannot be stored. Records stored
                    // before it remain in the cache.
                    if (!isStructureProcessed) {
                        status |= STATUS_OUT_OF_MEMORY;
                        status |= STATUS_UNSUCCESFUL;
                        if (LOGGER.isLoggable(Level.FINER)) {
                            LOGGER.finer("Structure record processing failed, returning status: " + status);
                        }
                        return status;
                    }
                } else {
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.finer("Structure record should not be stored. Structure ID: " + structureID);
                    }
                }
            }
        } finally {
            recordIterator.close();
        }

        logCacheLoad(status, "load()");
        return status;
    }

    /**
     * Returns false only when the memory check fails. An exception from the store is logged and
     * saved in fails under the record's cd_id (unless the id is -1), and the record still counts
     * as processed, so loading continues.
     */
    private boolean processStructureRecord(final StructureRecord sr) {
        boolean isStructureProcessed;
        if(!isEnoughStorageSpace()) {
            isStructureProcessed = false;
        } else {
            try {
                cacheStore.processStructureRecord(sr);
            } catch (Exception e) {
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.info(e.getMessage());
                }
                if (sr.getId() != -1) {
                    fails.put(sr.getId().intValue(), e);
                }
            }
            isStructureProcessed = true;
        }
        return isStructureProcessed;
    }

    /**
     * Invalidates each listed cd_id in the store and forgets any failure recorded for it.
     */
    private void markAsInvalid(final IntVector idList) {
        for (int x = 0; x < idList.size(); x++) {
            final int currentCdId = idList.get(x);
            cacheStore.markAsInvalid(currentCdId);
            fails.remove(currentCdId);
        }
    }

    /**
     * Collects database ids that are neither cached nor in exclude, and invalidates cached ids the
     * database no longer returns. For example, with cache {1,2,3}, database {2,3,4,5} and exclude
     * {5}, it returns [4] and marks 1 invalid.
     */
    private IntVector getMissingMarkDeleted(final StructureRecordRetriever structureRecordRetriever,
            final IntVector exclude, final Logger logger) throws PersistenceException {
        final IntVector newList = new IntVector();
        final Set<Integer> cdIdList = new HashSet<Integer>();
        cdIdList.addAll(cacheStore.getStoredCdIds().asUnmodifiableList());

        final List<String> fieldList = Arrays.asList("cd_id".toUpperCase());
        // exclude is sorted in place because indexOfWithBinarySearch needs sorted input. The
        // caller's updates list is therefore reordered.
        exclude.sort();
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Cache " + tableName + " start marking missing and deleted records");
        }
        final CloseableExIterator<StructureRecord, PersistenceException> recordIterator =
                StructureCollectionHandler.getAllRecords(structureRecordRetriever, fieldList, idAcceptor);
        try {
            while (recordIterator.hasNext()) {
                final StructureRecord sr = recordIterator.next();
                final int id = sr.getId().intValue();
                if (!cdIdList.contains(id)) {
                    if (exclude.indexOfWithBinarySearch(id) == -1) {
                        newList.add(id);
                    }
                } else {
                    // Ids found in the database are removed from the set, so whatever remains
                    // after the scan is cached but missing from the database.
                    cdIdList.remove(id);
                }
            }
        } finally {
            recordIterator.close();
        }

        for(final Integer cdId : cdIdList) {
            cacheStore.markAsInvalid(cdId);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Cache " + tableName + " finished marking invalid and deleted records");
        }

        return newList;
    }

    private void logCacheLoad(final int status, final String dbName) {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("\nCache " + tableName + " loading is ended in "
                    + dbName + "." + "\nCache status: " + status);
            LOGGER.finer(cacheStore.getItemCount() + " structures loaded into cache");
            logCachedTables();
        }
    }

    /**
     * logCachedTables checks the log level itself, so this call does nothing below FINER.
     */
    private void logTableCacheFailure() {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("\nCache " + tableName + " load was unsuccesful, "
                    + "(hash key: " + cacheHashKey + ") has been removed from cache pool.");
        }
        logCachedTables();
    }

    private void logCachedTables() {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("\nLoaded caches:");
            final Map<String, Long> cachedTables = this.cachePool.getCachedTables(false);
            for (Map.Entry<String, Long> element : cachedTables.entrySet()) {
                LOGGER.finer("** Hash key: " + element.getKey() + ", estimated size: " + element.getValue());
            }
        }
    }

    int getFPColumnCount() {
        return fpColumnCount;
    }

    /**
     * This and the other index-based accessors work only when the store is a CacheMolIndexStore;
     * any other store type throws UnsupportedOperationException.
     */
    public int getCdId(final int index) {
        if (cacheStore instanceof CacheMolIndexStore) {
            return ((CacheMolIndexStore) cacheStore).getCdId(index);
        }
        throw new UnsupportedOperationException("Method doesn't work with this cache store type");
    }

    /**
     * Returns the cache index stored for this cd_id, or -1 when the store has none.
     */
    public int findID(final int id) {
        if (cacheStore instanceof CacheMolIndexStore) {
            final Integer v = ((CacheMolIndexStore) cacheStore).getIndex(id);
            return (v != null) ? v.intValue() : -1;
        }
        throw new UnsupportedOperationException("Method doesn't work with this cache store type");
    }

    public IntVector getAllIDs() {
        return cacheStore.getStoredCdIds();
    }

    public IntVector getAllIndices() {
        if (cacheStore instanceof CacheMolIndexStore) {
            return ((CacheMolIndexStore) cacheStore).getValues();
        }
        throw new UnsupportedOperationException("Method doesn't work with this cache store type");
    }

    /**
     * Counts the stored cd_ids. getMaxIndex returns the store's item count, which updateChanges
     * compares against the invalid item count.
     */
    public int getStructureCount() {
        return cacheStore.getStoredCdIds().size();
    }

    /**
     * Returns the maximal value of the cache indices.
     *
     * @return the maximal value of the cache indices
     */
    public int getMaxIndex() {
        return cacheStore.getItemCount();
    }

    protected int getMemoryCheckSamplingFrequency() {
        return this.memoryCheckSamplingFrequency;
    }

    protected void setMemoryCheckSamplingFrequency(final int memoryCheckSamplingFrequency) {
        this.memoryCheckSamplingFrequency = memoryCheckSamplingFrequency;
    }

    /**
     * Lets callers outside loading ask the pool to free memory for this cache; the pool's answer
     * is returned unchanged.
     */
    boolean ensureSpaceConstraints() {
        return cachePool.freeMemoryIfNecessary(this);
    }

    /**
     * Asks the pool only when the item count is a multiple of the sampling frequency; for example,
     * with 20000, a count of 40000 triggers a check and 40001 does not. The frequency must not be
     * zero, because the modulo would throw ArithmeticException.
     */
    private boolean isEnoughStorageSpace() {
        if (cacheStore.getItemCount() % getMemoryCheckSamplingFrequency() == 0) {
            if (!cachePool.freeMemoryIfNecessary(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resets the cache.
     */
    public void resetCache() {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Cache " + tableName + " reseting");
        }
        cacheStore.resetCacheStore();
        molecularDescriptorStore.reset();
        this.fails.clear();
    }

    /**
     * Returns the similarity descriptor at the specified cache index.
     *
     * @param index the cache index
     * @return the similarity descriptor at the specified cache index
     */
    public int[] getSimilarityDescriptor(final int index) {
        // Reads the fingerprint of the entry at this cache index and returns it as an int array.
        final Fingerprint fingerprint = getIndexEntry(index).getFingerprint();
        return fingerprint.asArray();
    }

    /**
     * Returns a reference to the MolIndexEntry at the specified cache index.
     *
     * @param index the cache index
     * @return the MolIndexEntry at the specified cache index
     */
    public MolIndexEntry getIndexEntry(final int index) {
        if (cacheStore instanceof CacheMolIndexStore) {
            return ((CacheMolIndexStore) cacheStore).getIndexEntry(index);
        }
        throw new UnsupportedOperationException("Method doesn't work with this cache store type");
    }

    public byte[] getSearchStructure(final int index) {
        return getIndexEntry(index).getSearchStructure();
    }

    public long getEstimatedSize() {
        return cacheStore.getEstimatedSize() + this.molecularDescriptorStore.getEstimatedSize();
    }

    /**
     * Measures this object graph through SizeInfo. getEstimatedSize, by contrast, adds up the two
     * stores' own estimates.
     */
    public long getInstrumentedSize() {
        SizeInfo si = SizeInfoFactory.newInstance();
        return si.deepSizeOf(this);
    }

    protected String getCollectionUUID() {
        return cacheHashKey;
    }

    public String getCollectionName() {
        return tableName;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(final boolean pinned) {
        this.pinned = pinned;
    }

    public CacheUpdater getCacheUpdater() {
        return cacheUpdater;
    }

    abstract boolean isSmilesCached();

    abstract boolean isSmartsCached();

    abstract boolean isMarkushCached();

    public abstract boolean isOriginalStructureCached();

    /**
     * Returns "table.column" for the indexed column in cartridge mode, and null otherwise.
     */
    private String getSecondaryStructureColumName() {
        final String secondaryStructureColumnName;
        if (cartridgeMode) {
            secondaryStructureColumnName = indexedTableName + "." + indexedColumnName;
        } else {
            secondaryStructureColumnName = null;
        }
        return secondaryStructureColumnName;
    }

    /**
     * Falls back to the indexed column only when the record carries no structure bytes. A byte[]
     * value is used as is, a String is converted, and any other value, including null, yields
     * null.
     */
    protected byte[] getOriginalStructure(final StructureRecord sr) {
        byte[] originalStructure = sr.getStructureAsByteArray();
        if (originalStructure == null) {
            final String secondaryStructureColumnName = getSecondaryStructureColumName();
            if (secondaryStructureColumnName != null) {
                final Object originalStructureObject = sr.getValue(getSecondaryStructureColumName());
                if (originalStructureObject instanceof byte[]) {
                    originalStructure = (byte[]) originalStructureObject;
                } else if (originalStructureObject instanceof String) {
                    originalStructure = ByteArrayConverterUtil.convertToByteArray((String) originalStructureObject);
                } else {
                    originalStructure = null;
                }
            }
        }
        return originalStructure;
    }

    public abstract boolean isMdDataCached();

    public abstract boolean isHashCached();

    public abstract boolean isCached(CdTableField cdTableField);

    @Override
    public Iterator<MolIndexEntry> iterator() {
        return cacheStore.iterator();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int getHash(final int index) {
        if (cacheStore instanceof CacheMolIndexStore) {
            return ((CacheMolIndexStore) cacheStore).getHash(index);
        }
        throw new UnsupportedOperationException("Method doesn't work with this cache store type");
    }

    public int getTautomerHash(final int index) {
        if (cacheStore instanceof CacheMolIndexStore) {
            return ((CacheMolIndexStore) cacheStore).getTautomerHash(index);
        }
        throw new UnsupportedOperationException("Method doesn't work with this cache store type");
    }

    public byte[] getOriginalStructure(final int index) {
        if (cacheStore instanceof CacheMolIndexStore) {
            return ((CacheMolIndexStore) cacheStore).getOriginalStructure(index);
        }
        throw new UnsupportedOperationException("Method doesn't work with this cache store type");
    }

    public void setReadOnly(final Boolean readOnly) {
        this.readOnlyCacheSetting = readOnly;
    }

    /**
     * An explicit setReadOnly value wins over the database property.
     */
    private boolean isReadOnly() {
        if (readOnlyCacheSetting == null){
            return readOnlyDatabase;
        } else {
            return readOnlyCacheSetting;
        }
    }

    /**
     * The next loadCache enters a load pass and runs firstLoad.
     */
    void resetLoaded() {
        loaded = false;
    }
    
    void setLoaded() {
        loaded = true;
    }

    /**
     * The next loadCache enters a load pass because isRegistered is false.
     */
    void resetRegistered() {
        this.isRegistered = false;
    }

    public MolIndexStore getStore() {
        if (cacheStore instanceof CacheMolIndexStore) {
            return ((CacheMolIndexStore) cacheStore).getStore();
        }
        throw new UnsupportedOperationException("Method doesn't work with this cache store type");
    }

    public byte[] getExtraInformation(final int index) {
        if (cacheStore instanceof CacheMolIndexStore) {
            return ((CacheMolIndexStore) cacheStore).getExtraInformation(index);
        }
        throw new UnsupportedOperationException("Method doesn't work with this cache store type");
    }

    public boolean isValid(final int index) {
        if (cacheStore instanceof CacheMolIndexStore) {
            return ((CacheMolIndexStore) cacheStore).isValid(index);
        }
        throw new UnsupportedOperationException("Method doesn't work with this cache store type");
    }

    public Lock getReadLock() {
        return lock.readLock();
    }

    public Lock getWriteLock() {
        return lock.writeLock();
    }

    /**
     * Pairs each descriptor record with the cached entry at the cache index the descriptor store
     * reports. Every next call looks that entry up through getIndexEntry. close has no resources
     * to release, and no lock is taken here.
     */
    public CloseableExIterator<MolIndexEntry, PersistenceException> getMolIndexEntriesWithMd(
            final String descriptorName,
            final Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> iteratorProvider) throws PersistenceException {

        Function<Integer, Integer> cdId2IndexConverter = new Function<Integer, Integer>() {

            @Override
            public Integer apply(final Integer cdId) {
                return JChemCache.this.findID(cdId);
            }
        };
        final Iterator<DescriptorWithId> descriptorData = molecularDescriptorStore.getDescriptorData(descriptorName, iteratorProvider, cdId2IndexConverter);
        return new CloseableExIterator<MolIndexEntry, PersistenceException>() {

            @Override
            public void close() throws PersistenceException {
                // No need to close
            }

            @Override
            public boolean hasNext() throws PersistenceException {
                return descriptorData.hasNext();
            }

            @Override
            public MolIndexEntry next() throws PersistenceException {
                final DescriptorWithId descriptorWithId = descriptorData.next();
                final byte[] singleDescriptorData = descriptorWithId.getDescriptorData();
                final MolIndexEntry cachedIndexEntry = JChemCache.this.getIndexEntry(descriptorWithId.getCacheIndex());
                return MixedMolIndexEntry.fromEntryAndDescriptorData(singleDescriptorData, cachedIndexEntry);
            }
        };
    }

    /**
     * Same pairing for a single cache index. It uses the field converter to map cd_ids to cache
     * indices.
     */
    public MolIndexEntry getMolIndexEntryWithMd(
            final int idx,
            final String descriptorName,
            final Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> iteratorProvider) throws PersistenceException {

        final DescriptorWithId descriptorWithId = molecularDescriptorStore.
                getSingleDescriptorData(idx, descriptorName, iteratorProvider, cdId2IndexConverter);
        final byte[] singleDescriptorData = descriptorWithId.getDescriptorData();
        final MolIndexEntry cachedIndexEntry = getIndexEntry(descriptorWithId.getCacheIndex());
        return MixedMolIndexEntry.fromEntryAndDescriptorData(singleDescriptorData, cachedIndexEntry);
    }
}
