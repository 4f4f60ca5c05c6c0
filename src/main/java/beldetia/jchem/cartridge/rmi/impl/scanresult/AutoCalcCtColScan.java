/*
 * Finds rows of an index table whose stored chemical-term column value satisfies a numeric
 * predicate, handing out row ids in chunks. The constructor submits a reader task to
 * WorkUnitManager; the reader opens the connection, statement and result set, and appends each
 * matching row id as bytes to results, notifying when a chunk fills and finally when done.
 * getNextHits0 is the consumer side: it waits on results until a chunk is ready or reading has
 * ended, then drains it. A reader failure is kept in error and surfaces on the next read as a
 * RemoteException after dispose.
 */
package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.jctable.ColumnTypeHandler;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.EvalChemTermInfo;
import beldetia.jchem.cartridge.util.CardinalPredicat;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AutoCalcCtColScan
	extends TableScanBaseImpl {

	private static Logger logger = 
		Logger.getLogger(AutoCalcCtColScan.class.getName());
	
	private Connection conn;

	private PreparedStatement pstmt;
	private ResultSet rs;

	private int chunkSize;
	
	private EvalChemTermInfo evalCtInfo;
	private String ctColName;
	private CardinalPredicat cardinalPredicat;
	/**
	 * Shared by reader and consumer; its own monitor guards it and done.
	 */
	private List<byte[]> results = new ArrayList<byte[]>();
	private volatile Throwable error;
	/**
	 * Set in the reader's finally block, so consumer waits end even when reading fails.
	 */
	private boolean done;
	
	public AutoCalcCtColScan(int chunkSize, 
			EvalChemTermInfo evalCtInfo, String ctColName) throws Exception {
		super(evalCtInfo);
		this.chunkSize = chunkSize;
		this.evalCtInfo = evalCtInfo;
		this.ctColName = ctColName;
		this.init(evalCtInfo.getIndexTableQName());
	}
	
	private void init(String idxTableQName) 
		throws Exception {
		this.cardinalPredicat = new CardinalPredicat(
								this.evalCtInfo.getPredicateInfo());
		WorkUnitManager.getInstance().submit(new AutoCalcCtColReader());
	}
	
	public synchronized void dispose() 
		throws Exception {
		// Nested finally blocks make each close run, result set then statement then connection,
		// even if an earlier one throws; nulling the fields makes a repeated dispose skip them.
		try {
			try {
				super.dispose();
			} finally {
				try {
					if (this.rs != null) {
						this.rs.close();
						this.rs = null;
					}
				} finally {
					if (this.pstmt != null) {
						this.pstmt.close();
						this.pstmt = null;
					}
				}
			}
		} finally {
			if (this.conn != null) {
				JccConnectionManager.getInstance().close(this.conn);
				this.conn = null;
			}
		}
	}

	protected synchronized byte[][] getNextHits0() 
		throws RemoteException {
		byte[][] nextHits = (byte[][])null; 
		synchronized (this.results) {
			// With chunkSize 100 and 250 matches, the first two calls return 100 each, the third
			// waits for done and returns 50, and later calls return empty arrays.
			while (this.results.size() < this.chunkSize && !this.done) {
				try {
					this.results.wait();
				} catch (InterruptedException ie) {
					if (logger.isLoggable(Level.SEVERE))
						logger.log(Level.SEVERE, "Interrupted", ie);
					// The interrupt becomes the error, reported by checkError once the loop exits;
					// a reader error already stored is kept.
					if (this.error == null)
						this.error = ie;
				}
			}
			this.checkError();
			nextHits = new byte[this.results.size()][];
			this.results.toArray(nextHits);
			this.results.clear();
		}
		return nextHits;
	}
    
	private void checkError() throws RemoteException {
		if (this.error != null) {
			try {
				// A failing dispose is only logged so that the stored error is the one reported.
				this.dispose();
			} catch (Throwable t) {
				if (logger.isLoggable(Level.SEVERE))
					logger.log(Level.SEVERE, "error", t);
			}
			throw new RemoteException(this.error.getMessage());
		}
	}
	
	private class AutoCalcCtColReader
		implements Callable<Object> {

		private DbSession dbSession;
		
		public Object call() throws Exception {
			try {
				conn = JccConnectionManager.getInstance().getConnection(
					evalCtInfo.getSessionInfo(), 
					ModuleInfo.create(AutoCalcCtColScan.class, "call"));
				this.dbSession = new ClientSideSession(conn);
				String rowidColumn;
				// jchem tables are read by rowid, others by the rid column; either way it is
				// column 3.
				if (evalCtInfo.isJchemTable()) {
					rowidColumn = "rowid";
				} else {
					rowidColumn = "rid";
				}
				pstmt = conn.prepareStatement("select cd_id, "+ctColName+" , "+rowidColumn+" from "+evalCtInfo.getIndexTableQName());
				rs = pstmt.executeQuery();
				String rowid = getNextHit();
				while (rowid != null) {
					synchronized (results) {
						results.add(
							ByteArrayConverterUtil.convertToByteArray(rowid));
						// Notifies only on a full chunk; a smaller remainder reaches the consumer
						// through the done notification.
						if (results.size() >= chunkSize)
							results.notify();
					}
					rowid = getNextHit();
				}
			} catch (Throwable t) {
				error = t;
				if (logger.isLoggable(Level.SEVERE))
					logger.log(Level.SEVERE, "error", t);
			} finally {
				synchronized (results) {
					done = true;
					results.notify();
				}
			}
			return null;
		}

		private String getNextHit() throws Exception{
			String rowid = null;
			// Skips rows whose value is null or fails the predicate; returns null only when the
			// result set is exhausted, which ends the reader loop.
			while (rs.next()) {
				String rid = rs.getString(3);
				String idxTableName = evalCtInfo.getIndexTableQName();
				String value = ColumnTypeHandler.getValue(dbSession, idxTableName, evalCtInfo.getJcpropTableName(), 
						evalCtInfo.isJchemTable(), ctColName, rs, 2);
				if (value != null) {
					if (isHit(value)) {
						rowid = rid;
						break;
					}
				}
			}
			return rowid;
		}
		
		private boolean isHit(String value) {
			// A non-numeric value throws NumberFormatException, which ends the reader with that
			// error.
			double dbl = Double.parseDouble(value);
			return cardinalPredicat.isMatching(dbl);
		}
	}
	
}
