package beldetia.jchem.db.cache;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.index.MolIndexEntry;

import java.util.Iterator;

/**
 * An interface for data storage in the cache.
 */
public interface CacheStore {

    /**
     * Resets the cache storage.
     */
    public void resetCacheStore();

    /**
     * Processes the given structure record and adds to the cache.
     */
    public void processStructureRecord(StructureRecord structureRecord) throws Exception;

    /**
     * Marks a structure as invalid.
     */
    public void markAsInvalid(int index);

    /**
     * Returns an iterator over the cached structure records.
     */
    public Iterator<MolIndexEntry> iterator();

    /**
     * Returns the list of all structure id managed by the cache.
     */
    public IntVector getStoredCdIds();

    /**
     * Includes entries marked invalid. Those are counted separately by getInvalidItemCount.
     */
    public int getItemCount();

    public int getInvalidItemCount();

    /**
     * An approximate memory footprint in bytes, not an exact size.
     */
    public long getEstimatedSize();
}
