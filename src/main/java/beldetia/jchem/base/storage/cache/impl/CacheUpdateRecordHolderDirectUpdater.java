/*
 * Forwards each stored insert, update and single delete straight to the CacheDirectUpdater of the
 * cache registered in CachePool, so the changes land in that updater's in-memory lists instead of
 * a log table. The cache is found under a key built from the repository id and table name, and it
 * is looked up again on every call. Close and flush do nothing.
 */
package beldetia.jchem.base.storage.cache.impl;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.cache.CacheUpdateRecordHolder;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.JChemCache;

import java.util.List;

/**
 * Dummy cache update record holder which doesn't store update information.
 * It just calls the API on the cache directly for insert, update and delete.
 *
 */
public class CacheUpdateRecordHolderDirectUpdater implements CacheUpdateRecordHolder {

    /**
     * Fixed at construction; because the cache is fetched per call, a cache registered after this
     * holder was built is still found.
     */
    private final String cacheHashKey;

    public CacheUpdateRecordHolderDirectUpdater(String tableName, String repoUUID) {
        this.cacheHashKey = CachePool.getCacheHashKey(repoUUID, tableName);
    }

    /**
     * Returns null when no cache is registered under the key; otherwise casts the cache's updater,
     * so that cache must be using a CacheDirectUpdater.
     */
    private CacheDirectUpdater getCacheUpdater() {
        JChemCache cache = CachePool.getInstance().getCache(cacheHashKey);
        if (cache != null) {
            return (CacheDirectUpdater) cache.getCacheUpdater();
        }
        return null;
    }

    @Override
    public void storeDelete(long id, List<String> caches) throws PersistenceException {
        CacheDirectUpdater cacheDirectUpdater = getCacheUpdater();
        cacheDirectUpdater.deleteRecord(id);
    }

    /**
     * Deletes without record ids have no counterpart in CacheDirectUpdater, so this always throws.
     */
    @Override
    public void storeMultipleDeletes(List<String> caches) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() throws PersistenceException {
        //nothing
    }

    @Override
    public void storeInsert(StructureRecord structureRecord, CacheProvider newCacherGetter) throws PersistenceException {
        CacheDirectUpdater cacheDirectUpdater = getCacheUpdater();
        cacheDirectUpdater.insertRecord(structureRecord);
    }

    @Override
    public void storeUpdate(StructureRecord structureRecord, CacheProvider newCacherGetter) throws PersistenceException {
        CacheDirectUpdater cacheDirectUpdater = getCacheUpdater();
        cacheDirectUpdater.updateRecord(structureRecord);
    }

    @Override
    public void flush(CacheProvider newCacherGetter) throws PersistenceException {
        //nothing
    }

    /**
     * True, because CacheDirectUpdater.insertRecord keys the record by getId().intValue(), so an
     * inserted record must carry its id.
     */
    @Override
    public boolean needsReturnIdOnInsert() {
        return true;
    }

}
