/*
 * Routes each target-collection operation either to an in-memory cache-backed collection or to an
 * SQL-only collection, both built in the constructor over the same connection handler and
 * metadata. Several reads go to the cache side only when a cache object is set and
 * updateBeforeSearchIfNeeded has marked the cache as loaded. Other reads test a specific cache
 * capability instead, such as hashes, original structures, row ids or all data being stored. Cache
 * lifecycle, validity checks and locks are delegated wholly to the cache collection. Descriptor
 * data comes from a lazily created SQL iterator whose entries pair each database row with the
 * cached index entry for the same cd_id.
 */
package beldetia.jchem.base.storage.impl.sql.search;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureLoadErrorHandler;
import beldetia.jchem.base.storage.impl.CacheTargetCollection;
import beldetia.jchem.base.storage.search.AutocalcCtValueFilter;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.base.storage.search.OriginalStructure;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionBase;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.distributed.DistributedParameters;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.util.ConnectionHandler;
import beldetia.util.SupplierException;

import com.google.common.base.Supplier;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * Mixed mode implementation of the {@link beldetia.jchem.base.storage.search.TargetCollection}.
 */
public class MixedTargetCollection extends TargetCollectionBase implements CurrentTargetCollection {

    private final CacheTargetCollection cacheTargetCollection;

    private final SqlOnlyTargetCollection sqlOnlyTargetCollection;
    /**
     * Only updateBeforeSearchIfNeeded sets this, so until it runs with a cache present, index, ID
     * and similarity lookups go to SQL.
     */
    private boolean isCacheLoaded = false;
    /**
     * Read once from the system property at construction; getIndexEntry(int, String) uses this
     * stored value, while getMixedMdData re-reads the property on every call.
     */
    private boolean isDescriptorCachingEnabled = isDescriptorCachingEnabled();

    /**
     * Constructs a new MixedTargetCollection obj with the given parameters.
     *
     * @param connectionHandler   The connection handler.
     * @param metaData            The metadata.
     * @param cartridgeIndexedTable table which stores the Jchem index rows
     * @param cartridgeIndexedColumn Column name which in the table is Jchem indexed
     * @throws java.sql.SQLException if an SQL error occurs.
     * @throws beldetia.jchem.base.storage.PersistenceException if an error occurs during communication with the
     *                                 underlying data source.
     */
    public MixedTargetCollection(ConnectionHandler connectionHandler, TargetCollectionMetaData metaData,
                                 String cartridgeIndexedTable, String cartridgeIndexedColumn) throws SQLException, PersistenceException {
        // The null error handler is passed on to the cache collection.
        this(connectionHandler, metaData, cartridgeIndexedTable, cartridgeIndexedColumn, null);
    }

    /**
     * Constructs a new MixedTargetCollection obj with the given parameters.
     *
     * @param connectionHandler   The connection handler.
     * @param metaData            The metadata.
     * @param cartridgeIndexedTable table which stores the Jchem index rows
     * @param cartridgeIndexedColumn Column name which in the table is Jchem indexed
     * @param structureLoadErrorHandler The error handler for structure load failures.
     * @throws java.sql.SQLException if an SQL error occurs.
     * @throws beldetia.jchem.base.storage.PersistenceException if an error occurs during communication with the
     *                                 underlying data source.
     */
    public MixedTargetCollection(ConnectionHandler connectionHandler, TargetCollectionMetaData metaData,
                                 String cartridgeIndexedTable, String cartridgeIndexedColumn,
                                 StructureLoadErrorHandler structureLoadErrorHandler) throws SQLException, PersistenceException {
        super(metaData);
        // Both delegates are created eagerly: the SQL side gets the cartridge-indexed table and
        // column, the cache side gets the error handler.
        sqlOnlyTargetCollection = new SqlOnlyTargetCollection(connectionHandler, metaData, cartridgeIndexedTable, cartridgeIndexedColumn);
        cacheTargetCollection = new CacheTargetCollection(connectionHandler, metaData, structureLoadErrorHandler);
    }

    /**
     * Sets the reference to a JChem cache object.
     * @param cache the reference to the new cache
     */
    @Override
    public void setJChemCache(JChemCache cache) {
        // The cache reference lives only in the cache collection; getCache reads it back, so until
        // this is called every cache-dependent branch falls through to SQL.
        cacheTargetCollection.setJChemCache(cache);
    }

    @Override
    @Deprecated
    public OriginalStructure getOriginalStructureInBytes(int id) throws PersistenceException {
        // Needs only a cache that holds original structures, not the loaded flag used by
        // isCacheUsed.
        if (getCache() != null && getCache().isOriginalStructureCached()) {
           return cacheTargetCollection.getOriginalStructureInBytes(id);
        }
        return sqlOnlyTargetCollection.getOriginalStructureInBytes(id);
    }

    @Override
    public byte[][] fetchSources(int[] idList, List<String> dataFieldNames, List<Object[]> dataFieldValues,
                                boolean[] isMarkush, boolean getSupergraph) throws PersistenceException {
        // The cache answers only when the updater reports that all data is stored in it; otherwise
        // every requested source comes from SQL.
        if (getCache() != null && getCache().getCacheUpdater().isAllDataStoredInCache()) {
            return cacheTargetCollection.fetchSources(idList, dataFieldNames, dataFieldValues, isMarkush, getSupergraph);
        }
        return sqlOnlyTargetCollection.fetchSources(idList, dataFieldNames, dataFieldValues, isMarkush, getSupergraph);
    }

    @Override
    public AutocalcCtValueFilter createAutocalcCtValueFilter(int[] indicesToSubstitute) throws PersistenceException {
        // Always SQL, whatever the cache state.
        return sqlOnlyTargetCollection.createAutocalcCtValueFilter(indicesToSubstitute);
    }

    @Override
    public TargetCollection.IndexLimits getIndexLimits() throws PersistenceException {
        return isCacheUsed() ? cacheTargetCollection.getIndexLimits() : sqlOnlyTargetCollection.getIndexLimits();
    }

    @Override
    public TargetCollection.HitIterator getAllIDs() throws PersistenceException {
        if (!isCacheUsed()) {
            return sqlOnlyTargetCollection.getAllIDs();
        }
        return cacheTargetCollection.getAllIDs();
    }

    /**
     * Both conditions are needed: a cache must be set and the last updateBeforeSearchIfNeeded call
     * must have decided to load it.
     */
    private boolean isCacheUsed() {
        return getCache() != null && isCacheLoaded;
    }

    @Override
    public MolIndexEntry getIndexEntry(int idx, String descriptorName) throws PersistenceException {
        // The supplier is only handed to the cache path; the SQL path ignores it, and no query
        // runs just by creating it.
        Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> iteratorProvider = getSqlIteratorFuture(descriptorName);
        return isDescriptorCachingEnabled ? cacheTargetCollection.getCachedMolIndexEntryWithMd(idx, descriptorName, iteratorProvider) :
                sqlOnlyTargetCollection.getIndexEntry(idx, descriptorName);
    }

    @Override
    public CloseableExIterator<MolIndexEntry, PersistenceException> getAllDataWithMd(String descriptorName) throws PersistenceException {
        // Any failure, including the unchecked SupplierException raised inside the supplier,
        // reaches callers as a PersistenceException.
        try {
            return getMixedMdData(descriptorName);
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    private CloseableExIterator<MolIndexEntry, PersistenceException> getMixedMdData(String descriptorName) throws Exception {
        Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> iteratorProvider = getSqlIteratorFuture(descriptorName);
        // With descriptor caching off, the supplier is invoked at once, so the SQL query runs
        // during this call.
        return isDescriptorCachingEnabled() ?
                cacheTargetCollection.getCachedMolIndexEntriesWithMd(descriptorName, iteratorProvider) : iteratorProvider.get();
    }

    /**
     * Defers the database query until get() is called, letting the cache side decide whether SQL
     * rows are needed at all.
     */
    private Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> getSqlIteratorFuture(String descriptorName) {
        Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> iteratorProvider = new Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>>() {
            @Override
            public CloseableExIterator<MolIndexEntry, PersistenceException> get() {
                // Maps the descriptor name to the database column that stores it.
                String molecularDescriptorName = sqlOnlyTargetCollection.getDescriptorColumnName(descriptorName);
                try {
                    return getSqlCollectionIterator(molecularDescriptorName);
                } catch (PersistenceException e) {
                    // Supplier.get cannot throw checked exceptions, so the PersistenceException is
                    // wrapped in an unchecked one and unwrapped to a PersistenceException by
                    // getAllDataWithMd.
                    throw new SupplierException(e);
                }
            }
        };
        return iteratorProvider;
    }



    private CloseableExIterator<MolIndexEntry, PersistenceException> getSqlCollectionIterator(final String molecularDescriptorName) throws PersistenceException {
        // Each record from this iterator becomes one MixedMolIndexEntry, so both iterators advance
        // together and keep the same length.
        final CloseableExIterator<StructureRecord, PersistenceException> iterator = sqlOnlyTargetCollection.getMdIteratorFromDb(molecularDescriptorName);
        CloseableExIterator<MolIndexEntry, PersistenceException> sqlIterator = new CloseableExIterator<MolIndexEntry, PersistenceException>() {
            @Override
            public MolIndexEntry next() throws PersistenceException {
                StructureRecord sr = iterator.next();
                int cdid = sr.getId().intValue();
                // The cache lookup runs whether or not isCacheUsed is true. For example, a cd_id
                // of 42 that is absent from the cache gives -1, and the entry is built from the
                // database row alone with a null cache entry.
                int index = cacheTargetCollection.findIndexOfCdId(cdid);
                MolIndexEntry cacheIndexEntry = (index == -1) ? null : cacheTargetCollection.getIndexEntry(index);
                return new MixedMolIndexEntry(cacheIndexEntry, sr, molecularDescriptorName);
            }

            @Override
            public boolean hasNext() throws PersistenceException {
                return iterator.hasNext();
            }

            @Override
            public void close() throws PersistenceException {
                iterator.close();
            }
        };
        return sqlIterator;
    }

    public static boolean isDescriptorCachingEnabled() {
        // Defaults to "false"; Boolean.parseBoolean returns true only for "true" in any letter
        // case, so any other value disables descriptor caching.
        String enabled = System.getProperty("descriptor.caching.enabled", "false");
        return Boolean.parseBoolean(enabled);
    }

    @Override
    protected TargetCollection.HitIterator screenByHash(int queryHash, int maxCount, String fieldName) throws PersistenceException {
        // When searches use a connection and there is either no cache or the data is stored in the
        // database, screening goes straight to SQL.
        if (DistributedParameters.INSTANCE.isSearchUseConnection() &&
                (getCache() == null || getCache().getCacheUpdater().isDataStoredInDB())) {
            return sqlOnlyTargetCollection.screenByHash(queryHash, maxCount, fieldName);
        }
        boolean isFieldStoredInCache;
        // Only cd_hash and the tautomer hash field, both matched ignoring case, can be screened
        // from the cache; any other field name is always screened in SQL.
        if (fieldName.equalsIgnoreCase("cd_hash")) {
            isFieldStoredInCache = getCache() != null && getCache().isHashCached();
        } else if (fieldName.equalsIgnoreCase(CdTableField.TAUTOMER_HASH_FIELD.getFieldName())) {
            isFieldStoredInCache = getCache() != null && getCache().isCached(CdTableField.TAUTOMER_HASH_FIELD);
        } else {
            isFieldStoredInCache = false;
        }
        // getCache() cannot be null here, because isFieldStoredInCache is true only after a
        // non-null check.
        if (isFieldStoredInCache && getCache().getCacheUpdater().isCachePreferred()) {
            return cacheTargetCollection.screenByHash(queryHash, maxCount, fieldName);
        }
        return sqlOnlyTargetCollection.screenByHash(queryHash, maxCount, fieldName);
    }

    @Override
    public int[] getSimilarityDescriptor(int index) throws PersistenceException {
        return isCacheUsed() ? cacheTargetCollection.getSimilarityDescriptor(index) :
                sqlOnlyTargetCollection.getSimilarityDescriptor(index);
    }

    @Override
    public void releaseCache() {
        // Only the cache side holds cached data, so only it is released.
        cacheTargetCollection.releaseCache();
    }

    @Override
    public void close() throws PersistenceException {
        // Both delegates are closed, the cache side first.
        cacheTargetCollection.close();
        sqlOnlyTargetCollection.close();
    }

    @Override
    public void printSearchInfo(StringBuilder infoToErrBuf) {
        cacheTargetCollection.printSearchInfo(infoToErrBuf);
    }

    @Override
    public String getCacheError() {
        return cacheTargetCollection.getCacheError();
    }

    @Override
    public void loadCache() throws DatabaseSearchException, SQLException, PersistenceException {
        cacheTargetCollection.loadCache();
    }

    @Override
    public long getCacheLoadTime() throws PersistenceException {
        return cacheTargetCollection.getCacheLoadTime();
    }

    @Override
    public double getCacheSizeEstimate() throws PersistenceException {
        return cacheTargetCollection.getCacheSizeEstimate();
    }

    @Override
    public double getCacheSize() throws PersistenceException {
        return cacheTargetCollection.getCacheSize();
    }

    @Override
    public boolean updateBeforeSearchIfNeeded(TargetCollection.NEEDED_DATA needed_data) throws DatabaseSearchException, SQLException, PersistenceException {
        // The SQL side is always brought up to date first, even when no cache is set.
        sqlOnlyTargetCollection.updateBeforeSearchIfNeeded(needed_data);
        JChemCache cache = getCache();
        // With no cache the loaded flag keeps its previous value, but isCacheUsed is false anyway
        // because getCache() is null.
        if (cache == null) {
            return false;
        }
        boolean loadCacheNeeded;
        switch (needed_data) {
            // Loading is needed if either hashes or original structures are cached; when neither
            // is, the flag becomes false and later isCacheUsed checks route to SQL.
            case HASH_AND_ORIGINAL_STRUCTURE:
                if (cache.isHashCached()) {
                    loadCacheNeeded = true;
                    break;
                } else if (cache.isOriginalStructureCached()) {
                    loadCacheNeeded = true;
                    break;
                } else {
                    loadCacheNeeded = false;
                    break;
                }
            // MD_DATA and every other request type always mark the cache for loading.
            case MD_DATA:
                loadCacheNeeded = true;
                break;
            default:
                loadCacheNeeded = true;
        }
        // The flag is stored before the cache update runs, and isCacheUsed reads it from then on.
        this.isCacheLoaded = loadCacheNeeded;
        if (loadCacheNeeded) {
            // The result reported to the caller is the cache collection's own answer; the SQL
            // update's return value is discarded.
            return cacheTargetCollection.updateBeforeSearchIfNeeded(needed_data);
        }
        return false;
    }

    /**
     * Null until setJChemCache supplies a cache.
     */
    private JChemCache getCache() {
        return cacheTargetCollection.getCache();
    }

    @Override
    public MolIndexEntry getIndexEntry(int idx) throws PersistenceException {
        return isCacheUsed() ? cacheTargetCollection.getIndexEntry(idx) :
                sqlOnlyTargetCollection.getIndexEntry(idx);
    }

    @Override
    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        sqlOnlyTargetCollection.setConnectionHandler(connectionHandler);
        cacheTargetCollection.setConnectionHandler(connectionHandler);
    }

    @Override
    protected CloseableExIterator<SearchContext, PersistenceException> getResultFromScreen(ConfigurationContext configContext, TargetCollection.HitIterator screenedCdIds, IntVector nonCachedIDs) throws PersistenceException {
        // Screened cd_ids go through the cache iterator first, which yields contexts for ids found
        // in the cache and keeps the missing ids until it is exhausted; the concatenating iterator
        // also receives the SQL collection.
        ScreenedItemsIteratorFromCache screenedItemsIteratorFromCache = new ScreenedItemsIteratorFromCache(screenedCdIds, configContext, cacheTargetCollection);

        return new ConcatenatingIterator(configContext, screenedItemsIteratorFromCache, sqlOnlyTargetCollection);
    }

    @Override
    protected Iterable<MolIndexEntry> getIndexEntries() throws PersistenceException {
        // Always taken from the cache, with no isCacheUsed check.
        return cacheTargetCollection.getIndexEntries();
    }

    @Override
    protected List<SearchContext> createSearchContextList(ConfigurationContext configContext) throws PersistenceException {
        return cacheTargetCollection.createSearchContextList(configContext);
    }

    @Override
    public byte[] getExtraInformation(int id) throws PersistenceException {
        // Cache use alone is not enough; the row ids must also be cached.
        if (isCacheUsed() && getCache().isRowidCached()) {
            return cacheTargetCollection.getExtraInformation(id);
        }
        return sqlOnlyTargetCollection.getExtraInformation(id);
    }

    @Override
    public int findIndexOfCdId(int id) {
        return isCacheUsed() ? cacheTargetCollection.findIndexOfCdId(id) :
                sqlOnlyTargetCollection.findIndexOfCdId(id);
    }

    @Override
    public boolean isValid(int idx) throws PersistenceException {
        // Validity always comes from the cache collection, whatever the cache state.
        return cacheTargetCollection.isValid(idx);
    }

    @Override
    public Lock getReadLock() {
        // Both locks come from the cache collection, so readers and writers of this object
        // synchronize on the cache's locks.
        return cacheTargetCollection.getReadLock();
    }

    @Override
    public Lock getWriteLock() {
        return cacheTargetCollection.getWriteLock();
    }
}
