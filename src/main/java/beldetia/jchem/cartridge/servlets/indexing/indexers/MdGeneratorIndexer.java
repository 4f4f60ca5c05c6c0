/*
 * Generates molecular descriptor rows for each indexed structure by feeding it to an MDDBWriter
 * bound to the index table and to a connection from the connection manager. Every index() call
 * increments a counter passed in by the caller and commits this connection every commitInterval
 * rows. A structure that fails is reported to the error handler and retried as an empty Molecule;
 * if that also fails, null descriptor values are inserted directly through
 * StructureCollectionMdData objects created on demand. close() closes those objects, commits and
 * closes the writer, rolls back on failure, and returns the connection in every case.
 */
package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.descriptors.MDDBWriter;
import beldetia.jchem.base.persist.StructureCollectionMdData;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.MDTableHandler;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Indexer that writes molecular descriptor data for each structure through an MDDBWriter.
 * 
 */
public class MdGeneratorIndexer implements StructureIndexer {

    private static final Logger logger = Logger
            .getLogger(MdGeneratorIndexer.class.getName());

    /**
     * Connection handle owned by this indexer; returned to the manager only in close().
     */
    private ConnectionHandler ch;

    private MDDBWriter writer;

    /**
     * Supplied by the caller; commits are triggered by its total, so when it is shared, whichever
     * indexer reaches a multiple of the interval commits its own connection.
     */
    protected AtomicInteger rowCounter;

    /**
     * Rows between commits, read from idx.commit.interval (default 1000); zero or less turns
     * periodic commits off.
     */
    protected long commitInterval;

    private IndexingErrorHandler indexErrorHandler;

    private String[] mdNames;

    /**
     * Filled lazily, with slot i serving mdNames[i]; used only by the direct null-insert fallback.
     */
    private StructureCollectionMdData[] structureCollectionMdData = new StructureCollectionMdData[20];

    public MdGeneratorIndexer(IndexingInfo mdDbInfo, String[] mdNames,
            AtomicInteger rowCounter, IndexingErrorHandler indexErrorHandler)
            throws Exception {
            
        this.ch = JccConnectionManager.getInstance().getConnectionHandler(
                mdDbInfo, getClass().getSimpleName());
        // The writer's flag is the negation of isJChemTable() for the index descriptor, which is
        // read through this indexer's own connection.
        this.writer = new MDDBWriter(!JccIndexDescriptor.get(
                new ClientSideSession(ch.getConnection()), mdDbInfo)
                .isJChemTable());
        writer.setStructureTable(mdDbInfo.getIndexTableQName());
        writer.setConnectionHandler(ch);
        writer.setMDNames(mdNames);
        writer.setUpdateMode(false);
        this.rowCounter = rowCounter;
        commitInterval = JccConfig.getInstance().getLong(
                "idx.commit.interval", 1000);
        this.indexErrorHandler = indexErrorHandler;
        this.mdNames = mdNames;
    }

    public void close() throws Exception {
        try {
            // Only slots that directInsertNull() actually created are non-null and get closed.
            for (int i = 0; i < structureCollectionMdData.length; i++) {
                if (structureCollectionMdData[i] != null) {
                    structureCollectionMdData[i].close();
                }
            }
            if (ch == null) {
                return;
            }
            // The writer is closed even if the commit fails; that failure then reaches the outer
            // catch, which rolls back and rethrows.
            try {
                ch.getConnection().commit();
            } finally {
                writer.close();
            }
        } catch (Throwable tbl) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "error", tbl);
            }
            // Discards uncommitted rows before rethrowing; the outer finally still returns the
            // connection.
            ch.getConnection().rollback();
            throw tbl;
        } finally {
            JccConnectionManager.getInstance().close(ch);
        }
    }

    public void index(String rowid, InputData structure, int cdId)
            throws Exception {
        try {
            // A null or empty input is written as an empty Molecule, so the cd_id still gets a
            // write attempt.
            if (structure == null || structure.isNull()) {
                // try to persist MD Data with empty structure
                writer.put(new Molecule(), cdId);
            } else {
                writer.put(structure.getAsString(), cdId);
            }
        } catch (Exception exception) {
            // The failure is reported first, then the same cd_id is retried with an empty
            // Molecule; only if that retry also fails are nulls inserted directly.
            indexErrorHandler.handleError(rowid, structure, exception);
            try {
                // try to persist MD Data with empty structure
                writer.put(new Molecule(), cdId);
            } catch (Exception exception2) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger
                            .log(
                                    Level.WARNING,
                                    "Couldn't handle error ("
                                            + exception.getMessage()
                                            + ") by inserting empty structure",
                                    exception2);
                }
                directInsertNull(cdId);
            }
        }
        // Reached after successes and after handled failures alike, so each such structure counts
        // toward the commit interval.
        commitMayBe();
    }

    /**
     * For each descriptor name, inserts a null value for id into that descriptor's MD table, named
     * from the writer's structure table and the descriptor name, and creates the data object for
     * slot i on first use.
     */
    private void directInsertNull(int id) throws Exception {
        for (int i = 0; i < mdNames.length; i++) {
            if (structureCollectionMdData[i] == null) {
                structureCollectionMdData[i] = PersistenceObjectFactory
                        .createStructureCollectionMdData(ch, MDTableHandler
                                .getMDTableName(writer.getStructureTable(),
                                        mdNames[i]));
            }
            structureCollectionMdData[i].insertMdData(id, null);
        }
    }

    protected void commitMayBe() throws SQLException {
        // Example: with an interval of 1000, the increments returning 1000, 2000 and so on commit;
        // the modulo uses the counter's total, not this indexer's own row count.
        final int rowCount = rowCounter.incrementAndGet();
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("commitInterval=" + commitInterval + ", rowCount="
                    + rowCount);
        }
        if (commitInterval > 0 && rowCount % commitInterval == 0) {
            ch.getConnection().commit();
            if (logger.isLoggable(Level.FINEST)) {
                logger.finer("Committed");
            }
        }
    }

}
