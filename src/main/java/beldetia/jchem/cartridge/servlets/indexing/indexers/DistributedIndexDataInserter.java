package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.servlets.search.distributed.IndexingNode;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Has a search node compute the index data of the structures and insert them into the index
 * table through its own database connection. The cd_ids are handed out here, so that they are
 * unique across the nodes.
 */
public class DistributedIndexDataInserter implements StructureIndexer {
    private final IndexingNode node;
    private final IndexingErrorHandler indexingErrorHandler;
    private final IndexingCacheLoader cacheLoader;
    private final AtomicInteger cdIdCounter;
    private final int rowDataCreatorId;

    /**
     * @param cacheLoader loads the inserted structures into the search cache; null if the cache
     *        is not loaded while indexing
     */
    public DistributedIndexDataInserter(IndexingNode node, IndexingInfo ii,
            IndexingErrorHandler indexingErrorHandler, IndexingCacheLoader cacheLoader,
            AtomicInteger cdIdCounter) throws Exception {
        this.node = node;
        this.indexingErrorHandler = indexingErrorHandler;
        this.cacheLoader = cacheLoader;
        this.cdIdCounter = cdIdCounter;
        // The node's row data creator lives from here until close() deletes it.
        this.rowDataCreatorId = DistributedIndexDataProducer.createNodeRowDataCreator(node, ii);
    }

    @Override
    public void index(String rowid, InputData structure, int cdId) throws Exception {
        try {
            // The cd_id comes from the counter shared by all inserters, not from the cdId
            // argument. The first call gets the counter's value plus one, and a structure that
            // fails still uses up its id. A structure record is requested only when a cache loader
            // will take it.
            StructureRecord record = node.getNodeIndexData().insertIndexEntryData(rowDataCreatorId,
                    cdIdCounter.incrementAndGet(), rowid, structure, cacheLoader != null);
            if (cacheLoader != null && record != null) {
                cacheLoader.addStructureToCache(record);
            }
        } catch (Exception e) {
            // Failures of the node and of the cache loader alike; the handler either raises the
            // error or records it and goes on.
            indexingErrorHandler.handleError(rowid, structure, e);
        }
    }

    /** Takes over the errors the node deferred. */
    @Override
    public void close() throws Exception {
        // Deleting the creator returns the node's error handler, whose deferred errors are added
        // to ours.
        indexingErrorHandler.mergeDeferredErrors(node.getNodeIndexData().deleteRowDataCreator(rowDataCreatorId));
    }
}
