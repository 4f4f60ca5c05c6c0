/*
 * Manages a side table, named after a JChem table with the suffix "_PR", that holds regenerated
 * column values keyed by cd_id, and three table properties that describe it. createTempTable
 * builds the empty side table and records the current version, status "0" and a CRC32 hash of the
 * table's other properties. preRegeneratedDataExist accepts the data only when the version, the
 * hash, status "1" and the side table all check out. applyRegeneratedData copies the values into
 * rows whose cd_pre_calculated is 1, with an SQL dialect per DBMS, and removeTempTable drops the
 * table and the properties. Only Oracle, MySQL, SQL Server and PostgreSQL are accepted.
 */
package beldetia.jchem.db;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.version.TableVersion;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.ConnectionHandler;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Performs pre-regeneration operations on the specified table.
 */
public class PreRegeneration {
    private final ConnectionHandler conh;
    /**
     * Read once in the constructor, and its dbmsType picks the SQL dialect in every method.
     */
    private final DatabaseProperties dbProps;
    
    public static final String PROP_PREREGEN_VERSION = "preregen.version";
    public static final String PROP_PREREGEN_VALIDITY = "preregen.validity";
    public static final String PROP_PREREGEN_STATUS = "preregen.status";
    
    public static final String VALUE_STATUS_READY = "1";
    public static final String VALUE_STATUS_NOT_READY = "0";
    
    /**
     * These keys are left out of the validity hash: status and validity themselves change after
     * the hash is stored, so hashing them would make isValid fail at once. Keys are compared in
     * lower case.
     */
    public static final String[] EXCLUDED_TABLE_PROPS_FOR_INVALIDATION = new String[] {
        PROP_PREREGEN_VALIDITY, PROP_PREREGEN_STATUS, "absolutestereo"
    };
    
    public PreRegeneration(ConnectionHandler conh) throws SQLException {
        this.conh = conh;
        this.dbProps = new DatabaseProperties(conh, false);
    }
    
    /**
     * Shared by checkDB and isSupportedDB, so both accept the same four DBMS types.
     */
    private static boolean isSupportedDBType(int dbmsType) {
        return dbmsType == DatabaseOptions.ORACLE || 
               dbmsType == DatabaseOptions.MYSQL || 
               dbmsType == DatabaseOptions.MSSQLSERVER || 
               dbmsType == DatabaseOptions.POSTGRESQL;
    }
    
    /**
     * @return <code>true</code> if the underlying DBMS supports pre-regeneration operations, 
     * <code>false</code> otherwise.
     */
    public static boolean isSupportedDB(ConnectionHandler conh) throws SQLException {
        // Builds its own DatabaseProperties, so it can be called without a PreRegeneration
        // instance.
        return isSupportedDBType(new DatabaseProperties(conh, false).dbmsType);
    }

    /**
     * createTempTable, removeTempTable, applyRegeneratedData and getPreRegenerationType call this
     * first, while the property readers and preRegeneratedDataExist do not.
     */
    private void checkDB() throws SQLException {
        if(!isSupportedDBType(dbProps.dbmsType)) {
            throw new SQLException("Operation is not supported for this database");
        }
    }
    
    /**
     * Concatenates "key*value*" for each non-excluded property and returns the CRC32 of that
     * string. For example, {a=1, b=2} hashes "a*1*b*2*". The result depends on the map's iteration
     * order, and the original key case is hashed, not the lowered one.
     */
    private String createHashFromTableProperties(Map<String, String> tableProperties) {
        String hashInput = "";
        for(String key : tableProperties.keySet()) {
            if(!Arrays.asList(EXCLUDED_TABLE_PROPS_FOR_INVALIDATION).contains(key.toLowerCase())) {
                hashInput += key + "*" + tableProperties.get(key) + "*";
            }
        }
        
        CRC32 crc = new CRC32();
        crc.reset();
        crc.update(ByteArrayConverterUtil.convertToByteArray(hashInput));
        // getValue holds the unsigned 32-bit checksum in a long, so the string is a decimal from 0
        // to 4294967295.
        return Long.toString(crc.getValue());
    }
    
    /**
     * Creates the temporary table where regenerated data can be stored before applying them
     * to the specified table.
     * @param regenerationType See {@link RegenerationChecker} for all possible values
     * @throws SQLException 
     */
    public void createTempTable(String jchemTableName, int regenerationType) throws SQLException {
        checkDB();
        String tempTableName = getTempTableName(jchemTableName);
        List<String> regenColumns = RegenerationChecker.getColumnsToRegenerate(conh, jchemTableName, regenerationType);
        // cd_id always comes first, followed by the columns to regenerate; for example, ["cd_fp",
        // "logp"] gives "cd_id,cd_fp,logp". With no such columns the table holds only cd_id.
        StringBuffer columns = new StringBuffer("cd_id");
        if(!regenColumns.isEmpty()) {
            for(String column : regenColumns) {
                columns.append(",").append(column);
            }
        }
        
        // WHERE 1=2 matches no row, so only the column definitions are copied. SQL Server has no
        // CREATE TABLE AS SELECT and uses SELECT INTO instead.
        String sql = "CREATE TABLE " + tempTableName + " AS SELECT " + columns.toString() + " FROM " + jchemTableName + " WHERE 1=2";
        if(dbProps.dbmsType == DatabaseOptions.MSSQLSERVER) {
            sql = "SELECT " + columns.toString() + " INTO " + tempTableName + " FROM " + jchemTableName + " WHERE 1=2";
        }

        Statement stmt = conh.getConnection().createStatement();
        try {
            stmt.execute(sql);
            // The primary key allows each cd_id at most once in the side table.
            sql = "ALTER TABLE " + tempTableName + " ADD PRIMARY KEY (" + "cd_id" + ")";
            stmt.execute(sql);
        } finally {
            stmt.close();
        }

        // The properties are written only after the table and its key were created, so a failed
        // creation leaves none of them set.
        dbProps.setTableProperty(jchemTableName, PROP_PREREGEN_VERSION, new TableVersion(VersionInfo.getJChemTableVersion()).toString());
        dbProps.setTableProperty(jchemTableName, PROP_PREREGEN_STATUS, VALUE_STATUS_NOT_READY);

        // The hash is taken after the version and status are written; status is excluded, but
        // preregen.version is included, so changing it or any other non-excluded property makes
        // isValid false.
        Map<String, String> tableProperties = dbProps.getTableProperties(jchemTableName);
        dbProps.setTableProperty(jchemTableName, PROP_PREREGEN_VALIDITY, createHashFromTableProperties(tableProperties));
    }
    
    /**
     * Removes the temporary table and all related properties.
     * @throws SQLException 
     */
    public void removeTempTable(String jchemTableName) throws SQLException {
        checkDB();
        try{
            DBUtil.dropTable(conh.getConnection(), getTempTableName(jchemTableName));
        } finally {
            // In finally, the properties are deleted even when dropping the table throws.
            dbProps.deleteTableProperty(jchemTableName, PROP_PREREGEN_VALIDITY);            
            dbProps.deleteTableProperty(jchemTableName, PROP_PREREGEN_STATUS);            
            dbProps.deleteTableProperty(jchemTableName, PROP_PREREGEN_VERSION);            
        }
    }
    
    /**
     * Reads the column names from the metadata of a query that returns no rows; names are
     * lower-cased and cd_id is left out.
     */
    private List<String> getRegeneratedColumns(String tempTableName) throws SQLException {
        List<String> regenColumns = new ArrayList<String>();
        Statement stmt = conh.getConnection().createStatement();
        try{
            ResultSet rs = stmt.executeQuery("SELECT * FROM " + tempTableName + " WHERE 1=2");
            try {
                ResultSetMetaData rsmd = rs.getMetaData();
                for(int i = 1; i <= rsmd.getColumnCount(); i++) {
                    String columnName = rsmd.getColumnName(i).toLowerCase();
                    if(!columnName.equals("cd_id")) {
                        regenColumns.add(columnName);
                    } 
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        
        return regenColumns;
    }
    
    /**
     * Updates the specified table with regenerated data from the temporary table.
     * Call {@link #createTempTable(String, int)}
     * to create the temporary table.
     * @throws SQLException 
     */
    public void applyRegeneratedData(String jchemTableName) throws SQLException {
        checkDB();
        String tempTableName = getTempTableName(jchemTableName);
        List<String> regenColumns = getRegeneratedColumns(tempTableName);
        // A side table holding only cd_id has nothing to copy, so no statement runs.
        if(!regenColumns.isEmpty()) {
            StringBuffer sql = new StringBuffer();
            boolean first = true;
            // Each dialect joins the side table s to the table t on cd_id and updates only rows
            // with t.cd_pre_calculated=1. For MySQL with column cd_fp, this gives "UPDATE T AS
            // t,T_PR AS s SET t.cd_fp=s.cd_fp WHERE t.cd_id=s.cd_id AND t.cd_pre_calculated=1".
            if(dbProps.dbmsType == DatabaseOptions.MYSQL) {
                sql.append("UPDATE ").append(jchemTableName).append(" AS t,").append(tempTableName).append(" AS s SET ");
                for(String column : regenColumns) {
                    if(!first) sql.append(",");
                    else first = false;
                    sql.append("t.").append(column).append("=s.").append(column);
                }
                sql.append(" WHERE ").
                        append("t.").append("cd_id").append("=").append("s.").append("cd_id").
                        append(" AND t.").append("cd_pre_calculated").append("=1");
            } else if(dbProps.dbmsType == DatabaseOptions.ORACLE) {
                sql.append("MERGE INTO ").append(jchemTableName).append(" t USING ").append(tempTableName).append(" s").
                      append(" ON (s.").append("cd_id").append("=t.").append("cd_id").append(" AND t.").append("cd_pre_calculated").append("=1)").
                      append(" WHEN MATCHED THEN UPDATE SET ");
                for(String column : regenColumns) {
                    if(!first) sql.append(",");
                    else first = false;
                    sql.append("t.").append(column).append("=s.").append(column);
                }
            } else if(dbProps.dbmsType == DatabaseOptions.MSSQLSERVER) {
                sql.append("UPDATE t SET ");
                for(String column : regenColumns) {
                    if(!first) sql.append(",");
                    else first = false;
                    sql.append("t.").append(column).append("=s.").append(column);
                }
                sql.append(" FROM ").append(tempTableName).append(" s JOIN ").append(jchemTableName).append(" t ON t.").append("cd_id").append("=s.").append("cd_id").append(" AND t.").append("cd_pre_calculated").append("=1");
            } else if(dbProps.dbmsType == DatabaseOptions.POSTGRESQL) {
                sql.append("UPDATE ").append(jchemTableName).append(" AS t SET ");
                for(String column : regenColumns) {
                    if(!first) sql.append(",");
                    else first = false;
                    // PostgreSQL does not allow table-qualified target columns in SET, so only the
                    // source side carries the alias.
                    sql.append(column).append("=s.").append(column);
                }
                sql.append(" FROM ").append(tempTableName).append(" AS s WHERE ").
                        append("t.").append("cd_id").
                        append("=s.").append("cd_id").
                        append(" AND t.").append("cd_pre_calculated").append("=1");
            }
            
            // checkDB at the start restricts dbmsType to the four types handled above.
            Statement stmt = conh.getConnection().createStatement();
            try {
                stmt.executeUpdate(sql.toString());
            } finally {
                stmt.close();
            }
        }
    }
    
    /**
     * Returns the temporary table name for the specified JChem table.
     */
    public static String getTempTableName(String jchemTableName) {
        // For example, "structures" becomes "structures_PR".
        return jchemTableName + "_PR";
    }
    
    /**
     * @return <code>true</code> if the table properties still match the stored validity hash, 
     * <code>false</code> otherwise.
     */
    public boolean isValid(String jchemTableName) throws SQLException {
        // A null validity, as after removeTempTable or before createTempTable, makes the result
        // false.
        String validity = dbProps.getTableProperty(jchemTableName, PreRegeneration.PROP_PREREGEN_VALIDITY);
        Map<String,String> tableProperties = dbProps.getTableProperties(jchemTableName);
        return validity != null && validity.equals(createHashFromTableProperties(tableProperties));
    }
    
    /**
     * @return status of the pre-regeneration (0 = in progress, 1 = finished).
     */
    public String getStatus(String jchemTableName) throws SQLException {
        // Returns null when the property is absent.
        return dbProps.getTableProperty(jchemTableName, PreRegeneration.PROP_PREREGEN_STATUS);
    }
    
    /**
     * @return version of the pre-regeneration.
     */
    public String getVersion(String jchemTableName) throws SQLException {
        return dbProps.getTableProperty(jchemTableName, PreRegeneration.PROP_PREREGEN_VERSION);
    }
    
    /**
     * Returns the type of pre-regeneration based on the columns of the temporary table.
     * @return 0 if both "cd_" and other columns are present, 1 if only other columns,
     * 2 if only "cd_" columns, or -1 if the temporary table has no regenerated columns.
     */
    public int getPreRegenerationType(String jchemTableName) throws SQLException {
        // Classifies the side table's columns by the "cd_" prefix on their lower-cased names; for
        // example, ["cd_fp", "logp"] gives 0 and ["logp"] gives 1.
        checkDB();
        String tempTableName = getTempTableName(jchemTableName);
        List<String> regenColumns = getRegeneratedColumns(tempTableName);
        if(regenColumns.isEmpty()) {
            return -1;
        }
        
        boolean ctColumnFound = false, cdColumnFound = false;
        for(String column : regenColumns) {
            if(column.startsWith("cd_")) {
                cdColumnFound = true;
            } else {
                ctColumnFound = true;
            }
            // Stops scanning once both kinds have been seen, since the result can no longer
            // change.
            if(cdColumnFound && ctColumnFound) break;
        }

        if(ctColumnFound) {
            if(cdColumnFound) return 0;
            else return 1;
        } else if(cdColumnFound) {
            return 2;
        }

        return -1;
    }

    public DatabaseProperties getDbProperties() {
        return dbProps;
    }
    
    /**
     * @return <code>true</code> if the valid precalculated data exist:
     * the table properties are unchanged, 
     * the pre-regeneration finished,
     * the temporary table exists and
     * the pre-regeneration version is the same as current version.
     */
    public boolean preRegeneratedDataExist(String jchemTableName) throws SQLException {
        // The checks run in order: version present, hash valid, status "1", side table present,
        // version current. The first failure returns false, and all but the first print a reason
        // to standard output.
        String preRegenVersion = getVersion(jchemTableName);
        if(preRegenVersion == null) return false;
        
        if(!isValid(jchemTableName)) {
            System.out.println("Precalculated data are invalid: " + jchemTableName);
            return false;
        }
        
        String status = getStatus(jchemTableName);
        if(status == null || !status.equals(VALUE_STATUS_READY)) {
            System.out.println("Precalculation has not finished: " + jchemTableName);
            return false;
        }
        
        Statement stmt = conh.getConnection().createStatement();
        try {
            // A query that returns no rows serves as an existence probe, and any SQLException is
            // taken to mean the table is missing.
            stmt.execute("SELECT * FROM " + PreRegeneration.getTempTableName(jchemTableName) + " WHERE 1=2");
        } catch(SQLException e) {
            System.out.println("Temporary table of precalculated data does not exist: " + jchemTableName);
            return false;
        } finally {
            stmt.close();
        }
        
        // The stored version is compared as a string with the decimal form of the current table
        // version.
        if(!preRegenVersion.equals(Integer.toString(VersionInfo.getJChemTableVersion()))) {
            System.out.println("Precalculated data have been generated with another version of JChem: " + jchemTableName);
            return false;
        }
        
        return true;
    }

}
