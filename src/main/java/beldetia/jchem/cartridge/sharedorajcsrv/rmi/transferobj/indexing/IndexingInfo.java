/*
 * Holds the indexing settings shared by create, rebuild and alter requests, on top of the
 * table-level data in TableOpInfo: table partition, error handling mode and error table, duplicate
 * filtering options, insert session count and progress period. Three constructors fill it. The
 * copy constructor takes the settings from another instance. The field-wise constructor also
 * checks the insert session count. The third reads from an existing index descriptor and leaves
 * most options at their defaults. The error handling mode always passes through
 * setErrorHandlingMode, so it is kept in lower case whichever path sets it.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing;

import beldetia.jchem.cartridge.sharedorajcsrv.IndexingConstants;
import beldetia.jchem.cartridge.sharedorajcsrv.SharedJchemBaseOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;

import java.sql.SQLException;

public class IndexingInfo extends TableOpInfo implements IndexingConstants {

	public static final String ERRMSG_INVALID_INSERT_SESSION_COUNT =
		"Currently the only valid value for insSessCnt is 1";
	
	public static final String PIN_CACHE_KEY = "pinCache";

	private String tablePartition;
	/**
	 * Stored in lower case.
	 */
	private String errorHandlingMode;

	private String errorTableName;

	private boolean duplicateFiltering;
	private boolean duplicateFilteringExclusive;
	private boolean duplicateSearchTautomer;
	/**
	 * Only 0 or 1 is accepted by the field-wise constructor.
	 */
	private int insertSessionCount;
	/**
	 * Updates progress task percent complete on this number of records.
	 */
	private int progressRefreshPeriod = 1000;

	protected boolean skipAutoCalcCt;

	public IndexingInfo(final IndexingInfo indexingInfo) {
		super(indexingInfo);
		// The source mode is already lower case, so routing it through the setter leaves it
		// unchanged; the other settings below are copied one for one.
		setErrorHandlingMode(indexingInfo.errorHandlingMode);
		this.tablePartition = indexingInfo.tablePartition;
		this.duplicateFiltering = indexingInfo.duplicateFiltering;
		this.duplicateFilteringExclusive = indexingInfo.duplicateFilteringExclusive;
		this.duplicateSearchTautomer = indexingInfo.duplicateSearchTautomer;
		this.insertSessionCount = indexingInfo.insertSessionCount;
		this.progressRefreshPeriod = indexingInfo.progressRefreshPeriod;
		this.errorTableName = indexingInfo.errorTableName;
	}

	public IndexingInfo(final String baseSchemaName, final String baseTableName,
						final String indexSchemaName, final String indexName,
						final String indexPartion, final String indexTblName,
						final int idxSubType,
						final String jcpropTableName, final SessionInfo userInfo,
						final String userAssignedId, final int threadCount,
						final String indexedColumnName,
						final String tablePartition, final String errorHandlingMode,
						final String subtype,
						final boolean duplicateFiltering, final boolean exclusiveDuplicateFiltering,
						final boolean duplicateSearchTautomer,
						final int insertSessionCount,
						final int progressRefreshPeriod,
						final int remappedStructureColumnType,
						final String errorTableName) {

		// The arguments are reordered for TableOpInfo, and subtype is turned into an int table
		// type by SharedJchemBaseOptions.tableTypeStringToInt before the call.
		super(baseSchemaName, baseTableName, indexSchemaName, indexName, indexPartion, indexedColumnName, indexTblName,
			  idxSubType, jcpropTableName, userInfo, userAssignedId, threadCount, remappedStructureColumnType,
			  SharedJchemBaseOptions.tableTypeStringToInt(subtype));
		this.setErrorHandlingMode(errorHandlingMode);
		this.tablePartition = tablePartition;
		this.duplicateFiltering = duplicateFiltering;
		this.duplicateFilteringExclusive = exclusiveDuplicateFiltering;
		this.duplicateSearchTautomer = duplicateSearchTautomer;
		this.insertSessionCount = insertSessionCount;
		this.progressRefreshPeriod = progressRefreshPeriod;
		this.errorTableName = errorTableName;
		// The check runs after the fields are assigned, but the exception discards the object
		// anyway. For example, 2 throws with a message ending in "(was 2)" and -1 with "(was -1)",
		// while 0 and 1 pass.
		if ( insertSessionCount > 1 || insertSessionCount < 0 ) {
			throw new IllegalArgumentException(ERRMSG_INVALID_INSERT_SESSION_COUNT+" (was "+insertSessionCount+")");
		}
	}

	
	public IndexingInfo(final JccIndexDescriptor idesc, final SessionInfo userInfo,
						final String userAssignedId, final int threadCount,
						String errorHandlingMode,
						final int insertSessionCount,
						String errorTableName) throws SQLException {

		// On this path the table data come from the descriptor and duplicateFiltering is taken
		// from it. tablePartition stays null, the exclusive and tautomer flags stay false,
		// progressRefreshPeriod keeps its default of 1000, and insertSessionCount is stored
		// without a range check.
		super(idesc, userInfo, userAssignedId, threadCount);
		this.setErrorHandlingMode(errorHandlingMode);
		this.insertSessionCount = insertSessionCount;
		this.errorTableName = errorTableName;
		this.duplicateFiltering = idesc.isDuplicateFiltering();
	}

	public String getTablePartition() {
		return tablePartition;
	}

	public String getErrorHandlingMode() {
		return errorHandlingMode;
	}

	public void setErrorHandlingMode(final String errorHandlingMode) {
		final String ehMode;
		// A null mode stays null rather than being converted, so code reading the mode must still
		// allow for it being missing.
		if ( errorHandlingMode != null ) {
			ehMode = errorHandlingMode.toLowerCase();
		} else {
			ehMode = errorHandlingMode;
		}
		this.errorHandlingMode = ehMode;
	}

	public String getErrorTableName() {
		return errorTableName;
	}

	public boolean isDuplicateFiltering() {
		return duplicateFiltering;
	}

	public boolean isDuplicateFilteringExclusive() {
		return duplicateFilteringExclusive;
	}

	public boolean isDuplicateSearchTautomer() {
		return duplicateSearchTautomer;
	}

	public boolean isSkipAutoCalcCt() {
		return skipAutoCalcCt;
	}

	public int getInsertSessionCount() {
		return insertSessionCount;
	}

	public int getProgressRefreshPeriod() {
		return progressRefreshPeriod;
	}
	
	/**
	 * Not every field is printed: the exclusive and tautomer duplicate flags are left out.
	 */
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append("IndexingInfo[");
		b.append(super.toString());
		b.append(",tablePartition=").append(tablePartition);
		b.append(",errorHandlingMode=").append(errorHandlingMode);
		b.append(", duplicateFiltering=").append(duplicateFiltering);
		b.append(", insertSessionCount=").append(insertSessionCount);
		b.append(", skipAutoCalcCt=").append(skipAutoCalcCt);
		b.append(",progressRefreshPeriod=").append(progressRefreshPeriod);
		b.append(", errorTableName=").append(errorTableName);
		b.append("]");
		return b.toString();
	}

	public void setErrorTableName(final String errorTableName) {
		this.errorTableName = errorTableName;
	}

	/**
	 * Builds the name from the index schema, index name and partition held by TableOpInfo.
	 */
	public String getDefaultIdxErrorTableName(final DbSession dbSession) {
		return getDefaultIdxErrorTableName(dbSession,
										   this.getIndexSchemaName(), this.getIndexName(),
										   this.getIndexPartition());

	}

	/**
	 * Builds "schema.index[_partition]_JCE".
	 */
	public static String getDefaultIdxErrorTableName(final DbSession dbSession,
													 final String idxSchema,
													 final String idxName,
													 final String idxPartition) {

		// Example: schema S, index IDX and partition P1 give S.IDX_P1_JCE; with a null partition
		// the result is S.IDX_JCE.
		String idxTblQName = idxSchema+"."+idxName;
		if ( idxPartition != null ) {
			idxTblQName += ("_"+idxPartition);
		}
		idxTblQName += "_JCE";
		return idxTblQName;
	}

}
