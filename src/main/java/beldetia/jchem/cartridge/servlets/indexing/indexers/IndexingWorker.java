/*
 * Drains a result set that several workers share, and hands each row's rowid, structure and
 * optional cd_id to one StructureIndexer. It stops when the rows run out or the thread is
 * interrupted or cancelled. Each worker reads rows while holding the lock on the result set, and
 * indexes them outside that lock, so workers overlap on the indexing work. A counter shared by all
 * workers numbers the indexed rows and triggers a progress log at every hundredth structure. The
 * indexer is closed when work ends, whether it finished or failed.
 */
package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.util.concurrent.worker.Worker;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads rows from a shared result set and passes each structure to a StructureIndexer.
 */
public class IndexingWorker extends Worker<Object> {
    private static Logger logger = Logger.getLogger(IndexingWorker.class.getName());
    protected ResultSet rs;
    protected StructureIndexer iHandler;
    /**
     * Set only when closing the indexer fails, and only if no throwable is stored yet.
     */
    protected Throwable exception;
    /**
     * Shared across workers; its running total drives the every-100 progress log.
     */
    private AtomicLong indexCounter;
    /**
     * Counts the rows handled by this worker alone; used only in FINEST logging.
     */
    private int processedCount;
    /**
     * Result of the column-count check, computed on the first row and cached so the metadata is
     * read once.
     */
    private Boolean _hasFeatureSpecificInput;

    public IndexingWorker(StructureIndexer iHandler, ResultSet rs, AtomicLong indexCounter) throws Exception {
        this.rs = rs;
        this.iHandler = iHandler;
        this.indexCounter = indexCounter;
    }

    /**
     * Logs any throwable at SEVERE and rethrows it, wrapping non-Exception throwables such as
     * Errors in RuntimeException to fit the signature; returns null on success.
     */
    public Integer work() throws Exception {
        try {
            work0();
            return null;
        } catch (Throwable tbl) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "error", tbl);
            }
            if (tbl instanceof Exception) {
                throw (Exception) tbl;
            }
            throw new RuntimeException(tbl);
        } finally {
            if (logger.isLoggable(Level.FINE)) logger.fine("Finishing...");
            // Because this runs in finally, the indexer is closed after a normal end, cancellation
            // and failure alike; a close failure is printed and kept rather than thrown, so it
            // never replaces the original error.
            try {
                iHandler.close();
            } catch (Throwable th) {
                th.printStackTrace();
                if (exception == null) {
                    exception = th;
                }
            } finally {
                if (logger.isLoggable(Level.FINE)) logger.fine("Finished");
            }
        }
    }

    public void work0() throws Exception {
        // Interruption and cancellation are checked before each row, so a stop request takes
        // effect between rows, not in the middle of one.
        while (!Thread.currentThread().isInterrupted() && !isCancelled()) {
            if (logger.isLoggable(Level.FINEST)) logger.finest("Processed: " + processedCount);
            int cdId;
            String rowid;
            InputData structure;

            // Advancing the cursor and reading the row must happen as one step; if another worker
            // called next() in between, this worker would read the wrong row.
            synchronized (rs) {
                if (!rs.next()) return;
                rowid = rs.getString(1);
                structure = JCartBasicSqlFunctions.readInputData(rs, 2);
                // With three columns, the third is cd_id (the shape produced by
                // AbstractIndexing.getSqlForStructures(true)); with two columns, -1 is passed
                // instead.
                if (hasFeatureSpecificInput(rs)) {
                    cdId = rs.getInt(3);
                } else {
                    cdId = -1;
                }
            }
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("About to process structure " + (structure == null ? "<null>" : structure) + " [" + rowid + "]");
            }
            // Runs outside the lock so other workers can fetch rows meanwhile.
            iHandler.index(rowid, structure, cdId);
            processedCount++;
            // Example: whichever worker's increment returns 200 logs "200 structure(s) indexed".
            long count = indexCounter.incrementAndGet();
            if (count % 100 == 0) {
                if (logger.isLoggable(Level.FINE) && indexCounter != null) {
                    logger.fine(count + " structure(s) indexed");
                }
            }
        }
    }

    private boolean hasFeatureSpecificInput(ResultSet rsParam) throws SQLException {
        if (_hasFeatureSpecificInput == null) {
            _hasFeatureSpecificInput = new Boolean(rsParam.getMetaData().getColumnCount() == 3);
        }
        return _hasFeatureSpecificInput.booleanValue();
    }
}
