/*
 * Serves a structure search's target collection entirely from an in-memory JChemCache: ids are
 * mapped to cache indexes with findIndexOfCdId, and structures, hashes, descriptors, flags and
 * locks are read at that index. The cache is reference-counted. setJChemCache releases the old
 * cache and increments the new one, while releaseCache and close decrement it and clear the field,
 * so the other methods expect a cache to be set. loadCache, which updateBeforeSearchIfNeeded runs
 * before searching, turns the cache's status bits into exceptions or into calls to the load error
 * handler. The size and load-time reports look the cache up in the shared CachePool by a key built
 * from the repository UUID and the structure table.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.search.context.SearchContextLists;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.StructureLoadErrorHandler;
import beldetia.jchem.base.storage.impl.sql.search.ScreenedItemsIteratorFromCache;
import beldetia.jchem.base.storage.search.AutocalcCtValueFilter;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.base.storage.search.OriginalStructure;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionBase;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.util.ConnectionHandler;

import com.google.common.base.Supplier;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The CacheTargetCollection reads information from the static structure cache.
 */
public class CacheTargetCollection extends TargetCollectionBase implements CurrentTargetCollection {

    private static final Logger logger = Logger.getLogger(CacheTargetCollection.class.getName());

    /**
     * Process-wide pool; the size and load-time reports read the cache from here rather than from
     * the cache field.
     */
    private static CachePool cachePool = CachePool.getInstance();

    /**
     * Holds one reference count while set; null before setJChemCache and after releaseCache.
     */
    private JChemCache cache;
    private ConnectionHandler connectionHandler;
    /**
     * May be null, in which case load failures are skipped without being reported.
     */
    private final StructureLoadErrorHandler structureLoadErrorHandler;
    /**
     * Set only when a load fails fatally; a later successful load does not clear it.
     */
    private String cacheError;

    public CacheTargetCollection(ConnectionHandler connectionHandler, TargetCollectionMetaData metaData, StructureLoadErrorHandler structureLoadErrorHandler) {
        super(metaData);
        this.connectionHandler = connectionHandler;
        this.structureLoadErrorHandler = structureLoadErrorHandler;
    }

    public CacheTargetCollection(ConnectionHandler connectionHandler, StructureCollectionMetaData baseMetaData, StructureLoadErrorHandler structureLoadErrorHandler) throws PersistenceException {
        // Wraps the base metadata in CachedTargetCollectionMetaData before delegating to the other
        // constructor.
        this(connectionHandler, new CachedTargetCollectionMetaData(baseMetaData), structureLoadErrorHandler);
    }

    @Override
    @Deprecated
    public OriginalStructure getOriginalStructureInBytes(int id) throws PersistenceException {
        // The index is resolved once, at call time, but the returned object calls getCache()
        // lazily, so it reads whichever cache is set when getStructure or getChiralFlag runs.
        final int index = findIndexOfCdId(id);
        return new OriginalStructure() {

            @Override
            public byte[] getStructure() {
                 return getCache().getOriginalStructure(index);
             }
            
            @Override
            public Boolean getChiralFlag() throws PersistenceException {
                // Chirality is read as the presence of a "c" in the index entry's flags string.
                String flags = getCache().getIndexEntry(index).getFlags().toString();
                return flags == null ? null: flags.contains("c");
            }
        };

    }

    @Override
    public byte[][] fetchSources(int[] idList, List<String> dataFieldNames, List<Object[]> dataFieldValues, boolean[] isMarkush, boolean getSupergraph) throws PersistenceException {
        int count = idList.length;
        byte[][] result = new byte[count][];
        Object[][] values = new Object[count][];
        // With no field names, each row for a cached id is an empty array.
        int dataFieldCount = dataFieldNames == null ? 0 : dataFieldNames.size();
        for (int i = 0; i < count; i++) {
            int index = findIndexOfCdId(idList[i]);
            if (index != -1) {
                // Markush collections also pass the cached search structure to getStructureValue;
                // other collections pass null.
                byte[] markushData = getCollectionType().isMarkush() ? getCache().getSearchStructure(index) : null;
                result[i] = getStructureValue(getCache().getIndexEntry(index).getFlags(),
                        markushData, getCache().getOriginalStructure(index), 
                        isMarkush == null ? null : isMarkush, i, getSupergraph);
                if (dataFieldValues!= null){
                    Object[] resultsToReturn = new Object[dataFieldCount];
                    for (int y=0; y< dataFieldCount; y++){
                        // only the prepared structure field can be served from the cache
                        if (dataFieldNames.get(y).equals(getPreparedStructureFieldName())){
                            resultsToReturn[y] = getCache().getSearchStructure(index);
                        } else 
                            resultsToReturn[y] = null;
                    }
                    values[i]=resultsToReturn;
                }
            }
        }
        // Rows are appended only after the loop, so dataFieldValues receives exactly one row per
        // id, in id order.
        if (dataFieldValues != null){
            for (int i=0; i <values.length; i++) {
                dataFieldValues.add(values[i]);
            }
        }

        return result;
    }

    @Override
    public AutocalcCtValueFilter createAutocalcCtValueFilter(int[] indexesToSubstitue) throws PersistenceException {
        // The cache offers no autocalculated-value filter; callers receive null.
        return null;
    }

    @Override
    public TargetCollection.IndexLimits getIndexLimits() throws PersistenceException {
        return new TargetCollection.IndexLimits() {

            @Override
            public int getMin() {
                return 0;
            }

            @Override
            public int getMax() {
                // The upper bound is inclusive: if getMaxIndex returns 10, valid indexes run from
                // 0 to 9.
                return getCache().getMaxIndex() - 1;
            }

        };
    }

    @Override
    public TargetCollection.HitIterator getAllIDs() throws PersistenceException {
        // The id vector is fetched once and walked by position; next does not check the bound
        // itself, so callers must check hasNext first.
        final IntVector ids = getCache().getAllIDs();
        return new TargetCollection.HitIterator() {

            int i;

            @Override
            public int next() throws PersistenceException {
                int nexId = ids.get(i);
                i++;
                return nexId;
            }

            @Override
            public boolean hasNext() throws PersistenceException {
                return i < ids.size();
            }

            @Override
            public void close() throws PersistenceException {
            }

        };
    }

    @Override
    public int[] getSimilarityDescriptor(int index) {
        return getCache().getSimilarityDescriptor(index);
    }


    
    @Override
    public CloseableExIterator<MolIndexEntry, PersistenceException> getAllDataWithMd(String descriptorName) throws PersistenceException {
        // Always throws; entries with descriptor data go through getCachedMolIndexEntriesWithMd,
        // which takes an iterator supplier.
        throw new UnsupportedOperationException("Cache cannot provide descriptor data.");
    }

    @Override
    public MolIndexEntry getIndexEntry(int idx) {
        return getCache().getIndexEntry(idx);
    }

    /**
     * Set the ConnectionHandler of running application.
     *
     * @param connectionHandler ConnectionHandler
     */
    @Override
    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    /**
     * Set the JChemCache, releasing the previous one and acquiring the new one.
     *
     * @param cache the cache to use
     */
    @Override
    public void setJChemCache(JChemCache cache) {
        // Setting the same cache again does nothing, so its reference count is left as it is;
        // otherwise the old cache is released before the new one is stored and acquired.
        if (this.cache != cache) {
            releaseCache();//releasing the old cache if any
            this.cache = cache;
            acquireCache();
        }
    }

    /**
     * Loads the cache and reports structure loading errors.
     *
     * @throws SQLException
     * @throws beldetia.jchem.db.DatabaseSearchException
     * @throws beldetia.jchem.base.storage.PersistenceException
     *
     */
    @Override
    public void loadCache() throws DatabaseSearchException, SQLException, PersistenceException {
        try {
            // The status is a bit mask: 4 marks a fatal load, 8 together with 4 marks out of
            // memory, and 1 or 2 mean some structures failed. For example, status 12 raises the
            // out-of-memory message, 4 alone raises the unknown-error message, and 1 sends each
            // failure to the handler.
            int status = loadCache(getConnectionHandler());

            if ((status & 4) > 0) {
                if ((status & 8) > 0) {
                    cacheError = "Table \"" + getStructureTable() + "\" "
                            + "could not fit into structure cache (out of memory).\n"
                            + "Please read further about 'cache size' in our documentation "
                            + "or the FAQ according to out of memory errors\n";
                } else {
                    cacheError = "Unknown error during loading table \"" + getStructureTable() + "\" into structure cache.";
                }
                String msg = "ERROR: " + cacheError;
                throw new DatabaseSearchException(msg);
            }

            try {
                // Failures are reported only when bit 1 or 2 is set; an exception from the handler
                // is rethrown as DatabaseSearchException, which stops the remaining reports.
                if ((status & 1) > 0 || (status & 2) > 0) {
                    if (getLoadFailures() != null) {
                        for (Map.Entry<Integer, Exception> entry : getLoadFailures().entrySet()) {
                            if (structureLoadErrorHandler != null) {
                                structureLoadErrorHandler.handleStructureLoadingError(getMetaData().getCollectionType(),
                                        entry.getKey(), entry.getValue()
                                );
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new DatabaseSearchException(e);
            }

        } catch (OutOfMemoryError e) {
            String msg
                    = "\nERROR: JChem has run out of memory when trying to cache chemical hashed fingerprint information.\n"
                    + "Please visit Please read further about 'cache size' in the documentation or the FAQ according to out of memory errors\n";
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "error", e);
                logger.severe(msg);
            }

            throw new DatabaseSearchException(msg);
        }
    }

    /**
     * Releases the ref of the cache.
     */
    @Override
    public void releaseCache() {
        // Decrements before clearing the field; a second call finds no cache and does nothing.
        if (getCache() != null) {
            getCache().decrementRefCount();
        }
        cache = null;
    }

    /**
     * Loads the cache before searching.
     *
     * @return always true
     * @throws DatabaseSearchException error in update
     * @throws SQLException
     * @throws beldetia.jchem.base.storage.PersistenceException
     * @param neededData
     */
    @Override
    public boolean updateBeforeSearchIfNeeded(TargetCollection.NEEDED_DATA neededData) throws DatabaseSearchException, SQLException, PersistenceException {
        // Reloads on every call, whatever neededData says.
        loadCache();
        return true;
    }

    @Override
    public String getCacheError() {
        return cacheError;
    }

    /**
     * Returns the last load time of the cache.
     *
     * @return load time in ms
     * @throws beldetia.jchem.base.storage.PersistenceException
     */
    @Override
    public long getCacheLoadTime() throws PersistenceException {
        String cacheHashKey;
        try {
            // A failure to build the key and a key with no pooled cache both surface as
            // IllegalStateException.
            cacheHashKey = getCacheHashKey();
        } catch (SQLException e) {
            String msg = "Cache was not loaded yet";
            throw new IllegalStateException(msg);
        }
        // Reads from the pool rather than the cache field, so it reports on whatever cache is
        // registered under this collection's key.
        JChemCache cache = cachePool.getCache(cacheHashKey);

        if (cache != null) {
            return cache.getLastLoadTime();
        } else {
            String msg = "Cache was not loaded yet";
            throw new IllegalStateException(msg);
        }
    }

    /**
     * Reports the size of an (in-memory) instance of the structure cache.
     *
     * @throws beldetia.jchem.base.storage.PersistenceException
     */
    @Override
    public double getCacheSize() throws PersistenceException {
        String cacheHashKey;
        try {
            cacheHashKey = getCacheHashKey();
        } catch (SQLException e) {
            throw new IllegalStateException("Cache was not loaded yet");
        }
        JChemCache cache = cachePool.getCache(cacheHashKey);
        if (cache != null) {
            // Measured size, as opposed to the estimate returned by getCacheSizeEstimate.
            return toMB(cache.getInstrumentedSize());
        } else {
            String msg = "Cache was not loaded yet";
            throw new IllegalStateException(msg);
        }

    }

    /**
     * Reports an estimated size of an (in-memory) instance of the structure
     * cache.
     *
     * @throws beldetia.jchem.base.storage.PersistenceException
     */
    @Override
    public double getCacheSizeEstimate() throws PersistenceException {
        String cacheHashKey;
        try {
            cacheHashKey = getCacheHashKey();
        } catch (SQLException e) {
            throw new IllegalStateException("Cache was not loaded yet");
        }
        JChemCache cache = cachePool.getCache(cacheHashKey);
        if (cache != null) {
            return toMB(cache.getEstimatedSize());
        } else {
            String msg = "Cache was not loaded yet";
            throw new IllegalStateException(msg);
        }
    }

    @Override
    public void printSearchInfo(StringBuilder infoToErrBuf) {

        // If no load time is available, nothing is written to the buffer.
        long cachingTime = 0;
        try {
            cachingTime = getCacheLoadTime();
        } catch (PersistenceException e) {
            return;
        } catch (IllegalStateException e) {
            return;
        }

        if (getCache().isLoaded()) {
            infoToErrBuf.append("Cache is loaded: ");
            infoToErrBuf.append(cachingTime).append(" ms\n");
            // The figure for this table is the estimated size, not the instrumented one, shown
            // against the pool's total.
            infoToErrBuf.append("Cache size (this table / total): ").append(toMB(
                            getCache().getEstimatedSize())).append(" / ").append(
                            toMB(cachePool.getTotalCacheSize())).append(" MBytes\n");
        } else {
            infoToErrBuf.append("Cache is not loaded.");
        }

    }

    @Override
    public void close() throws PersistenceException {
        // Closing only gives back the cache reference.
        releaseCache();
    }

    private void acquireCache() {
        if (getCache() != null) {
            getCache().incrementRefCount();
        }
    }

    public JChemCache getCache() {
        return cache;
    }

    protected ConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }

    private Map<Integer, Exception> getLoadFailures() {
        return getCache().getFails();
    }

    private int loadCache(ConnectionHandler connectionHandler) throws SQLException {
        return getCache().loadCache(connectionHandler);
    }

    private String getCacheHashKey() throws SQLException, PersistenceException {
        String propertyTableIdentifier = getMetaData().getRepositoryMetaDataUUID();
        // For example, UUID "r1" and table "T" give "r1.T"; with no UUID the key is just "T".
        return propertyTableIdentifier == null ? getStructureTable() : propertyTableIdentifier + "." + getStructureTable();
    }

    @Override
    public TargetCollection.HitIterator screenByHash(int queryHash, int maxCount, String fieldName) throws PersistenceException {
        // Only cd_hash and the tautomer hash field are expected, and names are compared
        // case-insensitively.
        assert "cd_hash".equalsIgnoreCase(fieldName) || CdTableField.TAUTOMER_HASH_FIELD.getFieldName().equalsIgnoreCase(fieldName);

        IntVector allIds = getCache().getAllIDs();
        final IntVector matchIds = new IntVector();
        // Scans every cached id in the cache's id order and stops once maxCount matches are found;
        // a maxCount of 0 or less means no limit. For instance, with maxCount 2 and matches at the
        // 3rd, 7th and 9th ids, only the first two are returned.
        for (int i = 0; i < allIds.size(); i++) {
            int index = findIndexOfCdId(allIds.get(i));
            Integer hash;
            if ("cd_hash".equalsIgnoreCase(fieldName)) {
                hash = getCache().getHash(index);
            } else if (CdTableField.TAUTOMER_HASH_FIELD.getFieldName().equalsIgnoreCase(fieldName)) {
                hash = getCache().getTautomerHash(index);
            } else {
                // Reached only with assertions disabled: the query hash is used as the target
                // hash, so every id matches, up to maxCount.
                hash = queryHash;
            }
            // A null hash from the cache never matches; otherwise the Integer is unboxed for the
            // comparison.
            if (hash != null && hash == queryHash) {
                matchIds.add(allIds.get(i));
                if (maxCount > 0 && matchIds.size() >= maxCount) {
                    break;
                }
            }
        }

        return new TargetCollection.HitIterator() {
            int i;

            @Override
            public int next() throws PersistenceException {
                int nexId = matchIds.get(i);
                i++;
                return nexId;
            }

            @Override
            public boolean hasNext() throws PersistenceException {
                return i < matchIds.size();
            }

            @Override
            public void close() throws PersistenceException {
            }
        };
    }

    @Override
    public CloseableExIterator<SearchContext, PersistenceException> getResultFromScreen(
            ConfigurationContext configContext, TargetCollection.HitIterator screenedCdIds, IntVector nonCachedIDs
    ) throws PersistenceException {
        // The iterator resolves each screened id through this collection and therefore through
        // this cache.
        return new ScreenedItemsIteratorFromCache(screenedCdIds, configContext, this);
    }

    @Override
    public Iterable<MolIndexEntry> getIndexEntries() throws PersistenceException {
        // The cache itself is iterable over its index entries, so it is returned directly.
        return getCache();
    }

    @Override
    public int findIndexOfCdId(int id) {
        // Returns -1 for an id that is not cached, which fetchSources checks for.
        return getCache().findID(id);
    }

    @Override
    public List<SearchContext> createSearchContextList(
            ConfigurationContext configContext
    ) throws PersistenceException {
        // The index store must be set on the configuration before the contexts are created, so
        // that they read from this cache.
        configContext.setMolIndexStore(getCache().getStore());
        return SearchContextLists.create(configContext);
    }

    @Override
    public byte[] getExtraInformation(int id) throws PersistenceException {
        int index = findIndexOfCdId(id);
        return getCache().getExtraInformation(index);
    }

    @Override
    public boolean isValid(int idx) {
        return getCache().isValid(idx);
    }

    @Override
    public Lock getReadLock() {
        // The locks belong to the cache, so every collection sharing that cache shares these
        // locks.
        return getCache().getReadLock();
    }

    @Override
    public Lock getWriteLock() {
        return getCache().getWriteLock();
    }

    public CloseableExIterator<MolIndexEntry, PersistenceException> getCachedMolIndexEntriesWithMd(
        String descriptorName, 
        Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> 
                iteratorProvider
    ) throws PersistenceException {
        // The supplier is handed to the cache along with the descriptor name; this method adds
        // nothing of its own.
        return getCache().getMolIndexEntriesWithMd(descriptorName, iteratorProvider);
    }

    public MolIndexEntry getCachedMolIndexEntryWithMd(
            int idx, String descriptorName, 
            Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> 
                    iteratorProvider
    ) throws PersistenceException {
        return getCache().getMolIndexEntryWithMd(idx, descriptorName, iteratorProvider);
    }

    @Override
    public MolIndexEntry getIndexEntry(int idx, String descriptorName
    ) throws PersistenceException {
        // Always throws; single entries with descriptor data come from
        // getCachedMolIndexEntryWithMd instead.
        throw new UnsupportedOperationException(
                "Cache cannot provide descriptor data.");
    }    
}
