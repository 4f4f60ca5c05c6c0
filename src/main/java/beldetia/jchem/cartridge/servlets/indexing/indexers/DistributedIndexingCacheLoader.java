package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.distributed.DistributedNodeCache;
import beldetia.jchem.db.distributed.DistributedNodes;
import beldetia.util.ConnectionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the structures indexed into the search caches of the distributed search nodes; each
 * node keeps the records of its share of the ids. The records are sent in batches.
 */
public class DistributedIndexingCacheLoader implements IndexingCacheLoader {
    private final DistributedNodes nodes;
    private final List<StructureRecord> buffer = new ArrayList<StructureRecord>();

    /**
     * The nodes of the distributed table, found through its table info, session info and jcprop
     * table.
     */
    public DistributedIndexingCacheLoader(ConnectionHandler ch, IndexingInfo ii) throws Exception {
        nodes = DistributedNodeCache.INSTANCE.getDistributedNodes(ii.getDistributedTableInfo(),
                ii.getSessionInfo(), ii.getJcpropTableName());
    }

    @Override
    public synchronized void addStructureToCache(StructureRecord record) throws Exception {
        buffer.add(record);
        // Records are sent once BATCH_SIZE of them are buffered; flush() sends the rest.
        if (buffer.size() >= SimpleIndexingCacheLoader.BATCH_SIZE) {
            flush();
        }
    }

    @Override
    public synchronized void flush() throws Exception {
        if (buffer.isEmpty()) {
            return;
        }
        // A copy is sent, so clearing the buffer does not touch the list handed over. The buffer
        // is cleared only after a successful send; after a failure the next flush sends the
        // records again.
        nodes.addNewRecords(new ArrayList<StructureRecord>(buffer),
                Collections.<StructureRecord>emptyList(), new int[0]);
        buffer.clear();
    }
}
