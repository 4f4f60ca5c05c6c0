package beldetia.jchem.db;

import beldetia.formats.MolFormatException;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.util.ConnectionHandler;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * General database utility functions.
 */
public class DBUtil {
    /** Prefix added to indices created via addIndex() */
    public static final String INDEX_PREFIX = "idx_";
    /** Prefix added to MS SQL "default null" constraints created via addColumn() */
    public static final String MSSQL_NULL_CONSTRAINT_PREFIX = "null_";

    /**
     * Executes the count(*) query on the given table.
     * @param con Opened connection to the database.
     * @param tableName The name of the table to query the row count from.
     * @return The calculated number of rows in the table.
     * @throws SQLException
     */
    public static int getRowCount(Connection con, String tableName) throws SQLException {
        Statement stmt = con.createStatement();
        try {
            String s =  "SELECT COUNT(*) FROM "+tableName;
            ResultSet rs = stmt.executeQuery(s);
            try {
                // COUNT(*) always returns exactly one row, so next() is not checked.
                rs.next();
                return rs.getInt(1);
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Executes the count(*) query on the given table.
     * @param ch Handler to the opened connection to the database.
     * @param tableName The name of the table to query the row count from.
     * @return The calculated number of rows in the table.
     * @throws Exception
     */
    public static int getRowCount(ConnectionHandler ch, String tableName) throws Exception {
        return getRowCount(ch.getConnection(), tableName);
    }

    /**
     * Drops the given table.
     * @param con Opened connection to the database.
     * @param tableName The name of the table to be dropped.
     * @throws SQLException
     */
    public static void dropTable(Connection con, String tableName) throws SQLException {
        // DBMS type 10 rejects all schema changes in this class with IllegalArgumentException,
        // before any SQL runs.
        if( DatabaseOptions.getDBMSType(con) == DatabaseOptions.COMPOSITE ) {
            throw new IllegalArgumentException("JChem does not support table dropping for Composite Databases.");
        }

        String sql = "DROP TABLE " + tableName;
        // some dbms-s require additional qualifiers for DROP TABLE
        int dbms = DatabaseOptions.getDBMSType(con);
        // Type 1 needs CASCADE CONSTRAINTS and type 7 needs CASCADE so that dependent constraints
        // do not block the drop.
        if (dbms == DatabaseOptions.ORACLE) {
            sql += " CASCADE CONSTRAINTS";
        } else if (dbms == DatabaseOptions.POSTGRESQL) {
            sql += " CASCADE";
        }

        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }

    /**
     * Adds a new nullable column to the given table.
     *
     * For MS SQL a named DEFAULT NULL constraint is created.
     * The name of the constraint will be {@link #MSSQL_NULL_CONSTRAINT_PREFIX}{table name}_{column name}.
     * @param con
     * @param tableName
     * @param columnName
     * @param columnType
     * @throws SQLException If the given table already has a column with this name
     */
    public static void addColumn(Connection con, String tableName, String columnName, String columnType) throws SQLException {
        int dbms = DatabaseOptions.getDBMSType(con);
        if(dbms == DatabaseOptions.COMPOSITE){
            throw new IllegalArgumentException("JChem does not support altering table for Composite Databases.");
        }

        String sql = "ALTER TABLE " + tableName + " ADD " + columnName + " " + columnType + " DEFAULT NULL";
        if (dbms == DatabaseOptions.ACCESS) {
            // Type 4 needs the COLUMN keyword and gets no DEFAULT NULL clause.
            sql = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType;
        } else if (dbms == DatabaseOptions.MSSQLSERVER) {
            // Type 2 uses a named default constraint so that dropColumn can drop it by name before
            // removing the column.
            sql = "ALTER TABLE " + tableName + " ADD " + columnName + " " + columnType + ", CONSTRAINT ["
                    + getDefaultMssqlNullConstraintName(tableName, columnName) + "] DEFAULT NULL FOR [" + columnName + "]";
        }

        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }

    /**
     * Drops the given column from the given table.
     * Removes the default constraint and index bound to this column on certain DBMS types.
     * @param con
     * @param tableName
     * @param columnName
     * @throws SQLException
     */
    public static void dropColumn(Connection con, String tableName, String columnName) throws SQLException {
        int dbms = DatabaseOptions.getDBMSType(con);
        if(dbms == DatabaseOptions.COMPOSITE){
            throw new IllegalArgumentException("JChem does not support altering table for Composite Databases.");
        }

        // The column cannot be dropped while its default constraint exists; a failure here is
        // ignored because the constraint may never have been created.
        if (dbms == DatabaseOptions.MSSQLSERVER) {
            Statement stmt = con.createStatement();
            try {
                String sql = "ALTER TABLE " + tableName + " DROP CONSTRAINT " + getDefaultMssqlNullConstraintName(tableName, columnName);
                stmt.executeUpdate(sql);
            } catch (SQLException e) {
                // might not be created
            } finally {
                stmt.close();
            }
        }
        // Indexes with the default name are dropped first on types 2 and 4; failure is ignored for
        // the same reason.
        if (dbms == DatabaseOptions.MSSQLSERVER || dbms == DatabaseOptions.ACCESS ) {
            Statement stmt = con.createStatement();
            try {
                String sql = "DROP INDEX " + getDefaultIndexName(columnName) + " ON " + tableName;
                stmt.executeUpdate(sql);
            } catch (SQLException e) {
                // might not be created
            } finally {
                stmt.close();
            }
        }

        Statement stmt = con.createStatement();
        try {
            String sql = "ALTER TABLE " + tableName + " DROP COLUMN " + columnName;
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }

    /**
     * Adds index with the given name to table.column.
     * @param con
     * @param tableName
     * @param columnName
     * @param indexName
     */
    public static void addIndex(Connection con, String tableName, String columnName, String indexName) throws SQLException {
        int dbms = DatabaseOptions.getDBMSType(con);
        if(dbms == DatabaseOptions.COMPOSITE){
            throw new IllegalArgumentException("JChem does not support creating index for Composite Databases.");
        }

        Statement stmt = con.createStatement();
        try {
            String sql = "CREATE INDEX " + indexName + " ON " + tableName + "(" + columnName + ")";
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }

    /**
     * Adds index to table.column. Index name based on {@link #getDefaultIndexName(String)}.
     * @param con
     * @param tableName
     * @param columnName
     */
    public static void addIndex(Connection con, String tableName, String columnName) throws SQLException {
        addIndex(con, tableName, columnName, getDefaultIndexName(columnName));
    }

    public static String getDefaultMssqlNullConstraintName(String tableName, String columnName) {
        // Dots in a schema-qualified table name become underscores; example: table s.t with column
        // C gives "null_s_t_c".
        return (MSSQL_NULL_CONSTRAINT_PREFIX + ((tableName.replace(".", "_") + "_" + columnName)).toLowerCase());
    }

    public static String getDefaultIndexName(String columnName) {
        // Example: column Cd_Hash gives "idx_cd_hash".
        return (INDEX_PREFIX + columnName.toLowerCase());
    }

    public static boolean isSqlContainsOrderBy(String sql){
    	// Requires whitespace on both sides, so ORDER BY at the very end of the string, or right
    	// after a bracket, does not match; a null sql gives false.
    	String sqlOrderByRegex = "(?s).*\\sORDER\\s+BY\\s.*";
    	return sql == null ? false : sql.toUpperCase().matches(sqlOrderByRegex);
    }

    /**
     * Propagates the non-wrapped Exceptions declared to be thrown by JChem methods.
     * @param e
     * @throws MolFormatException
     * @throws DatabaseSearchException
     * @throws PersistenceException
     * @throws IOException
     */
    public static void propagateNonWrappedExceptions(Throwable e) throws MolFormatException, DatabaseSearchException, PersistenceException, IOException {
        // Throws e only when it is unchecked or one of the listed types; otherwise it returns, and
        // the caller must handle e.
        Throwables.propagateIfPossible(e, MolFormatException.class);
        Throwables.propagateIfPossible(e, DatabaseSearchException.class);
        Throwables.propagateIfPossible(e, PersistenceException.class);
        Throwables.propagateIfPossible(e, IOException.class);
    }
}
