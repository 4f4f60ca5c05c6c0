/*
 * Streams every row of an index table through a pool of hit-finder workers and hands the results
 * back in chunks. The constructor opens a connection, runs one select over the id, SMILES,
 * structure, flags and row-id columns, and submits a HitFinderController to the shared
 * WorkUnitManager. That controller pulls rows one at a time through getNextInput until the cursor
 * is exhausted, while getNextHits0 drains whatever results it has ready. dispose cancels the
 * controller, waits on its future, and only then closes the result set, statement and connection,
 * which the fields hold between these phases.
 */
package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.rmi.impl.EvalTableScannerImpl;
import beldetia.jchem.cartridge.rmi.impl.RmiExceptionHandler;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.EvalChemTermInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableScanInfo;
import beldetia.jchem.cartridge.util.hitfinder.HitFinderController;
import beldetia.jchem.cartridge.util.hitfinder.HitFinderFactory;
import beldetia.jchem.cartridge.util.hitfinder.HitFinderInput;
import beldetia.jchem.cartridge.util.hitfinder.HitFinderInputProducer;
import beldetia.jchem.cartridge.util.hitfinder.HitStructure;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EvaluatorScan extends TableScanBaseImpl {

    /**
     * The logger is keyed by EvalTableScannerImpl's class name, so this class's messages appear
     * under that logger rather than one of its own.
     */
    private static final Logger logger = Logger.getLogger(
            EvalTableScannerImpl.class.getName());

    private EvalChemTermInfo tableScanInfo;

    /**
     * Upper bound on the number of results taken from the controller in one getNextHits0 call.
     */
    private int resultChunkSize;

    /**
     * Owns the connection behind the statement and cursor; it is closed through closeFix either
     * when init fails or in cleanUpConnection.
     */
    private ConnectionHandler ch;

    private PreparedStatement psCdSmilesLoader;

    /**
     * Cursor consumed by getNextInput, one row per input handed to the workers.
     */
    private ResultSet rsMolReader;

    private HitFinderFactory<HitStructure> hitFinderFactory;

    private HitFinderController hitFinderCtl;

    /**
     * Awaited in dispose so the workers have stopped before the cursor they read from is closed.
     */
    private Future<Object> hitFinderCtlFuture;

    public EvaluatorScan(TableScanInfo tableScanInfo,
            HitFinderFactory<HitStructure> hitFinderFactory,
            int resultChunkSize) throws Exception {

        super(tableScanInfo);
        // The caller must pass an EvalChemTermInfo; any other type throws ClassCastException after
        // the base constructor has already created the remote task.
        this.tableScanInfo = (EvalChemTermInfo) tableScanInfo;
        this.hitFinderFactory = hitFinderFactory;
        this.resultChunkSize = resultChunkSize;
        // init runs last because it reads tableScanInfo and hitFinderFactory, which must already
        // be assigned.
        init();

        if (logger.isLoggable(Level.FINE)) {

            logger.fine("EvalTableScanResultImpl constructed");

        }

    }

    private void init() throws Exception {

        ch = EvalTableScannerImpl.getCm().createConnectionHandler(
                tableScanInfo.getSessionInfo(),
                tableScanInfo.getJcpropTableName(),
                ModuleInfo.create(EvaluatorScan.class, "init"));

        try {

            Connection conn = ch.getConnection();
            // Auto-commit is switched off before the query runs, and the connection stays open for
            // the whole life of the scan.
            conn.setAutoCommit(false);

            String rowidColumn;
            // For JChem tables the row address comes from the rowid pseudo-column, otherwise from
            // a column named rid; either way it is the fifth selected column.
            if (tableScanInfo.isJchemTable()) {
                rowidColumn = "rowid";
            } else {
                rowidColumn = "rid";
            }
            // The column order is fixed because getNextInput reads by position 1 to 5, giving for
            // example select cd_id, cd_smiles, <structure column>, cd_flags, rowid from <index
            // table>.
            String stmt = new StringBuilder().
                    append("select cd_id, cd_smiles, ").
                    append(tableScanInfo.getStructureColumnName()).
                    append(", ").
                    append("cd_flags").
                    append(", ").
                    append(rowidColumn).
                    append(" from ").
                    append(tableScanInfo.getIndexTableQName()).
                    toString();
            psCdSmilesLoader = conn.prepareStatement(stmt);
            rsMolReader = psCdSmilesLoader.executeQuery();

            // The controller starts only after the cursor is open, because its workers begin
            // calling getNextInput as soon as it runs.
            createStartWorkerController();

        } catch (Throwable e) {

            // On any failure the connection is closed, and a failure while closing is only logged
            // so that the original error is the one passed on.
            try {

                JccConnectionManager.getInstance().closeFix(ch);

            } catch (Throwable e2) {

                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "error", e2);
                }
            }

            RmiExceptionHandler.handleError(logger, e);

        }

    }

    private void createStartWorkerController() throws IOException {

        // The thread count comes from the scan info or, if that is not positive, from the
        // evaluator.scan.thread.count setting, and the anonymous producer just forwards to
        // getNextInput.
        hitFinderCtl = new HitFinderController(
                getThreadCount("evaluator.scan.thread.count"),
                new HitFinderInputProducer<HitStructure>() {

            @Override
            public HitFinderInput<HitStructure> getNextInput() throws Exception {
                return EvaluatorScan.this.getNextInput();
            }
        }, hitFinderFactory, getHaltOnError());

        hitFinderCtlFuture = WorkUnitManager.getInstance().
                submit(hitFinderCtl);

    }

    @Override
    public synchronized void dispose() throws Exception {

        // Only the first error is kept; a later cleanup failure is dropped if an earlier step
        // already failed.
        Throwable error = null;

        try {

            // The remote task is disposed first, and the finally blocks still stop the controller
            // and release the connection if that throws.
            super.dispose();

        } finally {

            try {

                if (hitFinderCtl != null) {
                    hitFinderCtl.cancel();
                    hitFinderCtl = null;
                }
                hitFinderCtlFuture.get();

            } catch (Throwable e) {

                error = e;

            } finally {

                try {

                    // Runs only after the controller's future has returned, so the cursor is not
                    // closed under the workers.
                    cleanUpConnection();

                } catch (Throwable e) {

                    if (error == null) {
                        error = e;
                    }

                }

            }

        }

        if (error != null) {

            // When haltOnError is true, which is the default, the error is passed to
            // RmiExceptionHandler; otherwise it is only logged at FINE.
            if (getHaltOnError()) {

                RmiExceptionHandler.handleError(logger, error);

            } else {

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Error during disposing scan:", error);
                }

            }

        }

        if (logger.isLoggable(Level.FINE)) {

            logger.fine("disposed");

        }

    }

    /**
     * Closes the cursor, then the statement, then the connection in nested finally blocks, so each
     * close is attempted even if an earlier one throws; the nulled fields skip an already-closed
     * cursor or statement on a repeat call.
     */
    private void cleanUpConnection() throws SQLException {

        try {

            if (rsMolReader != null) {

                rsMolReader.close();
                rsMolReader = null;

            }

            if (logger.isLoggable(Level.FINER)) {

                logger.finer("rsMolReader closed");

            }

        } finally {

            try {

                if (psCdSmilesLoader != null) {

                    psCdSmilesLoader.close();
                    psCdSmilesLoader = null;

                }

                if (logger.isLoggable(Level.FINER)) {

                    logger.finer("psCdSmilesLoader closed");

                }

            } finally {

                JccConnectionManager.getInstance().closeFix(ch);

            }

        }

    }

    @Override
    protected byte[][] getNextHits0() throws RemoteException,
            DatabaseSearchException, InterruptedException {

        byte[][] hits = hitFinderCtl.getAvailableNewExtraInformationArray(
                resultChunkSize);

        // An empty chunk is returned as null, the same as a null chunk from the controller.
        return
                hits == null || hits.length == 0
                ? null
                : hits;

    }

    /**
     * Each call advances the shared cursor by one row; a null return tells the controller that no
     * rows remain.
     */
    private HitFinderInput<HitStructure> getNextInput() throws Exception {

        if (!rsMolReader.next()) {

            // all molecules processed
            return null;

        }

        int cdId = rsMolReader.getInt(1);

        String smiles = rsMolReader.getString(2);

        // The structure column is read through readInputData at position 3 instead of as a plain
        // string.
        InputData structure = JCartBasicSqlFunctions.readInputData(rsMolReader, 3);

        String flags = rsMolReader.getString(4);

        String rowid = rsMolReader.getString(5);

        // The row id is carried as bytes next to cd_id, while the hit finder sees only the SMILES,
        // structure and flags wrapped in a ScanStructure.
        return new HitFinderInput<>(
                cdId,
                ByteArrayConverterUtil.convertToByteArray(rowid),
                new ScanStructure(smiles, structure, flags));

    }

}
