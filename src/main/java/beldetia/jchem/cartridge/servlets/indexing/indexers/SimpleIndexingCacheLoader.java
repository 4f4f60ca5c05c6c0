package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.cache.CacheManager;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.util.ConnectionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the structures indexed into this server's search cache of the index. The cache is
 * created (empty, as the index table is still empty) when indexing starts; the records are
 * added in batches.
 */
public class SimpleIndexingCacheLoader implements IndexingCacheLoader {
    /** Records added to the cache at once. */
    static final int BATCH_SIZE = 1000;

    private final JChemCache cache;
    private final List<StructureRecord> buffer = new ArrayList<StructureRecord>();

    public SimpleIndexingCacheLoader(ConnectionHandler ch, IndexingInfo ii) throws Exception {
        String table = ii.getIndexTableQName();
        if (ii.isJchemTable()) {
            // For a JChem table no base table or indexed column is passed; otherwise the cache is
            // loaded with both.
            CacheManager.INSTANCE.loadCache(ch, table, null, null, false, false);
        } else {
            CacheManager.INSTANCE.loadCache(ch, table, ii.getTableQName(), ii.getIndexedColumn(), false, false);
        }
        cache = CacheManager.INSTANCE.findCache(ch, table, true);
        // Fails at construction, so addStructureToCache and flush never run against a missing
        // cache.
        if (cache == null) {
            throw new IllegalStateException("No search cache could be created for " + table);
        }
    }

    @Override
    public synchronized void addStructureToCache(StructureRecord record) throws Exception {
        buffer.add(record);
        // The 1000th buffered record triggers a write. Fewer records wait until flush() is called
        // at the end.
        if (buffer.size() >= BATCH_SIZE) {
            flush();
        }
    }

    @Override
    public synchronized void flush() throws Exception {
        if (buffer.isEmpty()) {
            return;
        }
        // The cache comes from the shared CacheManager, so its edits are serialized with other
        // code locking the same cache object.
        synchronized (cache) {
            // Only the first list is filled; the other two arguments are empty.
            cache.editStructureRecords(new ArrayList<StructureRecord>(buffer),
                    Collections.<StructureRecord>emptyList(), new int[0]);
        }
        // Cleared only after the edit returns. If the edit throws, the records stay buffered for
        // the next flush.
        buffer.clear();
    }
}
