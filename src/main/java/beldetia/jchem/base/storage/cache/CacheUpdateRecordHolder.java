package beldetia.jchem.base.storage.cache;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.update.StructureRecord;

import java.util.List;

/**
 * Implementations have to be able to handle the cache updates originated from the update processes
 * of the same structure table.
 *
 */
public interface CacheUpdateRecordHolder {
    /**
     * Closes this holder and all associated resources which are in use by this object.
     */
    public void close() throws PersistenceException;

    /**
     * Stores an inserted record.
     */
    public void storeInsert(StructureRecord record, CacheUpdateRecordHolder.CacheProvider cacheProvider) throws PersistenceException;
    /**
     * Update counterpart of storeInsert; the provider is called only when caches are needed.
     */
    public void storeUpdate(StructureRecord record, CacheUpdateRecordHolder.CacheProvider cacheProvider) throws PersistenceException;
    /**
     * Delete passes every cache name, because a deleted id has to leave every cache.
     */
    public void storeDelete(long id, List<String> allCaches) throws PersistenceException;
    /**
     * Records that deletes happened without listing ids.
     */
    public void storeMultipleDeletes(List<String> allCaches) throws PersistenceException;
    /**
     * Pushes out any buffered records; the provider is passed because the caches may be needed
     * only at this point.
     */
    public void flush(CacheUpdateRecordHolder.CacheProvider cacheProvider) throws PersistenceException;

    /**
     * Supplies cache lists lazily, so their costly computation is skipped when it is not needed.
     */
    public interface CacheProvider {
        /**
         * Used for inserting the whole structure, the structural info calculations must be done only if really needed.
         */
        List<String> getNewCaches() throws PersistenceException;

        /**
         * This is used for example for removing deleted from caches. Can be expensive, must be used only if really needed.
         */
        List<String> getAllRegisteredCaches();
    }

    /**
     * true if the created record id must be returned after an insertion.
     */
    boolean needsReturnIdOnInsert();
}
