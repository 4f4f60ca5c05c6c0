/*
 * Reads the physical layout of one SQL table through a JDBC connection: the type, size and
 * auto-increment flag of each column, the table name qualified with its schema, and the schema
 * name as PostgreSQL or DB2 reports it. The connection and table name are set once in the
 * constructor and shared by every method. Statements and result sets opened here are closed in
 * finally blocks, while the connection itself is left open. getNameWithSchema relies on
 * getPgSchemaName for PostgreSQL, and the overridden methods wrap SQLException in
 * PersistenceException.
 */
package beldetia.jchem.base.storage.impl.sql;

import beldetia.jchem.base.persist.impl.sql.modification.SqlCollectionFieldType;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.impl.CollectionFieldMetaData;
import beldetia.jchem.base.storage.impl.CollectionFieldMetaDataImpl;
import beldetia.jchem.base.storage.impl.CollectionPhysicalConfiguration;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.sql.TableUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class SqlCollectionPhysicalConfiguration implements CollectionPhysicalConfiguration {
    private Connection connection;
    private String tableName;

    public SqlCollectionPhysicalConfiguration(Connection connection, String tableName) {
        this.connection = connection;
        this.tableName = tableName;
    }

    @Override
    public CollectionFieldMetaData<SqlCollectionFieldType> getCollectionFieldMetaData() throws
            PersistenceException {
        CollectionFieldMetaData<SqlCollectionFieldType> cfmd = new CollectionFieldMetaDataImpl<SqlCollectionFieldType>();
        try {
            Statement stmt = connection.createStatement();
            try {
                // No row is read; only the metadata of this result is used to describe the
                // columns.
                ResultSet rs = stmt.executeQuery("SELECT * FROM " + tableName + " WHERE cd_id=0");
                try {
                    ResultSetMetaData rmd = rs.getMetaData();

                    int cols = rmd.getColumnCount();
                    // JDBC column indexes start at 1, hence i + 1 for the zero-based counter;
                    // names are stored upper-cased.
                    for (int i = 0; i < cols; i++) {
                        SqlCollectionFieldType cft = new SqlCollectionFieldType();
                        cft.setName(rmd.getColumnName(i + 1).toUpperCase());
                        cft.setStoreType(rmd.getColumnType(i + 1));

                        // BLOB and CLOB columns get no maximum size; every other type takes the
                        // driver's display size.
                        if (rmd.getColumnType(i + 1) != Types.BLOB && rmd.getColumnType(i + 1) != Types.CLOB) {
                            cft.setMaxSize(rmd.getColumnDisplaySize(i + 1));
                        }

                        cft.setAutoIncrement(rmd.isAutoIncrement(i + 1));

                        cfmd.addField(cft);
                    }
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }

        } catch (SQLException e) {
            throw new PersistenceException(e);
        }

        return cfmd;
    }

    @Override
    public String getNameWithSchema() throws PersistenceException {
        // Always checks that the qualified table exists, and wraps the SQLException raised when no
        // PostgreSQL schema is found.
        try {
            return getNameWithSchema(true);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Returns table name preceded by schema name.
     * @param testIfExists if table does not exists or it cannot be sure about
     * this then tableName is returned
     */
    public String getNameWithSchema(boolean testIfExists)
            throws SQLException, PersistenceException {
        // Example: tableName " compounds " with catalog JC, where JC.compounds exists and the
        // database stores upper-case identifiers, becomes "JC.COMPOUNDS". A name that already
        // contains a dot gets no prefix and only has its case adjusted.
        String tName = tableName.trim();

        DatabaseMetaData dbmd = connection.getMetaData();

        if (tName.indexOf('.') == -1 &&
            dbmd.supportsSchemasInDataManipulation()) {

            String schemaPrefix = null;

            // PostgreSQL must resolve a schema or the method fails; DB2 and SQL Server get no
            // prefix; any other database uses the connection's catalog, else the trimmed user
            // name.
            if (DatabaseOptions.getDBMSType(dbmd) == DatabaseOptions.POSTGRESQL) {
                schemaPrefix = getPgSchemaName();
                if (schemaPrefix == null) {
                    throw new SQLException("No schema name found. Please, contact support@beldetia.com");
                }
            } else if (DatabaseOptions.getDBMSType(dbmd) == DatabaseOptions.DB2) {
                schemaPrefix = null;
            } else if (DatabaseOptions.getDBMSType(dbmd) == DatabaseOptions.MSSQLSERVER) {
                schemaPrefix = null;
            } else {
                // Any exception here, including trim on a null user name, leaves schemaPrefix
                // null, so the name stays unqualified.
                try {
                    schemaPrefix = connection.getCatalog();
                    if (schemaPrefix == null) {
                        schemaPrefix = dbmd.getUserName().trim();
                    }
                } catch (Exception e) {
                }
            }

            String fullName = tName;

            if (schemaPrefix != null) {
                fullName = schemaPrefix + "." + fullName;
            }

            // With testIfExists false the prefixed name is used unconditionally; otherwise it is
            // kept only when that table is found.
            if (!testIfExists || TableUtil.isTableExists(connection, fullName)) {
                //otherwise it could be some kind of alias in JChem
                tName = fullName;
            }
        }

        // The case rule applies to the schema prefix too; a database that stores mixed case leaves
        // the name unchanged.
        if (dbmd.storesUpperCaseIdentifiers()) {
            tName = tName.toUpperCase();
        } else if (dbmd.storesLowerCaseIdentifiers()) {
            tName = tName.toLowerCase();
        }

        return tName;
    }

    @Override
    public String getPgSchemaName() throws PersistenceException {
        try {
            // the table name is embedded in a string literal, so single quotes are doubled
            String sql = "SELECT nspname FROM pg_class c, pg_namespace n WHERE relnamespace = n.oid AND c.oid = " +
                    "(select '" + tableName.replace("'", "''") + "'::regclass::oid)";

            Statement stmt = connection.createStatement();
            try {
                ResultSet rs = null;

                try {
                    rs = stmt.executeQuery(sql);
                } catch (SQLException e) {
                    // In PostgreSQL a failed statement aborts the open transaction, so it is
                    // rolled back before the fallback query when autocommit is off.
                    if (!connection.getAutoCommit()) {
                        connection.rollback();
                    }

                    sql = "select current_schema()";
                    rs = stmt.executeQuery(sql);
                }

                try {
                    if (rs.next()) {
                        String schemaPrefix = rs.getString(1).trim();
                        // A second row raises an error; no row at all returns null, which
                        // getNameWithSchema treats as a failure.
                        if (rs.next()) {
                            throw new SQLException(
                                    "Too many schema names returned. Please, contact support@beldetia.com");
                        }
                        return schemaPrefix;
                    }
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }

        return null;
    }

    /**
     * Reads the current DB2 schema from the one-row system dummy table and returns it trimmed.
     */
    public String getDb2SchemaName() throws PersistenceException {
        try {
            String sql = "SELECT current_schema FROM sysibm.sysdummy1";

            Statement stmt = connection.createStatement();
            try {
                ResultSet rs = stmt.executeQuery(sql);
                try {
                    rs.next();
                    return rs.getString(1).trim();
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }
}
