/*
 * Builds and runs an INSERT or UPDATE prepared statement for one table, binding each row's column
 * values with conversions that depend on the database type. A static factory builds the SQL from
 * the field list. For each row, setValues binds the values in that same order, then execute runs
 * the row or adds it to the batch. Then updateBigLOBs, which needs the bigLobFields list that
 * setValues builds, writes any large Oracle LOB data. In compatibility mode such LOBs are bound as
 * empty locators, then a select-for-update fetches the locators and the data is streamed into
 * them. In batch mode those LOB writes are queued and run only by close, after the pending batch
 * has been executed so the rows exist.
 */
package beldetia.jchem.base.persist.impl.sql.modification;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.CollectionFieldType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Handles insert and update, also with big LOB values.
 * <ul>
 * <li>for Oracle, if the compatibility mode is turned on and
 * the value is too long, it first sets empty lob locators
 * with setBlob or setClob, and then writes the large data
 * into the selected locators with streams.</li>
 * <li>for MsSqlServer, it switches IDENTITY_INSERT on while
 * an autoIncrement column is written</li>
 * <li>issues warning if a problem occurs</li>
 * <li>supports batch update/insert</li>
 * </ul>
 *
 */
public class SqlModificationStatement
{
    private static final Logger LOGGER = Logger.getLogger(SqlModificationStatement.class.getName());

    /** the prepared insert or update statement */
    private final PreparedStatement pstmt;

    /**
     * Source of the connection, the timestamp expression and the database-type flags used for both
     * SQL building and value binding.
     */
    private final SqlModificationDbParameters dbParameters;

    /**
     * setValues walks this field list in the same order as the factory that built the SQL, so both
     * must skip the same columns or placeholder positions shift.
     */
    private final SqlModificationFields fields;

    /** the table name to be changed */
    private final String tableName;


    /** the statement writes an autoIncrement field */
    private final boolean autoIncrementChange;

    /**
     * When true, the id column is left out of SET and bound last, to the WHERE placeholder.
     */
    private final boolean isUpdate;

    /**
     * In batch mode rows are only added with addBatch, and big LOB writes are queued until close.
     */
    private final boolean batch;

    /**
     * Fields of the current row bound with empty Oracle locators, index-parallel to bigLobValues;
     * both lists are rebuilt by every setValues call.
     */
    private List<SqlCollectionFieldType> bigLobFields;

    private List<Object> bigLobValues;
    /**
     * Keyed by the list of big LOB fields, so rows whose big LOBs sit in the same columns, in the
     * same order, share one locator select; a row with big data in columns A and B gets a
     * different statement than one with only A.
     */
    private Map<List<SqlCollectionFieldType>, PreparedStatement> bigLobStoredPreparedStatments;
    /**
     * Per key, the queued value lists, index-parallel to the ids in bigLobStoredIds.
     */
    private Map<List<SqlCollectionFieldType>, List<List<Object>>> bigLobStoredValues;
    private Map<List<SqlCollectionFieldType>, List<Object>> bigLobStoredIds;

	/**
	 * True while no row has been added since the last batch execution; it keeps executeBatch from
	 * running on an empty batch.
	 */
	private boolean emptyBatch;

    /**
     * The statement is prepared at once on the connection from dbParameters, so construction fails
     * with SQLException if the SQL is rejected.
     */
    private SqlModificationStatement(SqlModificationDbParameters dbParameters,
    		SqlModificationFields fields, String tableName,
    		boolean isUpdate, String pstmtString,
    		boolean autoIncrementChange, boolean batch) throws SQLException {
		this.dbParameters = dbParameters;
		this.fields = fields;
		this.tableName = tableName;
		this.isUpdate = isUpdate;
		pstmt = dbParameters.getConnection().prepareStatement(pstmtString);
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.finest("sql string :" + pstmtString);
		}
		this.autoIncrementChange = autoIncrementChange;
		this.batch = batch;
		emptyBatch = true;
    }

    /**
     * This method executes the prepared statement,
     * or adds it to the batch in batch mode.
     * @exception SQLException occurs when execution fails
     */
    public void execute() throws SQLException {
    	// In batch mode nothing reaches the database here; flush or close executes the rows.
    	if (batch) {
    		pstmt.addBatch();
    		emptyBatch = false;
    	} else {
    		executePreparedStatments();
    	}
    }

	/**
	 * This forces execution of the batched prepared statement.
	 * @exception SQLException occurs when execution fails
	 */
    public void flush() throws SQLException {
        // Outside batch mode emptyBatch never becomes false, so flush does nothing there.
        if (!emptyBatch) {
		    executePreparedStatments();
    	}
	}

	/**
	 * Shared by execute, flush and close: runs the single update, or the whole batch if it is not
	 * empty.
	 */
	private void executePreparedStatments() throws SQLException {
        // SQL Server accepts explicit values in an identity column only while IDENTITY_INSERT is
        // on for the table, so it is switched on around the write and off afterwards.
        if (autoIncrementChange && dbParameters.isDbMsSqlServer()) {
            pstmt.getConnection().createStatement().execute("SET IDENTITY_INSERT "+tableName+" ON");
        }
        if (batch) {
        	if (!emptyBatch) {
        		pstmt.executeBatch();
        		// Clearing the batch and resetting the flag lets the same statement collect the
        		// next batch.
        		pstmt.clearBatch();
        		emptyBatch = true;
        	}
        } else {
        	pstmt.executeUpdate();
        }
        if (autoIncrementChange && dbParameters.isDbMsSqlServer()) {
            pstmt.getConnection().createStatement().execute("SET IDENTITY_INSERT "+tableName+" OFF");
        }
	}

    /**
     * Must follow setValues for the same row. Outside batch mode, it must also follow execute,
     * since the row has to exist before its locators can be selected. It returns at once when the
     * row had no big LOBs.
     */
    public void updateBigLOBs(Object id) throws SQLException, IOException {
    	if (bigLobFields.size() == 0) return;
    	PreparedStatement pstmt = null;
    	if (batch) {
    		if (bigLobStoredPreparedStatments == null) {
     			bigLobStoredPreparedStatments = new HashMap<List<SqlCollectionFieldType>, PreparedStatement>();
    			bigLobStoredValues = new HashMap<List<SqlCollectionFieldType>, List<List<Object>>>();
    			bigLobStoredIds = new HashMap<List<SqlCollectionFieldType>, List<Object>>();
    		}
    		// Reuses a statement prepared earlier for the same list of big LOB columns.
    		pstmt = bigLobStoredPreparedStatments.get(bigLobFields);
    	}
    	if (pstmt == null) {
	        StringBuffer sql = new StringBuffer();
	        //selects the lob locators of the row and locks it
	        sql.append("select ");
	        for (int i = 0; i < bigLobFields.size(); i++) {
	            if (i != 0) sql.append(",");
	            sql.append(bigLobFields.get(i).getName());
	        }
	        // The select lists the LOB columns in bigLobFields order, so result column i+1 matches
	        // value i; "for update" locks the row while its locators are written.
	        sql.append(" from "+tableName+" where "+fields.getIdFieldName()+"=? for update");
	        pstmt = dbParameters.getConnection().prepareStatement(sql.toString());
    		if (batch) {
    			bigLobStoredPreparedStatments.put(bigLobFields, pstmt);
    			bigLobStoredValues.put(bigLobFields, new ArrayList<List<Object>>());
    			bigLobStoredIds.put(bigLobFields, new ArrayList<Object>());
    		}
    	}
		if (batch) {
	        List<List<Object>> bigLobStoredValueList = bigLobStoredValues.get(bigLobFields);
	        // The value list is stored as is; setValues creates a new list for the next row, so
	        // queued lists are not overwritten.
	        bigLobStoredValueList.add(bigLobValues);
	        List<Object> bigLobIdList = bigLobStoredIds.get(bigLobFields);
	        bigLobIdList.add(id);
		} else {
	        try {
		        executeUpdateBigLobs(bigLobFields, pstmt, bigLobValues, id);
		    } finally {
	            // Outside batch mode the select is used for one row only and closed even if
	            // writing fails.
	            pstmt.close();
	        }
		}
    }

	/** Writes the big LOB values into the lob locators of the row selected by the given statement */
	private void executeUpdateBigLobs(List<SqlCollectionFieldType> lobFields, PreparedStatement pstmt, List<Object> lobValues, Object id) throws SQLException, IOException {
		// Auto-commit is switched off so the selected locators stay writable inside one
		// transaction; it is switched back on only if it was on before.
		Connection con = dbParameters.getConnection();
		boolean prevAutoCommit = con.getAutoCommit();
		con.setAutoCommit(false);
		boolean success = true;
		try {
		// The id is bound the same way setValues binds the UPDATE key: numbers as long, except on
		// Access, where every id is bound as a string.
		if (id instanceof Number && !dbParameters.isDbAccess()) {
		    pstmt.setLong(1, ((Number)id).longValue());
		} else {
		    pstmt.setString(1, id.toString());
		}
		ResultSet rs = pstmt.executeQuery();
		try {
		    // If no row has the id, nothing is written and an SQLException is thrown after
		    // auto-commit has been restored.
		    if (rs.next()) {
		        for (int i = 0; i<lobValues.size(); i++) {
		        	final SqlCollectionFieldType field = lobFields.get(i);
		            Object value = lobValues.get(i);
		            if (field.getSqlType() == Types.CLOB) {
		            	Clob clob = rs.getClob(i + 1);
		            	// Writing starts at the first character, replacing the locator's content.
		            	Writer writer = clob.setCharacterStream(1);
		            	writeData(value, writer);
		            	writer.flush();
		            	writer.close();
		            } else {
				        Blob blob = rs.getBlob(i + 1);
				        OutputStream outstream = blob.setBinaryStream(1);
				        // String values for a BLOB are turned into bytes the same way setValues
				        // converts strings for binary columns.
				        if (value instanceof String) {
				        	outstream.write(ByteArrayConverterUtil.convertToByteArray((String)value));
				        } else {
				        	outstream.write((byte[])value);
				        }
				        outstream.flush();
			            outstream.close();
		            }
		        }
			} else {
		        // Recorded instead of thrown so the outer finally restores auto-commit first.
		        success = false;
			}
		} finally {
		    rs.close();
		}
		} finally {
		// Auto-commit is restored even if writing throws.
		if (prevAutoCommit) {
			con.setAutoCommit(true);
		}
		}
		if (!success) {
		    throw new SQLException("ERROR: JChem could not set LOB values in table "+tableName+" "+fields.getIdFieldName()+"="+id.toString());
		}
	}

	/**
	 * A byte[] value is converted to a String, a String is written directly and a Clob is copied
	 * through a 4096-char buffer; any other type writes nothing.
	 */
	private void writeData(Object value, Writer writer) throws UnsupportedEncodingException, IOException, SQLException {
		if (value instanceof byte[]) {
			String str = ByteArrayConverterUtil.convertToString((byte[])value);
			writer.write(str, 0, str.length());
		} else if (value instanceof String) {
	            String str = (String)value;
	            writer.write(str, 0, str.length());
	    } else if (value instanceof Clob) {
		    Clob clobVal = (Clob)value;
		    Reader reader = clobVal.getCharacterStream();
		    try {
		    	int read = 0;
		    	char[] buffer = new char[4096];
		    	while ((read = reader.read(buffer)) != -1) {
		    		writer.write(buffer, 0, read);
		    	}
		    } finally {
		    	reader.close();
		    }
	    }

	}

    /**
     * In batch mode, the pending batch runs first so the inserted rows exist before their queued
     * LOB locators are selected. Each LOB statement is then run once per queued row and closed
     * even if a write fails. The main statement is closed last in both modes.
     */
    public void close() throws SQLException, IOException {
    	if (batch) {
    		executePreparedStatments();
        	if (bigLobStoredPreparedStatments != null) {
        		for (Map.Entry<List<SqlCollectionFieldType>, PreparedStatement> bigLobStoredPreparedStatment : bigLobStoredPreparedStatments.entrySet()) {
        			PreparedStatement bigLobPstmt = bigLobStoredPreparedStatment.getValue();
        			List<SqlCollectionFieldType> fieldList = bigLobStoredPreparedStatment.getKey();
        			try {
			    		List<List<Object>> bigLobStoredValueList = bigLobStoredValues.get(fieldList);
			    		List<Object> bigLobIdList = bigLobStoredIds.get(fieldList);
        				for (int i = 0; i < bigLobStoredValueList.size(); i++) {
			        		executeUpdateBigLobs(fieldList, bigLobPstmt, bigLobStoredValueList.get(i), bigLobIdList.get(i));
        				}
        			} finally {
        				bigLobPstmt.close();
        			}
        		}
        	}
    	}
    	pstmt.close();
    }

    /**
     * This method sets the values to the prepared statement.
     * According to sqlFieldType (column type in the data base)
     * the values are converted to the appropriate type.
     * @param modificationValues the values to set
     * @exception SQLException occurs when setting field values fails
     * @exception IOException occurs when setting field values fails
     */
    public void setValues(SqlModificationValues modificationValues) throws SQLException, IOException {
        // pos counts placeholders from 1 and advances only for fields that get a "?", matching the
        // SQL built by the factory.
        int pos = 0;
        bigLobFields = new ArrayList<SqlCollectionFieldType>();
        bigLobValues = new ArrayList<Object>();
        // Every field found in the field list is removed from this list, so any name left after
        // the loop names a required column that is missing.
        List<String> missingRequiredFieldList = modificationValues.getRequiredFieldNameList();
        for (SqlCollectionFieldType field : fields.getFieldList()) {
        	final String name = field.getName();
            missingRequiredFieldList.remove(name);
        	final boolean unChanged = modificationValues.isUnchanged(name);
            // The && binds tighter than ||, so the id column is skipped only for updates, where it
            // is bound to WHERE afterwards; the date column always gets the timestamp expression
            // instead of a placeholder.
            if (unChanged || name.equals(fields.getDateFieldName())
                    || name.equals(fields.getIdFieldName()) && isUpdate
                    || name.endsWith("."+fields.getDescriptorFieldName())) {
                continue;
            }
	        pos++;
	        Object value = modificationValues.getValue(field.getName());
	        int sqlFieldType = field.getSqlType();
	        // A nonzero forced type replaces the declared column type for every conversion below
	        // and is passed to setObject as the target type.
	        int forcedType = 0;
	        try {
		        Object structureRecordType = modificationValues.getType(field.getName());
		        if (structureRecordType != null) {
			        Integer intRecordType = Integer.getInteger(structureRecordType.toString());
			        if (intRecordType != null && intRecordType != 0) {
				        forcedType = intRecordType;
			        }
		        }
		        if (forcedType != 0) {
		        	sqlFieldType = forcedType;
		        }
			    // On Access, untyped or INTEGER columns are bound as LONGVARCHAR and forced to
			    // that type.
			    if (dbParameters.isDbAccess()) {
			    	if (sqlFieldType == 0 || sqlFieldType == Types.INTEGER) {
			    		//in Access, values of unknown or integer columns are written as java.sql.Types.LONGVARCHAR
			    		sqlFieldType = Types.LONGVARCHAR;
			    		forcedType = sqlFieldType;
			    	}
			    	if (sqlFieldType == Types.LONGVARBINARY) {
			    		sqlFieldType = Types.LONGVARBINARY;
			    	}
			    }
		        // Binary columns receive bytes, so string values are converted first.
		        if ((sqlFieldType == Types.LONGVARBINARY || sqlFieldType == Types.BLOB) && value instanceof String) {
		            value = ByteArrayConverterUtil.convertToByteArray((String)value);
		        }
		        // Text columns receive strings, so byte arrays are converted back; LONGVARCHAR
		        // counts as text here only on SQL Server.
		        if ((sqlFieldType == Types.CLOB || sqlFieldType == Types.VARCHAR
		                || (dbParameters.isDbMsSqlServer()
		                        && sqlFieldType == Types.LONGVARCHAR)
		                ) && value instanceof byte[]) {
		            value = ByteArrayConverterUtil.convertToString((byte[])value);
		        }

		        // For example, " 42 " becomes "42" and "   " becomes null, so a blank string in a
		        // numeric column is stored as NULL.
		        if (value instanceof String && !isStringType(sqlFieldType)) {
		        	//string value for a non-string column is trimmed, an empty one becomes null
		        	value = ((String)value).trim();
		        	if (((String)value).length() == 0) {
		        		value = null;
		        	}
		        }

		        // A Double NaN is stored as SQL NULL, like a null value.
		        boolean valueIsNaN = value instanceof Double && ((Double)value).isNaN();
		        if (value == null || valueIsNaN) {
		            this.pstmt.setNull(pos, sqlFieldType);
		        } else {
		            // Big BLOBs get an empty Oracle locator, and their data is kept for
		            // updateBigLOBs. Small ones go to Oracle as a stream of the array's length,
		            // and to other databases as plain bytes.
		            if (sqlFieldType == Types.BLOB) {
			            if (isBigLob(dbParameters, field, modificationValues, isUpdate)) {
			            	this.pstmt.setBlob(pos, BLOB.getEmptyBLOB());
			            	bigLobFields.add(field);
			            	bigLobValues.add(value);
			            } else {
				        	byte[] bytes = (byte[]) value;
				            if (dbParameters.isDbOracle()) {
				                ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
				                try {
					                this.pstmt.setBinaryStream(pos, bis, bis.available());
				                } finally {
				                    bis.close();
				                }
		            		} else {
		            			this.pstmt.setBytes(pos, bytes);
		            		}
			            }
		            } else if (sqlFieldType == Types.CLOB && dbParameters.isDbOracle()) {
			            if (isBigLob(dbParameters, field, modificationValues, isUpdate)) {
			            	this.pstmt.setClob(pos, CLOB.getEmptyCLOB());
			            	bigLobFields.add(field);
			            	bigLobValues.add(value);
			            } else if (value instanceof String) {
			            	this.pstmt.setString(pos, (String)value);
			            } else if (value instanceof Clob) {
			            	this.pstmt.setClob(pos, (Clob)value);
			            } else {
			            	this.pstmt.setObject(pos, value);
			            }
			        } else if (sqlFieldType == Types.LONGVARBINARY || sqlFieldType == Types.BINARY) {
			            byte[] data = null;
			            if (value instanceof String) {
			                data = ByteArrayConverterUtil.convertToByteArray((String)value);
			            } else {
		                    data = (byte[])value;
			            }
			             if (dbParameters.isDbPostGreSQL()) {
		                    this.pstmt.setBytes(pos, data);
			            } else {
			                this.pstmt.setBinaryStream(pos, new ByteArrayInputStream(data), data.length);
			            }

		            } else {
		                if (forcedType != 0) {
		                    this.pstmt.setObject(pos, value, forcedType);
		                } else {
		                    this.pstmt.setObject(pos, value);
		                }
		                if (LOGGER.isLoggable(Level.FINEST)) LOGGER.finest("field set:"+field.getName()+", value:"+value+", sqlFieldType: "+sqlFieldType+", forcedType: "+forcedType);
		            }
		        }
			} catch(SQLException sqlE) {
				// The original exception is rethrown with a chained exception naming the field,
				// value and both types, so the caller sees which column failed.
				sqlE.setNextException(new SQLException("field:"+field.getName()+", value:"+value+", sqlFieldType: "+sqlFieldType+", forcedType: "+forcedType));
				if (LOGGER.isLoggable(Level.WARNING)) LOGGER.warning(sqlE.getMessage()+", field:"+field.getName()+", value:"+value+", sqlFieldType: "+sqlFieldType+", forcedType: "+forcedType);
				throw sqlE;
			}
	    }
	    // Only the first missing column name is reported.
	    if (!missingRequiredFieldList.isEmpty()) {
	        throw new SQLException(missingRequiredFieldList.get(0)+" column doesn't exist");
	    }
        // The id goes to the position after the last SET placeholder, which is the WHERE id=?
        // added last by the update factory.
        if (isUpdate) {
	        Object value = modificationValues.getValue(fields.getIdFieldName());
	        if (value instanceof Number  && !dbParameters.isDbAccess()) {
	            //long value in case of msSqlServer (the identity column is of long type (8 byte),
	            // while setObject gives Long as java.sql.Types.INT
	            this.pstmt.setLong(++pos, ((Number)value).longValue());
	        } else {
	            this.pstmt.setString(++pos, value.toString());
	        }
	    }
    }

	/**
	 * Values of these types are not trimmed or turned to null in setValues.
	 */
	private boolean isStringType(int type) {
		return type == Types.CHAR || type == Types.VARCHAR
                || type == Types.LONGVARCHAR || type == Types.CLOB;
	}

	/**
	 * Big only in Oracle compatibility mode, and only for columns whose declared type is BLOB or
	 * CLOB. On update every CLOB counts as big whatever its length. Otherwise the length must
	 * exceed 2000: a 2000-char string is bound inline, while a 2001-char string gets an empty
	 * locator.
	 */
	private static boolean isBigLob(SqlModificationDbParameters dbParameters,
			SqlCollectionFieldType sqlCollectionFieldType, SqlModificationValues modificationValues, boolean isUpdate)
			throws SQLException {
		if (!dbParameters.isDbOracleCompatibilityMode()) {
            return false;
        }
		if (!dbParameters.isDbOracle()) {
            return false;
        }
		if (!(sqlCollectionFieldType.getSqlType() == Types.BLOB
                || sqlCollectionFieldType.getSqlType() == Types.CLOB)) {
			return false;
		}
		if (isUpdate && sqlCollectionFieldType.getSqlType() == Types.CLOB)
			return true;
		Object value = modificationValues.getValue(sqlCollectionFieldType.getName());
		return getLength(value) > 2000;
	}

	/**
	 * Bytes for arrays, characters for strings and Clobs; other types count as 0, so they are
	 * never big.
	 */
	private static long getLength(Object value)
			throws SQLException {
        if (value instanceof byte[]) {
            return ((byte[])value).length;
        }
        if (value instanceof Clob) {
            return ((Clob)value).length();
        }
    	if (value instanceof String) {
    		return ((String)value).length();
        }
		return 0;
	}

	/**
	 * Like isBigLob for any field, but also false while the connection is in auto-commit mode; it
	 * stops at the first big field.
	 */
	public static boolean hasBigLobs(SqlModificationDbParameters dbParameters,
			List<SqlCollectionFieldType> fieldList, SqlModificationValues modificationValues, boolean isUpdate)
			throws SQLException {
		if (!dbParameters.isDbOracleCompatibilityMode()) {
            return false;
        }
		if (!dbParameters.isDbOracle()) {
            return false;
        }
		if (dbParameters.getConnection().getAutoCommit()) {
            return false;
        }
        for (SqlCollectionFieldType sqlCollectionFieldType : fieldList) {
        	if (isBigLob(dbParameters, sqlCollectionFieldType, modificationValues, isUpdate)) {
        		return true;
        	}
        }
        return false;
	}


    /**
     * Outside compatibility mode on Oracle, the list returned by getFieldList is sorted in place
     * with LOBs last; the sort keeps the relative order of equal ranks. If tempTableToWrite is
     * given, it replaces the table name both here and in the later LOB selects.
     */
    public static SqlModificationStatement getModificationStatementForInsert(
    		SqlModificationDbParameters dbParameters,
    		SqlModificationFields fields,
    		String origTableName, String tempTableToWrite,
    		List<String> unChangedColumnList, boolean batch) throws SQLException {
        if (dbParameters.isDbOracle() && !dbParameters.isDbOracleCompatibilityMode()) {
        	//lob parameters are set after the other parameters
            SqlModificationHelper.changeFieldOrderToMoveLobsToTheEnd(fields.getFieldList());
    	}

	    boolean autoIncrementChange = false;
	    final String tableName = tempTableToWrite == null ? origTableName : tempTableToWrite;

        //INSERT INTO structureTable "(" + insertColumnsToDb + ")"
        //    + " VALUES ("+insertValuesToDb+")";
        //insertValuesToDb:? or timestamp for date column
	    final StringBuffer sb = new StringBuffer(1000);
	    sb.append("INSERT INTO ");
	    sb.append(tableName);
	    sb.append(" (\n");
	    final StringBuffer values = new StringBuffer();
	    int count = 0;
	    for (CollectionFieldType field : fields.getFieldList()) {
            // Unchanged columns are left out except the date column, which is always written;
            // columns whose names end in "." plus the descriptor name are always left out.
            if ((unChangedColumnList.contains(field.getName())
                    && !field.getName().equals(fields.getDateFieldName()))
                    || field.getName().endsWith("."+fields.getDescriptorFieldName())) {
                continue;
            }
            if (count++ != 0) {
                sb.append(",\n");
                values.append(",");
            }
            sb.append(field.getName());
            // With columns id, data and a date column, the values part reads "?,?," followed by
            // the timestamp expression, so only id and data are bound by setValues.
            if (field.getName().equals(fields.getDateFieldName())) {
                values.append(dbParameters.getTimestamp());
            } else {
                values.append("?");
            }
            // Any included auto-increment column makes the statement switch on IDENTITY_INSERT on
            // SQL Server.
            if (field.isAutoIncrement()) {
                autoIncrementChange = true;
            }
	    }
	    sb.append(") ");
	    sb.append("VALUES ("+values+")");
	    return new SqlModificationStatement(dbParameters, fields, tableName, false, sb.toString(), autoIncrementChange, batch);
    }

    /**
     * Same column filtering as the insert factory, except that the id column is excluded from SET
     * and matched in WHERE. Auto-increment handling is never enabled for updates.
     */
    public static SqlModificationStatement getModificationStatementForUpdate(
    		SqlModificationDbParameters dbParameters,
    		SqlModificationFields fields,
    		String origTableName, String tempTableToWrite,
    		List<String> unChangedColumnList, boolean batch) throws SQLException {
        List<SqlCollectionFieldType> fieldList = fields.getFieldList();
        if (dbParameters.isDbOracle() && !dbParameters.isDbOracleCompatibilityMode()) {
        	//lob parameters are set after the other parameters
            SqlModificationHelper.changeFieldOrderToMoveLobsToTheEnd(fieldList);
    	}
        //update structureTable set columnsToDb=val,..., lodat=timestamp
    	//where idcol = val

        final String tableName = tempTableToWrite == null ? origTableName : tempTableToWrite;

	    final StringBuffer sb = new StringBuffer(1000);
	    sb.append("UPDATE ");
	    sb.append(tableName);
	    sb.append(" SET \n");
	    int count = 0;
	    for (CollectionFieldType field : fields.getFieldList()) {
            if (field.getName().equals(fields.getIdFieldName())
                    || (unChangedColumnList.contains(field.getName())
                            && !field.getName().equals(fields.getDateFieldName()))
                    || field.getName().endsWith("."+fields.getDescriptorFieldName())) {
                continue;
            }
            if (count != 0) {
                sb.append(",\n");
            }
            sb.append(field.getName());
            if (field.getName().equals(fields.getDateFieldName())) {
                sb.append("="+dbParameters.getTimestamp());
            } else {
                sb.append("=?");
            }
            count++;
	    }
	    // This placeholder comes last, which is why setValues binds the id after all SET values.
	    sb.append("\n WHERE "+fields.getIdFieldName()+"=?");
	    return new SqlModificationStatement(dbParameters, fields, tableName, true, sb.toString(), false, batch);
    }



}
