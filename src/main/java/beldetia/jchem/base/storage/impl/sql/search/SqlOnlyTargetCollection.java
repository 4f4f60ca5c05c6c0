/*
 * Serves a structure table as a search target by querying the database on every request, with no
 * in-memory cache. Each lookup builds a list of upper-cased column names, points one of two
 * SqlStructureRecordRetriever instances at the current connection handler, and reads
 * StructureRecord rows through StructureRecordRetrieverHelper. The second retriever also reads the
 * cartridge-indexed table and is used only in cartridge mode. Rows become MolIndexEntry objects,
 * raw structure bytes, id ranges or search contexts for the base class's screening and search
 * flow. Iterators are closed in finally blocks unless they are returned wrapped, in which case
 * closing is left to the caller.
 */
package beldetia.jchem.base.storage.impl.sql.search;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.context.ContextFactory;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.storage.ComplexStructureRecordRetriever;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.StructureRecordRetrieverHelper;
import beldetia.jchem.base.storage.impl.sql.SqlStructureRecordRetriever;
import beldetia.jchem.base.storage.search.AutocalcCtValueFilter;
import beldetia.jchem.base.storage.search.OriginalStructure;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.index.MutableMolIndexEntry;
import beldetia.jchem.db.model.Fingerprints;
import beldetia.util.ConnectionHandler;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.jdbc.driver.OracleConnection;

/**
 * Every override answers from live SQL queries, so results reflect the table as it is at call time
 * rather than a loaded snapshot.
 */
public class SqlOnlyTargetCollection extends SqlTargetCollectionBase {

	/**
	 * Reads rows from the structure table alone; used by every method that does not need the
	 * cartridge-indexed column.
	 */
	private final ComplexStructureRecordRetriever structureRecordRetriever;

	/**
	 * Non-null only in cartridge mode; each use is guarded by isCartridgeMode(), so the null it
	 * holds otherwise is never dereferenced.
	 */
	private final ComplexStructureRecordRetriever indexTableStructureRecordRetriever;

	/**
	 * Built lazily by getCachedFullFieldNameList and then reused for every getIndexEntry call on
	 * this instance.
	 */
	private List<String> cachedFullFieldNameList;

	/**
	 * Read once at construction, so updateBeforeSearchIfNeeded does not query the database type
	 * again on each search.
	 */
	private final int dbmsType;

	public SqlOnlyTargetCollection(final ConnectionHandler connectionHandler,
			final TargetCollectionMetaData metaData,
			final String cartridgeIndexedTable,
			final String cartridgeIndexedColumn) throws SQLException, PersistenceException {
		super(connectionHandler, metaData, cartridgeIndexedTable, cartridgeIndexedColumn);
		// Both retrievers are built from the same handler, but each method also calls
		// setConnectionHandler before use so the retriever follows the handler currently returned
		// by getConnectionHandler().
		structureRecordRetriever = new SqlStructureRecordRetriever(connectionHandler, getStructureTable());
		// Cartridge mode is decided by the base class from the indexed table and column passed in.
		if (isCartridgeMode()) {
			indexTableStructureRecordRetriever = new SqlStructureRecordRetriever(connectionHandler, getStructureTable(),
					cartridgeIndexedTable);
		} else {
			indexTableStructureRecordRetriever = null;
		}
		dbmsType = DatabaseOptions.getDBMSType(getConnectionHandler());
	}

	/**
	 * No cache exists here, so the cache hooks below do nothing and the size, load-time and error
	 * getters report zero or null.
	 */
	@Override
	public void setJChemCache(final JChemCache cache) {
	}

	@Override
	public void loadCache() throws DatabaseSearchException, SQLException, PersistenceException {
	}

	@Override
	public void releaseCache() {
	}

	@Override
	public boolean updateBeforeSearchIfNeeded(final TargetCollection.NEEDED_DATA neededData)
			throws DatabaseSearchException, SQLException, PersistenceException {
		// DBMS type 1: raise the row prefetch of the Oracle connection
		if (dbmsType == DatabaseOptions.ORACLE) {
			// Any exception, including a failed cast when the connection is not an
			// OracleConnection, is ignored, so the search goes ahead with the driver's default
			// prefetch of rows per round trip.
			try {
				((OracleConnection) getConnection()).setDefaultRowPrefetch(100);
			} catch (Exception e) {
			}
		}
		// Returns false because no data is brought up to date before a search; every read goes
		// straight to the database.
		return false;
	}

	@Override
	public String getCacheError() {
		return null;
	}

	@Override
	public long getCacheLoadTime() throws PersistenceException {
		return 0;
	}

	@Override
	public double getCacheSize() throws PersistenceException {
		return 0;
	}

	@Override
	public double getCacheSizeEstimate() throws PersistenceException {
		return 0;
	}

	@Override
	public void printSearchInfo(final StringBuilder infoToErrBuf) {
	}

	/**
	 * Returns the stored structure bytes and chirality for one cd_id, or null when no row matches.
	 * In cartridge mode the value comes from the indexed column of the indexed table and may
	 * arrive as a String, which is converted to bytes; otherwise CD_STRUCTURE is read. The chiral
	 * flag is Boolean.TRUE when the flags say chiral and null otherwise, never FALSE. The whole
	 * query runs while holding the connection handler's monitor.
	 */
	@Override
	@Deprecated
	public OriginalStructure getOriginalStructureInBytes(final int id) throws PersistenceException {
		final IntVector idList = new IntVector();
		idList.add(id);
		final List<String> fieldNameList = new ArrayList<>();
		// CD_FLAGS is always requested because the chiral flag is read from it below.
		fieldNameList.add("cd_flags".toUpperCase());
		synchronized (getConnectionHandler()) {
			CloseableExIterator<StructureRecord, PersistenceException> iterator;
			if (isCartridgeMode()) {
				fieldNameList.add(getCartridgeIndexedTable() + "." + getCartridgeIndexedColumn().toUpperCase());
				indexTableStructureRecordRetriever.setConnectionHandler(getConnectionHandler());
				iterator = StructureRecordRetrieverHelper.INSTANCE.getRecordIterator(indexTableStructureRecordRetriever,
						idList, fieldNameList);
			} else {
				fieldNameList.add("cd_structure".toUpperCase());
				structureRecordRetriever.setConnectionHandler(getConnectionHandler());
				iterator = StructureRecordRetrieverHelper.INSTANCE.getRecordIterator(structureRecordRetriever, idList,
						fieldNameList);
			}
			try {
				if (iterator.hasNext()) {
					final StructureRecord sr = iterator.next();
					byte[] structure;
					if (isCartridgeMode()) {
						Object value = sr.getValue(getCartridgeIndexedTable() + "."
								+ getCartridgeIndexedColumn().toUpperCase());
						// Some drivers return the indexed column as text instead of bytes, so both
						// forms are accepted before the cast to byte[].
						if (value instanceof String) {
							value = ByteArrayConverterUtil.convertToByteArray((String) value);
						}
						structure = (byte[]) value;
					} else {
						structure = sr.getStructureAsByteArray();
					}
					final Boolean chiralFlag = sr.getFlags().isChiral() ? Boolean.TRUE : null;
					return new OriginalStructure() {
						@Override
						public byte[] getStructure() {
							return structure;
						}

						@Override
						public Boolean getChiralFlag() {
							return chiralFlag;
						}
					};
				} else {
					return null;
				}
			} finally {
				iterator.close();
			}
		}

	}

	/**
	 * Returns the given value unchanged when a row with that cd_id exists and -1 otherwise; only
	 * CD_ID is fetched, so this works as an existence check.
	 */
	private int getID(final int idx) throws PersistenceException {
		final List<String> fieldNameList = new ArrayList<>();
		fieldNameList.add("cd_id".toUpperCase());
		final IntVector idList = new IntVector();
		idList.add(idx);
		structureRecordRetriever.setConnectionHandler(getConnectionHandler());
		final CloseableExIterator<StructureRecord, PersistenceException> iterator = StructureRecordRetrieverHelper.INSTANCE
				.getRecordIterator(structureRecordRetriever, idList, fieldNameList);
		try {
			if (!iterator.hasNext()) {
				return -1;
			}
			return idx;
		} finally {
			iterator.close();
		}
	}

	/**
	 * Fetches structures for the given ids and returns them in the same order as idList, with
	 * result[i] belonging to idList[i]. Rows come back in database order, so each one is placed by
	 * looking up its cd_id in the id vector; for example, with idList {7, 3} a row for id 3 lands
	 * in slot 1. Slots for ids with no row stay null, and with a duplicated id only its first
	 * position is filled.
	 */
	@Override
	public byte[][] fetchSources(final int[] idList, final List<String> dataFieldNames,
			final List<Object[]> dataFieldValues, final boolean[] isMarkush,
			final boolean getSupergraph) throws PersistenceException {
		final IntVector idListVector = new IntVector(idList);
		// A null dataFieldNames is treated as an empty list, so no extra columns are requested or
		// copied.
		final int dataFieldCount = dataFieldNames == null ? 0 : dataFieldNames.size();
		final List<String> fieldNameList = new ArrayList<>();
		fieldNameList.add("cd_id".toUpperCase());
		// Markush collections also need the flags and Markush data that getStructureValue reads
		// for each row.
		if (getCollectionType().isMarkush()) {
			fieldNameList.add("cd_flags".toUpperCase());
			fieldNameList.add("cd_markush".toUpperCase());
		}
		// In non-cartridge mode the caller's data columns are fetched in the same query as the
		// structures.
		if (!isCartridgeMode()) {
			for (int x = 0; x < dataFieldCount; x++) {
				fieldNameList.add(dataFieldNames.get(x).toUpperCase());
			}
		}
		CloseableExIterator<StructureRecord, PersistenceException> iterator;
		if (isCartridgeMode()) {
			fieldNameList.add(getCartridgeIndexedTable() + "." + getCartridgeIndexedColumn().toUpperCase());
			indexTableStructureRecordRetriever.setConnectionHandler(getConnectionHandler());
			iterator = StructureRecordRetrieverHelper.INSTANCE.getRecordIterator(indexTableStructureRecordRetriever,
					idListVector, fieldNameList);
		} else {
			fieldNameList.add("cd_structure".toUpperCase());
			structureRecordRetriever.setConnectionHandler(getConnectionHandler());
			iterator = StructureRecordRetrieverHelper.INSTANCE.getRecordIterator(structureRecordRetriever,
					idListVector, fieldNameList);
		}
		final int count = idList.length;
		final byte[][] result = new byte[count][];
		final Object[][] values = new Object[count][];
		try {
			while (iterator.hasNext()) {
				final StructureRecord sr = iterator.next();
				final int idx = idListVector.indexOf(sr.getId().intValue());

				Object structureValue;
				if (isCartridgeMode()) {
					structureValue = sr.getValue(getCartridgeIndexedTable() + "."
							+ getCartridgeIndexedColumn().toUpperCase());
					if (structureValue instanceof String) {
						structureValue = ByteArrayConverterUtil.convertToByteArray((String) structureValue);
					}
				} else {
					structureValue = sr.getStructureAsByteArray();
				}
				// getStructureValue builds the returned bytes from the flags, Markush data and raw
				// structure, and receives the slot index so it can write into isMarkush at the
				// matching position.
				result[idx] = getStructureValue(sr.getFlags(), sr.getMarkushData(), (byte[]) structureValue,
						isMarkush == null ? null : isMarkush, idx, getSupergraph);
				// Values are collected per slot so that the list built below follows idList order,
				// not row order.
				if (dataFieldValues != null) {
					final Object[] resultsToReturn = new Object[dataFieldCount];
					for (int y = 0; y < dataFieldCount; y++) {
						resultsToReturn[y] = sr.getValue(dataFieldNames.get(y).toUpperCase());
					}
					values[idx] = resultsToReturn;
				}
			}
			// One array per requested id is appended to the caller's list, in idList order; ids
			// without a row contribute a null entry.
			if (dataFieldValues != null) {
				Collections.addAll(dataFieldValues, values);
			}
		} finally {
			iterator.close();
		}
		return result;
	}

	/**
	 * Maps positions in the metadata's auto-calculated Chemical Terms column list to column names
	 * for the filter. For example, with columns {A, B, C} and indexes {2, 0}, the filter receives
	 * {C, A}.
	 */
	@Override
	public AutocalcCtValueFilter createAutocalcCtValueFilter(final int[] indexesToSubstitue)
			throws PersistenceException {
		final String[] substitutedColumns = new String[indexesToSubstitue.length];
		final String[] columns = getMetaData().getAutoCalculatedChemicalTermsColumns();
		for (int idx = 0; idx < indexesToSubstitue.length; ++idx) {
			substitutedColumns[idx] = columns[indexesToSubstitue[idx]];
		}
		return new SqlAutocalcCtValueFilter(getConnection(), getStructureTable(), substitutedColumns);
	}

	/**
	 * Scans every cd_id in the table to find the id range.
	 */
	@Override
	public TargetCollection.IndexLimits getIndexLimits() throws PersistenceException {
		final List<String> fieldNameList = new ArrayList<>();
		fieldNameList.add("cd_id".toUpperCase());
		structureRecordRetriever.setConnectionHandler(getConnectionHandler());
		final CloseableExIterator<StructureRecord, PersistenceException> iterator = StructureRecordRetrieverHelper.INSTANCE
				.getRecordIterator(structureRecordRetriever, null, fieldNameList);
		try {
			// The minimum starts at 1 and the maximum at 0, so an empty table yields min 1 and max
			// 0, and the minimum only drops below 1 if an id of 0 or less exists.
			int minId = 1, maxId = 0;
			while (iterator.hasNext()) {
				final StructureRecord sr = iterator.next();
				if (sr.getId() < minId)
					minId = sr.getId().intValue();
				if (sr.getId() > maxId)
					maxId = sr.getId().intValue();
			}
			final int finalMinId = minId;
			final int finalMaxId = maxId;
			return new TargetCollection.IndexLimits() {
				@Override
				public int getMin() {
					return finalMinId;
				}

				@Override
				public int getMax() {
					return finalMaxId;
				}
			};
		} finally {
			iterator.close();
		}
	}

	/**
	 * The retriever iterator is handed to createScreenHitIterator without being closed here; the
	 * returned HitIterator owns it.
	 */
	@Override
	public TargetCollection.HitIterator getAllIDs() throws PersistenceException {
		final List<String> fieldNameList = new ArrayList<>();
		fieldNameList.add("cd_id".toUpperCase());
		structureRecordRetriever.setConnectionHandler(getConnectionHandler());
		final CloseableExIterator<StructureRecord, PersistenceException> iterator = StructureRecordRetrieverHelper.INSTANCE
				.getRecordIterator(structureRecordRetriever, null, fieldNameList);
		return createScreenHitIterator(iterator);
	}

	/**
	 * Returns the fingerprint ints for one cd_id, read from columns CD_FP1 through CD_FPn, where n
	 * is the number of structural plus chemical hashed fingerprint columns; for example, 2 plus 3
	 * gives CD_FP1 to CD_FP5.
	 */
	@Override
	public int[] getSimilarityDescriptor(final int index) throws PersistenceException {
		final List<String> fieldNameList = new ArrayList<>();
		final int fpColumnCount = getMetaData().getNumberOfChemicalHashedFPColumns()
				+ getMetaData().getNumberOfStructuralFPColumns();
		for (int i = 1; i <= fpColumnCount; i++) {
			fieldNameList.add("cd_fp".toUpperCase() + i);
		}
		IntVector idList = new IntVector();
		idList.add(index);
		structureRecordRetriever.setConnectionHandler(getConnectionHandler());
		final CloseableExIterator<StructureRecord, PersistenceException> iterator = StructureRecordRetrieverHelper.INSTANCE
				.getRecordIterator(structureRecordRetriever, idList, fieldNameList);
		try {
			if (!iterator.hasNext()) {
				// A missing row is reported as an IllegalArgumentException carrying the requested
				// index, rather than a null result.
				throw new IllegalArgumentException(String.valueOf(index));
			}
			final StructureRecord sr = iterator.next();
			return sr.getFingerPrints();
		} finally {
			iterator.close();
		}
	}

	/**
	 * Builds the qualified column that holds a descriptor's data: the MD table name, the
	 * descriptor id and MD_DATA joined with dots, for example "T.0.MD_DATA" for an MD table named
	 * T.
	 */
	public String getDescriptorColumnName(final String descriptorName) {
		final String mdTableName = MDTableHandler.getMDTableName(getStructureTable(), descriptorName);
		// the descriptor id is always 0
		final int descriptorId = 0;
		return mdTableName + '.' + descriptorId + '.' + "md_data".toUpperCase();
	}

	/**
	 * Opens an iterator over every row with its cd_id and the given descriptor column; the caller
	 * must close it.
	 */
	public CloseableExIterator<StructureRecord, PersistenceException> getMdIteratorFromDb(
			final String molecularDescriptorName) throws PersistenceException {
		final List<String> fieldNameList = new ArrayList<>();
		fieldNameList.add("cd_id".toUpperCase());
		fieldNameList.add(molecularDescriptorName);
		// The row identifier column is named RID in cartridge mode and ROWID otherwise.
		if (isRowidNeeded()) {
			if (isCartridgeMode()) {
				fieldNameList.add("rid".toUpperCase());
			} else {
				fieldNameList.add("rowid".toUpperCase());
			}
		}
		structureRecordRetriever.setConnectionHandler(getConnectionHandler());
		return StructureRecordRetrieverHelper.INSTANCE.getRecordIterator(structureRecordRetriever, null, fieldNameList);
	}

	/**
	 * Pairs each descriptor row with a full index entry, so every call to next() runs a second
	 * query through getIndexEntry for that cd_id. Closing the returned iterator closes the
	 * underlying descriptor iterator.
	 */
	@Override
	public CloseableExIterator<MolIndexEntry, PersistenceException> getAllDataWithMd(final String descriptorName)
			throws PersistenceException {
		final String molecularDescriptorName = getDescriptorColumnName(descriptorName);
		final CloseableExIterator<StructureRecord, PersistenceException> iterator = getMdIteratorFromDb(molecularDescriptorName);

		return new CloseableExIterator<MolIndexEntry, PersistenceException>() {
			@Override
			public MolIndexEntry next() throws PersistenceException {
				final StructureRecord sr = iterator.next();
				final int cdid = sr.getId().intValue();
				// May be null if the row disappears between the two queries; MixedMolIndexEntry
				// receives it as it is.
				final MolIndexEntry cacheIndexEntry = getIndexEntry(cdid);

				return new MixedMolIndexEntry(cacheIndexEntry, sr, molecularDescriptorName);
			}

			@Override
			public boolean hasNext() throws PersistenceException {
				return iterator.hasNext();
			}

			@Override
			public void close() throws PersistenceException {
				iterator.close();
			}
		};
	}

	/**
	 * Loads one complete index entry for a cd_id, or null when no row exists, using the full
	 * column list so that fingerprints, hashes, screen descriptor, Markush data and rowid are all
	 * filled in.
	 */
	@Override
	public MolIndexEntry getIndexEntry(final int idx) throws PersistenceException {
		final IntVector idList = new IntVector();
		idList.add(idx);
		CloseableExIterator<StructureRecord, PersistenceException> iterator;
		// In cartridge mode the indexed-table retriever is needed because the full field list then
		// names the indexed column of that table.
		if (isCartridgeMode()) {
			indexTableStructureRecordRetriever.setConnectionHandler(getConnectionHandler());
			iterator = StructureRecordRetrieverHelper.INSTANCE.getRecordIterator(indexTableStructureRecordRetriever,
					idList, getCachedFullFieldNameList());
		} else {
			structureRecordRetriever.setConnectionHandler(getConnectionHandler());
			iterator = StructureRecordRetrieverHelper.INSTANCE.getRecordIterator(structureRecordRetriever, idList,
					getCachedFullFieldNameList());
		}
		try {
			if (iterator.hasNext()) {
				final StructureRecord sr = iterator.next();
				final byte[] searchStruc = getPreparedStructureFieldValue(sr);
				// The entry is created with -1 and its cd_id is set from the row just after, so it
				// carries the database id.
				final MutableMolIndexEntry molIndexEntry = new MutableMolIndexEntry(-1);
				molIndexEntry.setCdId(sr.getId().intValue());
				molIndexEntry.setSearchStructure(searchStruc);
				molIndexEntry.setFlags(sr.getFlags());
				molIndexEntry.setFingerprint(Fingerprints.fromIntArray(sr.getFingerPrints()));
				molIndexEntry.setHash(sr.getHash());
				molIndexEntry.setTautomerHash(sr.getTautomerHash());
				try {
					molIndexEntry.setTautomerFragmentHash(sr.getTautomerFragmentHash());
				} catch (UnsupportedEncodingException e) {
					throw new PersistenceException(e);
				}
				molIndexEntry.setScreenDescriptor(sr.getScreenDescriptor());
				molIndexEntry.setMdData(sr.getMarkushData());
				final String rowid = sr.getRowid();
				// The rowid, when present, is carried as bytes in the extra information; a missing
				// rowid leaves it null.
				molIndexEntry.setExtraInformation(rowid == null ? null
						: ByteArrayConverterUtil.convertToByteArray(rowid));
				return molIndexEntry;
			} else {
				return null;
			}
		} finally {
			iterator.close();
		}
	}

	/**
	 * Asks the retriever directly for the CD_ID of rows whose given hash column equals queryHash,
	 * limited to maxCount rows; the returned HitIterator owns the retriever iterator.
	 */
	@Override
	protected TargetCollection.HitIterator screenByHash(final int queryHash, final int maxCount, final String fieldName)
			throws PersistenceException {
		final List<String> fieldNameList = new ArrayList<>();
		fieldNameList.add("cd_id".toUpperCase());
		structureRecordRetriever.setConnectionHandler(getConnectionHandler());
		final CloseableExIterator<StructureRecord, PersistenceException> iterator = structureRecordRetriever
				.getRecordIterator(fieldNameList, fieldName.toUpperCase(), queryHash, maxCount);
		return createScreenHitIterator(iterator);
	}

	/**
	 * Turns each screened cd_id into a search context by loading its full index entry, so each
	 * next() issues one database query. Closing the result closes the screened-id iterator.
	 */
	@Override
	protected CloseableExIterator<beldetia.jchem.base.search.context.SearchContext, PersistenceException> getResultFromScreen(
			final ConfigurationContext configContext, final TargetCollection.HitIterator screenedCdIds,
			final IntVector nonCachedIDs) throws PersistenceException {
		return new CloseableExIterator<beldetia.jchem.base.search.context.SearchContext, PersistenceException>() {
			@Override
			public void close() throws PersistenceException {
				screenedCdIds.close();
			}

			@Override
			public boolean hasNext() throws PersistenceException {
				return screenedCdIds.hasNext();
			}

			@Override
			public SearchContext next() throws PersistenceException {
				return ContextFactory.createSearchContext(configContext, getIndexEntry(screenedCdIds.next()));
			}
		};
	}

	/**
	 * Picks the stored searchable form that matches the collection type: SMILES for molecules,
	 * reactions and any-structure tables, SMARTS for query tables, and raw Markush data for
	 * Markush libraries. A null SMILES or SMARTS gives null rather than an empty array.
	 */
	private byte[] getPreparedStructureFieldValue(final StructureRecord structureRecord) throws PersistenceException {
		try {
			// Any other collection type is rejected with an IllegalArgumentException instead of
			// returning an empty structure.
			switch (getCollectionType()) {
			case MOLECULES:
			case REACTIONS:
			case ANY_STRUCTURES:
				String smiles = structureRecord.getSmiles();
				if (smiles == null) {
					return null;
				}
				return ByteArrayConverterUtil.convertToByteArray(smiles);
			case QUERY_STRUCTURES:
				String smarts = structureRecord.getSmarts();
				if (smarts == null) {
					return null;
				}
				return ByteArrayConverterUtil.convertToByteArray(smarts);
			case MARKUSH_LIBRARIES:
				return structureRecord.getMarkushData();
			default:
				throw new IllegalArgumentException("Unexpected collection type: " + getCollectionType());
			}
		} catch (UnsupportedEncodingException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Builds lightweight search contexts for the given ids holding only cd_id, flags, the prepared
	 * structure and, where needed, the rowid; unlike getIndexEntry, no fingerprints or hashes are
	 * read. The caller must close the returned iterator.
	 */
	public CloseableExIterator<SearchContext, PersistenceException> getItemsWithCdId(
			final ConfigurationContext configContext, final IntVector nonCachedIDs) throws PersistenceException {
		final List<String> fieldNameList = new ArrayList<>();
		fieldNameList.add("cd_id".toUpperCase());
		fieldNameList.add("cd_flags".toUpperCase());
		// The column name comes from the base class so that it matches the form
		// getPreparedStructureFieldValue reads for this collection type.
		fieldNameList.add(getPreparedStructureFieldName().toUpperCase());
		if (isRowidNeeded()) {
			if (isCartridgeMode()) {
				fieldNameList.add("rid".toUpperCase());
			} else {
				fieldNameList.add("rowid".toUpperCase());
			}
		}
		structureRecordRetriever.setConnectionHandler(getConnectionHandler());
		final CloseableExIterator<StructureRecord, PersistenceException> iterator = StructureRecordRetrieverHelper.INSTANCE
				.getRecordIterator(structureRecordRetriever, nonCachedIDs, fieldNameList);
		return new CloseableExIterator<beldetia.jchem.base.search.context.SearchContext, PersistenceException>() {
			@Override
			public void close() throws PersistenceException {
				iterator.close();
			}

			@Override
			public boolean hasNext() throws PersistenceException {
				return iterator.hasNext();
			}

			@Override
			public SearchContext next() throws PersistenceException {
				final StructureRecord sr = iterator.next();
				final byte[] searchStruc = getPreparedStructureFieldValue(sr);
				final MutableMolIndexEntry molIndexEntry = new MutableMolIndexEntry(-1);
				molIndexEntry.setFlags(sr.getFlags());
				molIndexEntry.setSearchStructure(searchStruc);
				molIndexEntry.setCdId(sr.getId().intValue());
				final String rowid = sr.getRowid();
				// Extra information stays unset when no rowid was fetched or the row has none.
				if (rowid != null) {
					molIndexEntry.setExtraInformation(ByteArrayConverterUtil.convertToByteArray(rowid));
				}
				return ContextFactory.createSearchContext(configContext, molIndexEntry);
			}
		};
	}

	/**
	 * Reads every cd_id, then loads each full entry with a separate query, so all entries are held
	 * in memory at once and the cost grows with one query per row.
	 */
	@Override
	protected Iterable<MolIndexEntry> getIndexEntries() throws PersistenceException {
		final List<String> fieldNameList = new ArrayList<>();
		fieldNameList.add("cd_id".toUpperCase());
		structureRecordRetriever.setConnectionHandler(getConnectionHandler());
		final List<MolIndexEntry> molIndexEntries = new ArrayList<>();
		final CloseableExIterator<StructureRecord, PersistenceException> iterator = StructureRecordRetrieverHelper.INSTANCE
				.getRecordIterator(structureRecordRetriever, null, fieldNameList);
		try {
			while (iterator.hasNext()) {
				final StructureRecord sr = iterator.next();
				// A row removed between the id scan and this lookup adds a null entry to the list.
				molIndexEntries.add(getIndexEntry(sr.getId().intValue()));
			}
		} finally {
			iterator.close();
		}
		return molIndexEntries;
	}

	/**
	 * Builds the ordered list of columns needed for a complete index entry: CD_ID, the fingerprint
	 * columns CD_FP1 to CD_FPn, CD_FLAGS, CD_SMARTS for query tables or CD_SMILES otherwise,
	 * Markush fields for Markush tables, CD_HASH, the structure column, the row identifier on
	 * Oracle, and every CdTableField name.
	 */
	public static List<String> getFullFieldNameList(final ConnectionHandler ch, final String tableName,
			final String indexedTable, final String indexedColumn) throws PersistenceException {
		final List<String> fieldNameList = new ArrayList<>();
		// Cartridge mode here depends only on whether an indexed table name is supplied; the same
		// flag selects the metadata and later the structure and rowid columns.
		final boolean cartridgeMode = indexedTable != null;
		StructureCollectionMetaData scmd;
		if (cartridgeMode) {
			scmd = PersistenceObjectFactory.createStructureCollectionMetaData(ch, true, tableName);
		} else {
			scmd = PersistenceObjectFactory.createStructureCollectionMetaData(ch, false, tableName);
		}
		final int fpColumnCount = scmd.getNumberOfStructuralFPColumns() + scmd.getNumberOfChemicalHashedFPColumns();
		fieldNameList.add("cd_id".toUpperCase());
		for (int i = 1; i <= fpColumnCount; i++) {
			fieldNameList.add("cd_fp".toUpperCase() + i);
		}
		fieldNameList.add("cd_flags".toUpperCase());

		if (scmd.getCollectionType().isQuery()) {
			fieldNameList.add("cd_smarts".toUpperCase());
		} else {
			fieldNameList.add("cd_smiles".toUpperCase());
		}
		if (scmd.getCollectionType().isMarkush()) {
			fieldNameList.addAll(JChemCache.getMarkushFieldNameList());
		}
		fieldNameList.add("cd_hash".toUpperCase());

		// In cartridge mode the structure comes from the indexed table's column, written as
		// table.column, instead of CD_STRUCTURE.
		if (cartridgeMode) {
			fieldNameList.add(indexedTable + "." + indexedColumn);
		} else {
			fieldNameList.add("cd_structure".toUpperCase());
		}
		// DBMS type 1 needs the row id columns
		if (DatabaseOptions.getDBMSType(ch) == DatabaseOptions.ORACLE) {
			if (cartridgeMode) {
				fieldNameList.add("rid".toUpperCase());
			} else {
				fieldNameList.add("rowid".toUpperCase());
			}
		}
		// Every CdTableField name is appended as well, so fields such as hashes and screen
		// descriptors can be read from the same row.
		for (CdTableField cdTableField : CdTableField.values()) {
			fieldNameList.add(cdTableField.getFieldName().toUpperCase());
		}
		return fieldNameList;
	}

	/**
	 * The list depends on database metadata, so it is computed once per instance; later schema
	 * changes are not picked up by an existing instance.
	 */
	private List<String> getCachedFullFieldNameList() throws PersistenceException {
		if (cachedFullFieldNameList == null) {
			cachedFullFieldNameList = getFullFieldNameList(getConnectionHandler(), getMetaData()
					.getQualifiedCollectionName(), getCartridgeIndexedTable(), getCartridgeIndexedColumn());
		}
		return cachedFullFieldNameList;
	}

	/**
	 * Returns the rowid bytes for one cd_id, or null when rowids are not needed, no row exists, or
	 * the row has no rowid.
	 */
	@Override
	public byte[] getExtraInformation(final int id) throws PersistenceException {
		if (isRowidNeeded()) {
			final IntVector idList = new IntVector();
			idList.add(id);
			final List<String> fieldNameList = new ArrayList<>();
			fieldNameList.add("cd_id".toUpperCase());

			if (isCartridgeMode()) {
				fieldNameList.add("rid".toUpperCase());
			} else {
				fieldNameList.add("rowid".toUpperCase());
			}
			structureRecordRetriever.setConnectionHandler(getConnectionHandler());
			final CloseableExIterator<StructureRecord, PersistenceException> iterator = StructureRecordRetrieverHelper.INSTANCE
					.getRecordIterator(structureRecordRetriever, idList, fieldNameList);
			try {
				// A missing row is reported as null rather than as an exception.
				if (!iterator.hasNext()) {
					return null;
				}
				final StructureRecord sr = iterator.next();
				final String rowid = sr.getRowid();
				if (rowid == null) {
					return null;
				} else {
					return ByteArrayConverterUtil.convertToByteArray(rowid);
				}
			} finally {
				iterator.close();
			}
		}
		return null;
	}

	/**
	 * The interface method cannot throw PersistenceException, so a database failure is rethrown as
	 * an IllegalArgumentException wrapping the cause; a missing row gives -1.
	 */
	@Override
	public int findIndexOfCdId(final int id) {
		try {
			return getID(id);
		} catch (PersistenceException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * True only when a row with this cd_id currently exists; each call issues one query.
	 */
	@Override
	public boolean isValid(final int idx) throws PersistenceException {
		if (getID(idx) == -1)
			return false;
		return true;
	}

	/**
	 * Looking up an entry together with a named descriptor is not supported by this collection and
	 * always throws.
	 */
	@Override
	public MolIndexEntry getIndexEntry(final int idx, final String descriptorName) throws PersistenceException {
		throw new UnsupportedOperationException("Not implemented yet.");
	}

}
