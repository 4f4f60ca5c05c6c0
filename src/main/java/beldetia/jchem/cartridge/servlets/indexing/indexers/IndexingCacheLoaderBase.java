/*
 * Buffers structure records and passes them in batches to addNewRecords, either when the buffer
 * reaches the subclass's automatic flush size or when flush is called. The buffer is guarded by
 * its own lock, but each batch is handed over outside that lock, so addNewRecords may run for
 * several batches at once.
 */
package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.util.ConnectionHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Cached records are flushed automatically once their count reaches the automatic flush size.
 *
 */
public abstract class IndexingCacheLoaderBase implements IndexingCacheLoader {
    
    private final List<StructureRecord> structureRecords = new ArrayList<StructureRecord>();

    public IndexingCacheLoaderBase(final ConnectionHandler ch) throws Exception {
    }

    @Override
    public void addStructureToCache(final StructureRecord structureRecord) throws Exception {
        List<StructureRecord> insertRecords = null;

        synchronized (structureRecords) {
            structureRecords.add(structureRecord);
            // With a flush size of 100, the hundredth add copies all 100 records and empties the
            // buffer inside the lock.
            if (structureRecords.size() >= getAutomaticFlushSize()) {
                insertRecords = new ArrayList<StructureRecord>(structureRecords);
                structureRecords.clear();
            }
        }

        if (insertRecords != null) {
            addNewRecords(insertRecords);
        }
    }

    @Override
    public void flush() throws Exception {
        final List<StructureRecord> insertRecords = new ArrayList<StructureRecord>();
        synchronized (structureRecords) {
            insertRecords.addAll(structureRecords);
            structureRecords.clear();
        }
        // Called even when the buffer was empty, in which case it gets an empty list.
        addNewRecords(insertRecords);
    }

    protected abstract void addNewRecords(List<StructureRecord> structureRecords) throws Exception;

    protected abstract int getAutomaticFlushSize();
}
