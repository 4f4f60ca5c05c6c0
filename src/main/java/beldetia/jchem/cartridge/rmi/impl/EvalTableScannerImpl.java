/*
 * Creates table scans for evaluation requests made over RMI. A ChemTerm evaluation first looks in
 * the index metadata for a ChemTerm column that matches its options. If one exists, an
 * AutoCalcCtColScan reads it; otherwise an EvaluatorScan evaluates each structure with an
 * EvalHitFinder. User-defined function requests get an EvaluatorScan with a UserDefFuncHitFinder,
 * and any other request type yields null. getHitCount builds on scan by fetching one unlimited
 * chunk and counting it.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.rmi.impl.scanresult.AutoCalcCtColScan;
import beldetia.jchem.cartridge.rmi.impl.scanresult.EvalHitFinder;
import beldetia.jchem.cartridge.rmi.impl.scanresult.EvaluationException;
import beldetia.jchem.cartridge.rmi.impl.scanresult.EvaluatorScan;
import beldetia.jchem.cartridge.rmi.impl.scanresult.UserDefFuncHitFinder;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.TableScan;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.EvalChemTermInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableScanInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.UserDefFuncInfo;
import beldetia.jchem.cartridge.util.hitfinder.HitFinder;
import beldetia.jchem.cartridge.util.hitfinder.HitFinderFactory;
import beldetia.jchem.cartridge.util.hitfinder.HitStructure;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.logging.Logger;

/**
 * A {@link EvalTableScanner} implementation.
 */
public class EvalTableScannerImpl implements EvalTableScanner {

    static Logger logger = Logger.getLogger(EvalTableScanner.class.getName());

    public TableScan scan(final TableScanInfo scanInfo, final int resultChunkSize) throws RemoteException {

        try {
            TableScan scan = null;
            if (scanInfo instanceof EvalChemTermInfo) {
                final EvalChemTermInfo evalInfo = (EvalChemTermInfo) scanInfo;
                // A non-null name means the table already has a computed column for these options,
                // so the stored values are scanned instead of evaluating structures.
                final String ctColName = getAutoCalcCtColName(evalInfo);
                if (ctColName == null) {
                    // The scan receives a factory rather than a finder and calls createHitFinder
                    // itself.
                    scan = new EvaluatorScan(evalInfo, new HitFinderFactory<HitStructure>() {
                        @Override
                        public HitFinder<HitStructure> createHitFinder()
                            throws EvaluationException {
                            return new EvalHitFinder(evalInfo);
                        }
                    }, resultChunkSize);
                } else {
                    scan = new AutoCalcCtColScan(resultChunkSize, evalInfo, ctColName);
                }
            } else {
                // Request types other than these two fall through, leaving scan null, and null is
                // returned.
                if (scanInfo instanceof UserDefFuncInfo) {
                    final UserDefFuncInfo userDefFuncInfo = (UserDefFuncInfo) scanInfo;
                    scan = new EvaluatorScan(userDefFuncInfo, new HitFinderFactory<HitStructure>() {
                        @Override
                        public HitFinder<HitStructure> createHitFinder() 
                            throws ClassNotFoundException, InstantiationException,
                            IllegalAccessException {
                            return new UserDefFuncHitFinder(userDefFuncInfo);
                        }
                    }, resultChunkSize);
                }
            }
            return scan;
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return null;
        }
    }

    /**
     * Opens a connection for the request's session, asks the index descriptor for the ChemTerm
     * column that matches the evaluation options string, and closes the connection in the finally
     * block. Null means no matching column.
     */
    private String getAutoCalcCtColName(EvalChemTermInfo evalInfo) throws Exception {
        Connection conn = getCm().getConnection(evalInfo.getSessionInfo(), ModuleInfo.create(EvalTableScannerImpl.class,
                "getAutoCalcCtColName"));
        try {
            JccIndexDescriptor indexDescriptor = new JccIndexDescriptor(new ClientSideSession(conn), evalInfo);
            return indexDescriptor.getChemTermColumn(evalInfo.getEvalOptions().getAsString());
        } finally {
            getCm().close(conn);
        }
    }
    
    public static JccConnectionManager getCm() throws Exception {
        return JccConnectionManager.getInstance();
    }
    
    /**
     * Passing Integer.MAX_VALUE as the chunk size makes a single getNextHits call return every
     * hit, so the count is that array's length. A null result counts as 0. The scan is disposed in
     * the finally block even when fetching fails.
     */
    public int getHitCount(EvalChemTermInfo evalChemTermInfo) throws RemoteException {
        int hitCount = 0;
        TableScan t = scan(evalChemTermInfo, Integer.MAX_VALUE);
        try{
            byte[][] hits = t.getNextHits();
            if (hits != null) {
                hitCount = hits.length;
            }
        } finally {
            try {
                t.dispose();
            } catch (Exception e) {
                RmiExceptionHandler.handleError(logger, e);
            }
        }
        return hitCount;
    }    
}
