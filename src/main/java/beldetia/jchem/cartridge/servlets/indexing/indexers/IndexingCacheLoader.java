package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.storage.update.StructureRecord;

/**
 * Puts the structures indexed into the search cache, so it need not be loaded from the table
 * after indexing.
 */
public interface IndexingCacheLoader {

    /**
     * A record may be buffered; callers flush() at the end, or the last partial batch never
     * reaches the cache.
     */
    void addStructureToCache(StructureRecord record) throws Exception;

    /** Adds what is buffered to the cache. */
    void flush() throws Exception;
}
