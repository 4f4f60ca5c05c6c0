/*
 * Turns each structure into an IndexEntry, built from IndexEntryData that a RowDataCreator
 * computes, and passes the entry to an IndexDataConsumer. The RowDataCreator is built once in the
 * constructor, on a temporary connection. Errors in building or consuming an entry go to the
 * IndexingErrorHandler. close() only closes the consumer, and the cdId argument is not used.
 */
package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.rmi.impl.DmlImpl;
import beldetia.jchem.cartridge.rmi.transferobj.IndexEntryData;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.indexing.errorhandling.IndexingErrorHandlerImpl;
import beldetia.jchem.cartridge.sharedorajcsrv.errorhandling.IndexingErrorHandlingOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.RowDataCreator;
import beldetia.util.ConnectionHandler;

/**
 * A simple IndexDataProducer implementation
 * 
 */
public class SimpleIndexDataProducer implements StructureIndexer {
    protected RowDataCreator rdc;
    /**
     * True unless the indexing options include "nfp" or "nf"; forwarded to entry-data creation.
     */
    private boolean haltOnError;
    private IndexDataConsumer indexDataConsumer;
    protected IndexingInfo ii;
    protected IndexingErrorHandler indexingErrorHandler;

    public SimpleIndexDataProducer(IndexingInfo ii, IndexDataConsumer indexDataConsumer,
                                   IndexingErrorHandler indexingErrorHandler
    ) throws Exception {
        this.ii = ii;
        this.indexingErrorHandler = indexingErrorHandler;
        this.indexDataConsumer = indexDataConsumer;
        // ii must be assigned before this call, because setupRowDataCreator() opens its connection
        // from it.
        setupRowDataCreator();
        haltOnError = !IndexingErrorHandlingOptions.is(ii, "nfp") &&
                !IndexingErrorHandlingOptions.is(ii, "nf");
    }

    /**
     * creates rdc
     * @throws java.lang.Exception
     */
    protected void setupRowDataCreator() throws Exception {
        // The connection is held only while rdc is created, and it is released in finally even
        // when creation fails.
        ConnectionHandler ch = JccConnectionManager.getInstance().getConnectionHandler(ii, this.getClass().getSimpleName());
        try {
            rdc = DmlImpl.getRowDataCreator(ch, ii,
                    true, true, false,
                    true, false);
        } finally {
            JccConnectionManager.getInstance().close(ch);
        }
    }

    protected IndexEntryData getEntryData(InputData structure) throws Exception {
        // Overridable hook; haltOnError is passed through to createIndexEntryData.
        return IndexingErrorHandlerImpl.createIndexEntryData(structure, rdc, haltOnError);
    }

    protected IndexEntry createIndexEntry(String rowid, InputData structure) throws Exception{
            IndexEntryData entryData = getEntryData(structure);
            // Errors recorded in the entry data are reported before the entry is wrapped; if
            // reporting throws, index() hands that exception to handleError.
            indexingErrorHandler.handleIndexEntryDataErrors(rowid, entryData);
            return new IndexEntry(rowid, entryData);
    }

    /** {@inheritDoc} */
    public void index(String rowid, InputData structure, int cdId) throws Exception {
        // Any exception from entry creation or from the consumer goes to handleError, so what
        // happens to the row then depends on the handler.
        try{
            indexDataConsumer.consume( createIndexEntry(rowid, structure) );
        } catch(Exception e){
            indexingErrorHandler.handleError(rowid, structure, e);
        }
    }

    /** {@inheritDoc} */
    public void close() throws Exception {
        indexDataConsumer.close();
    }
}
