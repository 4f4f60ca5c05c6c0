/*
 * Computes the per-row index data for inserting structures into chemical tables, answering RMI
 * requests. Each request names a table, and a RowDataCreator for it is taken from a shared pool
 * keyed by table name and chiral flag. That creator turns the structure into row data, which is
 * then copied into an InsertRespData, and the creator goes back to the pool. The multi-insert path
 * reads every molecule from one input and reuses a single creator for all of them. The public
 * entry points catch every Throwable, hand it to RmiExceptionHandler.handleError and return null
 * if that call returns.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.descriptors.MDGeneratorException;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persist.Base64Converter;
import beldetia.jchem.base.persist.PersistenceSupport;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.cartridge.extfp.ExtFpRowDataGenerator;
import beldetia.jchem.cartridge.rmi.transferobj.IndexEntryData;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.servlets.indexing.errorhandling.IndexingErrorHandlerImpl;
import beldetia.jchem.cartridge.servlets.indexing.indexers.IndexEntryDataImpl;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Dml;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertFpReqData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertReqData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertRespData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.cartridge.util.OptUtil;
import beldetia.jchem.db.RowDataCreator;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.UpdateHandlerException;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;
import beldetia.util.cache.CachedPools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("serial")
public class DmlImpl implements Dml {
	private static Logger logger = Logger.getLogger(DmlImpl.class.getName());

	/**
	 * Static, so every DmlImpl instance shares one pool of creators; building a creator needs a
	 * database connection, and pooling lets later requests for the same table reuse it.
	 */
	private static RowDataCreatorHolderPooledCache rdcCache = new RowDataCreatorHolderPooledCache();

	/**
	 * Fingerprint-only path: the bit string is converted by a fresh ExtFpRowDataGenerator and only
	 * the fps field of the response is filled; no pooled creator is used.
	 */
	public InsertRespData createInsertData(InsertFpReqData fpRequestData)
			throws RemoteException{
		try {
			ExtFpRowDataGenerator rdg = new ExtFpRowDataGenerator();

			InsertRespData respData = new InsertRespData();
			respData.fps = rdg.getRowDataWithStructureRecord(fpRequestData.fpAsBitString).getRowData().fingerprint;

			return respData;
		} catch (Throwable throwable) {
			RmiExceptionHandler.handleError(logger, throwable);
            return null;
		}
	}

	public InsertRespData createInsertData(InsertReqData requestData)
		throws RemoteException {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Processing " + requestData);
		}
		try {
			// The chiral flag is part of the pool key, so requests with and without a C flag on
			// the same table get different creators.
			RowDataCreatorHolder rdcHolder = getRdcHolder(
				requestData.tableName,
				requestData.propTableName,
				requestData.tableTimeStamp,
				requestData.userInfo,
				requestData.isJChemTable,
				getChiralFlag(requestData));
			InsertRespData respData = createResponseData(requestData,
					null, rdcHolder);
			recycleRdcHolder(rdcHolder);
			return respData;
		} catch (Throwable tbl) {
			RmiExceptionHandler.handleError(logger, tbl);
			return null;
		}
	}
	
	/**
	 * Shared by the single and multi insert paths; origMol is null for single inserts and the
	 * already parsed molecule for multi inserts, and it is only used for user-defined columns.
	 */
	private InsertRespData createResponseData(InsertReqData requestData,
			 Molecule origMol, RowDataCreatorHolder rdcHolder)
		throws UpdateHandlerException,
			MDGeneratorException, IOException, StructureRecordMakerException {
		InputData struct = requestData.getStructure();
		// Null, null-valued and empty inputs are all normalized to one InputData holding a null
		// string, so the creator always gets a non-null input.
		if (struct == null || struct.isNull() || struct.isEmpty()) {
			struct = new InputData((String) null);
		}
		IndexEntryData indexData;

		boolean haltOnError = requestData.haltOnError;

		// JChem tables use the row data exactly as the creator returns it, while other tables go
		// through IndexingErrorHandlerImpl, which receives haltOnError.
		if (requestData.isJChemTable) {
			RowDataCreator.RowDataWithStructureRecord rowDataWithStructureRecord = rdcHolder.rdc.getRowData(struct);
			indexData = new IndexEntryDataImpl(rowDataWithStructureRecord.getRowData(), false, null, rowDataWithStructureRecord.getStructureRecord());
		} else {
			indexData = IndexingErrorHandlerImpl.createIndexEntryData(struct,
					rdcHolder.rdc, haltOnError);
		}
		return fillResponseData(requestData, origMol, indexData);
	}


	/**
	 * Unlike the other public methods, this one has no catch, so import or check failures reach
	 * the RMI caller directly.
	 */
	public boolean isInsertable(InputData structure, int tableType)
			throws Exception {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("structure=" + structure + ", tableType=" + tableType);
		}
		Molecule m = MolImporter.importMol(structure.getAsByteArray());
		return UpdateHandler.isInsertable(m, tableType, false);
	}

	/**
	 * True when the flags string contains the letter C in either case; for example "xc" gives
	 * true, and null or "AB" gives false.
	 */
	private boolean getChiralFlag(InsertReqData insertReqData) {
		boolean flag = false;
		String flags = insertReqData.flags;
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("flags=" + flags);
		}
		if (flags != null && flags.toUpperCase().indexOf("C") != -1) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Copies the row data field by field into a new response. The invalid field written early is
	 * overwritten from indexData at the end.
	 */
	private InsertRespData fillResponseData(InsertReqData requestData,
			Molecule origMol,
			IndexEntryData indexData) throws UpdateHandlerException, IOException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("requestData=" + requestData);
		}

		InsertRespData respData = new InsertRespData();

		UpdateHandler.RowData rd = indexData.getRowData();

		respData.flags = rd.flags;
		respData.formula = rd.formula;
		respData.sortableFormula = rd.sortableFormula;
		respData.fps = rd.fingerprint;
		respData.hashCode =	rd.hashCode;
		respData.invalid = 0;
		respData.markushData = rd.getMarkushData();
		respData.mass = rd.molWeight;

		InputData struct = requestData.getStructure();
		if (struct == null || struct.isNull() || struct.isEmpty()) {
			// An empty input gets a single space instead of the creator's SMILES.
			respData.smilesOrSmarts = " ";
		} else {
			respData.smilesOrSmarts = rd.smiles;
		}

		if (rd.molString == null) {
			respData.structure = null;
		} else {
			respData.structure = new InputData(rd.molString);
		}

		// User-defined columns need the molecule's properties. When no molecule was passed in, the
		// structure is parsed here, and an empty input gives an empty Molecule, so the extra
		// columns are still produced with whatever values the empty molecule yields.
		if (requestData.userDefinedColMap != null) {
			if (origMol == null) {
				origMol = (struct == null || struct.isNull() || struct.isEmpty()) ? new Molecule()
						: new MolHandler(struct.getAsByteArray(), false).getMolecule();
			}
			respData.xColNamesAndValues = getXColNamesAndValues(requestData.userDefinedColMap, origMol);
		}

		// Flattens the ChemTerm column map into {name, value} pairs in the map's key iteration
		// order. Null values stay null and others go through String.valueOf, so an Integer 3
		// becomes "3".
		if (rd.chemTermColValues != null) {
			respData.ctColNamesAndValues = new String[rd.chemTermColValues
			                                          .size()][];
			Iterator<String> colNames = rd.chemTermColValues.keySet()
			.iterator();
			int ix = 0;
			while (colNames.hasNext()) {
				String colName = colNames.next();
				String value = null;
				Object o = rd.chemTermColValues.get(colName);
				if (o != null) {
					value = String.valueOf(o);
				}
				respData.ctColNamesAndValues[ix] = new String[] { colName,
						value };
				ix++;
			}
		}
		respData.mdFps = rd.getDescriptorData();
		respData.tautomerHashCode	= rd.getTautomerHashCode();
		// The tautomer fragment hash array is stored as a single string built by
		// PersistenceSupport.
		respData.tautomerFragmentHashCode = PersistenceSupport.getStringFromIntArray(rd.getTautomerFragmentHashCode());
		byte[] screenDescriptor = rd.getScreenDescriptor();
		// Binary screen descriptors are Base64-encoded for transfer; a null descriptor stays null.
		respData.screenDescriptor = screenDescriptor == null ? null : Base64Converter.encode(screenDescriptor);

		respData.errors = indexData.getErrorMessages();
		respData.invalid = indexData.isInvalid() ? 1 : 0;
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("respData=" + respData);
		}
		return respData;
	}


	public InsertRespData[] createMultiInsertData(InsertReqData requestData)
			throws RemoteException {
		try {
			return createMultiInsertDataUc(requestData);
		} catch (Throwable tbl) {
			RmiExceptionHandler.handleError(logger, tbl);
			return null;
		}
	}

	/**
	 * Each molecule in the input is read in turn, and its own source text replaces the request's
	 * structure before processing. The request object is therefore changed, and after the call it
	 * holds the last molecule's text. An input with no molecules yields an empty array.
	 */
	private InsertRespData[] createMultiInsertDataUc(InsertReqData requestData)
			throws Exception {
		ArrayList<InsertRespData> l = new ArrayList<InsertRespData>();
		InputData origStructure = requestData.getStructure();
		RowDataCreatorHolder rdcHolder = getRdcHolder(
			requestData.tableName,
			requestData.propTableName,
			requestData.tableTimeStamp,
			requestData.userInfo,
			requestData.isJChemTable,
			getChiralFlag(requestData));
		MolImporter importer = null;
		try {
			ByteArrayInputStream instream = new ByteArrayInputStream(origStructure.getAsByteArray());

			importer = new MolImporter(instream);
			for (Molecule mol = importer.read(); mol != null; mol = importer
					.read()) {
				String struct = importer.getGrabbedMoleculeString();
				requestData.setStructure(new InputData(struct));
				InsertRespData respData = createResponseData(requestData, mol,
						rdcHolder);
				l.add(respData);
			}
		} finally {
			if (importer != null) {
				importer.close();
			}
			recycleRdcHolder(rdcHolder);
		}

		InsertRespData[] result = new InsertRespData[l.size()];
		l.toArray(result);
		return result;
	}

	/**
	 * The pool key compares only the table name and chiral flag, so the pool can return a holder
	 * built for another table timestamp. The loop keeps requesting until the holder's key carries
	 * the requested timestamp, and non-matching holders are not recycled here.
	 */
	private RowDataCreatorHolder getRdcHolder(String tableName, String propTableName, String tableTimeStamp,
			SessionInfo userInfo, boolean isJChemTable,
			boolean chiralFlag) throws Exception {
		RowDataCreatorHolderKey key = new RowDataCreatorHolderKey(tableName,
				tableTimeStamp, userInfo, propTableName, isJChemTable, chiralFlag);
		RowDataCreatorHolder rdcHolder;
		for (rdcHolder = (RowDataCreatorHolder) rdcCache.getCreatePoolItem(key); 
			!rdcHolder.rdcHolderKey.tableTimeStamp.equals(tableTimeStamp); 
			rdcHolder = (RowDataCreatorHolder) rdcCache.getCreatePoolItem(key)) {
			// keep fetching until a holder with the requested table timestamp is obtained
		}
		return rdcHolder;
	}

	private void recycleRdcHolder(RowDataCreatorHolder rdcHolder) {
		rdcCache.recyclePoolItem(rdcHolder.rdcHolderKey, rdcHolder);
	}

	/**
	 * Keeps the key that a creator was built with, so recycling returns it under that key and
	 * getRdcHolder can compare timestamps.
	 */
	private static class RowDataCreatorHolder {
		private RowDataCreatorHolderKey rdcHolderKey;

		private RowDataCreator rdc;

		public RowDataCreatorHolder(RowDataCreatorHolderKey rdcHolderKey,
				RowDataCreator rdc) {
			this.rdcHolderKey = rdcHolderKey;
			this.rdc = rdc;
		}
	}

	/**
	 * Only tableName takes part in hashCode, and only tableName and chiralFlag take part in
	 * equals. The other fields are ignored for pool lookup but are read by createPoolItem to build
	 * the creator. A null tableName makes hashCode throw.
	 */
	private static class RowDataCreatorHolderKey {
		private String tableName;

		private String tableTimeStamp;

		private SessionInfo userInfo;

		private String propTableName;

		private boolean isJChemTable;

		private boolean chiralFlag;

		public RowDataCreatorHolderKey(String tableName,
				String tableTimeStamp, SessionInfo userInfo,
				String propTableName, boolean isJChemTable, boolean chiralFlag) {
			this.tableName = tableName;
			this.tableTimeStamp = tableTimeStamp;
			this.userInfo = userInfo;
			this.propTableName = propTableName;
			this.isJChemTable = isJChemTable;
			this.chiralFlag = chiralFlag;
		}

		@Override
		public int hashCode() {
			return tableName.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof RowDataCreatorHolderKey)) {
				return false;
			}
			RowDataCreatorHolderKey other = (RowDataCreatorHolderKey) obj;
			return other.tableName.equals(tableName)
					&& other.chiralFlag == chiralFlag;
		}
	}

	/**
	 * Builds a new holder for a key, opening a connection with the key's user info and property
	 * table name.
	 */
	private static class RowDataCreatorHolderPooledCache extends
			CachedPools {
		@Override
		protected Object createPoolItem(Object key) throws Exception {
			RowDataCreatorHolder result = null;

			RowDataCreator rdc = null;
			Exception error = null;
			RowDataCreatorHolderKey rdcHolderKey = (RowDataCreatorHolderKey) key;
			ConnectionHandler conh = JccConnectionManager.getInstance().createConnectionHandler(rdcHolderKey.userInfo,
				rdcHolderKey.propTableName, ModuleInfo.create(DmlImpl.class, "createPoolItem"));
			try {
				// JChem tables and other tables need different RowDataCreator constructors; the
				// second one also takes two extra string arguments, passed here as empty strings.
				if (rdcHolderKey.isJChemTable) {
					rdc = new RowDataCreator(conh, rdcHolderKey.tableName, false, true, true, false, true, rdcHolderKey.chiralFlag);
				} else {
					rdc = new RowDataCreator(conh, rdcHolderKey.tableName, false, true,
							"", "", true, false, true, rdcHolderKey.chiralFlag);
				}
				result = new RowDataCreatorHolder(rdcHolderKey, rdc);
			} catch (Exception e) {
				error = e;
			} finally {
				// The connection is closed whether or not construction succeeded.
				try {
					JccConnectionManager.getInstance().closeFix(conh.getConnection());
				} catch (Exception e) {
					if (logger.isLoggable(Level.SEVERE)) {
						logger.log(Level.SEVERE, "error", e);
					}
					// A construction error takes precedence over a close error. A close error is
					// always logged, but it is only thrown when construction itself succeeded.
					if (error == null) {
						error = e;
					}
				} finally {
					if (error != null) {
						throw error;
					}
				}
			}
			return result;
		}
	}

	/**
	 * Parses the mapping string into {field, column} pairs and looks up each field among the
	 * molecule's properties, giving {column, value} pairs. For example, a parsed pair {"MW",
	 * "MWCOL"} with molecule property MW = "12" gives {"MWCOL", "12"}. A mapping that parses to
	 * null gives null.
	 */
	public static String[][] getXColNamesAndValues(String userDefColMapString,
			Molecule mol) {
		String[][] userDefColMap = OptUtil
				.createField2ColNameMap(userDefColMapString);
		if (userDefColMap == null) {
			return (String[][]) null;
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(userDefColMap.length + " element(s) in userDefColMap");
		}

		String[][] xColNamesAndValues = (String[][]) null;
		List<String[]> l = new ArrayList<String[]>();
		for (int i = 0; i < userDefColMap.length; i++) {
			String[] m = userDefColMap[i];
			String fieldName = m[0];
			String colName = m[1];
			String propValue = MPropHandler.convertToString(mol.properties(), fieldName);
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("fieldName=" + fieldName + ", colName=" + colName + ", propValue=" + propValue);
			}
			l.add(new String[] { colName, propValue });
		}

		xColNamesAndValues = new String[l.size()][];
		for (int i = 0; i < xColNamesAndValues.length; i++) {
			xColNamesAndValues[i] = l.get(i);
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.finer(xColNamesAndValues.length + " element(s) in xColNamesAndValues");
		}
		return xColNamesAndValues;
	}

	/**
	 * JChem tables are identified by the index table name alone. Other tables also pass the base
	 * table name and the indexed column, and use true instead of false for the third argument.
	 */
	public static RowDataCreator getRowDataCreator(ConnectionHandler ch,
			IndexingInfo ii, boolean inserting, boolean emptyStructuresAllowed,
			boolean ignoreCTErrors, boolean chemTermCalcNeeded,
			boolean chiralFlag) throws PersistenceException,
			SQLException, StructureRecordMakerException {
		if (ii.isJchemTable()) {
			return new RowDataCreator(ch, ii.getIndexTableQName(), false,
					true, emptyStructuresAllowed, ignoreCTErrors,
					chemTermCalcNeeded, chiralFlag);
		}
		return new RowDataCreator(ch, ii.getIndexTableQName(), true, true, ii
				.getTableQName(), ii.getIndexedColumn(),
				emptyStructuresAllowed, ignoreCTErrors, chemTermCalcNeeded,
				chiralFlag);
	}

}
