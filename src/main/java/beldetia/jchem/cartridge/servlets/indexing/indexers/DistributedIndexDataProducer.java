package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureCollection;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.cartridge.rmi.transferobj.IndexEntryData;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.search.distributed.IndexingNode;
import beldetia.jchem.cartridge.sharedorajcsrv.errorhandling.IndexingErrorHandlingOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.UpdateHandlerMetaData;
import beldetia.util.ConnectionHandler;

/**
 * Has the index data of the structures computed on a search node and hands the entries to a
 * consumer (which inserts them through this server's database sessions).
 */
public class DistributedIndexDataProducer implements StructureIndexer {
    private final IndexingNode node;
    private final IndexDataConsumer consumer;
    private final IndexingErrorHandler indexingErrorHandler;
    private final boolean structureRecordNeeded;
    private final int rowDataCreatorId;

    /**
     * @param structureRecordNeeded whether the entries are to carry the structure records (for
     *        loading the search cache)
     */
    public DistributedIndexDataProducer(IndexingNode node, IndexingInfo ii, IndexDataConsumer consumer,
            IndexingErrorHandler indexingErrorHandler, boolean structureRecordNeeded) throws Exception {
        this.node = node;
        this.consumer = consumer;
        this.indexingErrorHandler = indexingErrorHandler;
        this.structureRecordNeeded = structureRecordNeeded;
        this.rowDataCreatorId = createNodeRowDataCreator(node, ii);
    }

    /**
     * Sets up the computation of index rows on the node with the index table's metadata read
     * here; returns the id of the node's row data creator.
     */
    static int createNodeRowDataCreator(IndexingNode node, IndexingInfo ii) throws Exception {
        // The metadata is read through a connection of this server, closed whether or not the read
        // succeeds; only the metadata goes to the node.
        ConnectionHandler ch = JccConnectionManager.getInstance().getConnectionHandler(ii,
                DistributedIndexDataProducer.class.getSimpleName());
        try {
            // A JChem table is opened by the index table name alone; otherwise the base table and
            // its indexed column are needed as well.
            StructureCollection sc = ii.isJchemTable()
                    ? PersistenceObjectFactory.createStructureCollection(ch, ii.getIndexTableQName())
                    : PersistenceObjectFactory.createStructureCollection(ch, ii.getIndexTableQName(),
                            ii.getTableQName(), ii.getIndexedColumn());
            StructureCollectionMetaData scmd = sc.getStructureCollectionMetaData();
            UpdateHandlerMetaData uhmd = new UpdateHandlerMetaData(scmd, true,
                    sc.getDescriptorNames(true), sc.getDescriptorNames(false),
                    sc.getDescriptorTypes(), sc.getDescriptorSettings());
            // The error handling options and the auto-calculation setting of the index go along,
            // so the node handles errors as this server would.
            return node.getNodeIndexData().createRowDataCreator(ii, uhmd, sc.getEmptyStructureRecord(),
                    true, true, true, IndexingErrorHandlingOptions.is(ii, "nf"), !ii.isSkipAutoCalcCt());
        } finally {
            JccConnectionManager.getInstance().close(ch);
        }
    }

    @Override
    public void index(String rowid, InputData structure, int cdId) throws Exception {
        try {
            // The errors an entry carries are handled before it reaches the consumer. If the
            // handler raises them, the entry is not consumed, and the exception goes to
            // handleError like a failure of the node or of the consumer.
            IndexEntryData data = node.getNodeIndexData().getIndexEntryData(rowDataCreatorId, structure,
                    structureRecordNeeded);
            indexingErrorHandler.handleIndexEntryDataErrors(rowid, data);
            consumer.consume(new IndexEntry(rowid, data));
        } catch (Exception e) {
            indexingErrorHandler.handleError(rowid, structure, e);
        }
    }

    /** Closes the consumer and takes over the errors the node deferred. */
    @Override
    public void close() throws Exception {
        // The consumer is closed first; the creator is deleted and its errors merged even if
        // closing the consumer fails.
        try {
            consumer.close();
        } finally {
            indexingErrorHandler.mergeDeferredErrors(node.getNodeIndexData().deleteRowDataCreator(rowDataCreatorId));
        }
    }
}
