/*
 * Builds the inputs that SqlModificationStatement needs from plain arguments: a DBMS code and
 * ConnectionHandler become SqlModificationDbParameters, a column list becomes
 * SqlModificationFields with fixed id, descriptor and date column names, and a StructureRecord
 * becomes SqlModificationValues. The insert and update factories combine the first two with the
 * table names, the unchanged-column list and the batch flag, and pass them straight to
 * SqlModificationStatement. Each adapter is an anonymous class that reads its captured arguments
 * on every call.
 */
package beldetia.jchem.base.storage.impl.sql;

import beldetia.jchem.base.persist.impl.sql.modification.SqlCollectionFieldType;
import beldetia.jchem.base.persist.impl.sql.modification.SqlModificationDbParameters;
import beldetia.jchem.base.persist.impl.sql.modification.SqlModificationFields;
import beldetia.jchem.base.persist.impl.sql.modification.SqlModificationStatement;
import beldetia.jchem.base.persist.impl.sql.modification.SqlModificationValues;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Class to create SqlModificationStatements.
 */
public abstract class SqlModificationCreator {
    /**
     * Adapts the given DBMS type and connection handler to SqlModificationDbParameters.
     */
    public static SqlModificationDbParameters getDbParameters(final int dbms, final ConnectionHandler ch) {
        // Each check compares the captured code with one DatabaseOptions constant; a DBMS matching
        // none of them makes all four false.
        return new SqlModificationDbParameters() {
            @Override
            public boolean isDbPostGreSQL() {
                return dbms == DatabaseOptions.POSTGRESQL;
            }

            @Override
            public boolean isDbOracle() {
                return dbms == DatabaseOptions.ORACLE;
            }

            @Override
            public boolean isDbMsSqlServer() {
                return dbms == DatabaseOptions.MSSQLSERVER;
            }

            @Override
            public boolean isDbAccess() {
                return dbms == DatabaseOptions.ACCESS;
            }

            @Override
            public String getTimestamp() {
                return DatabaseOptions.getTimestamp(dbms);
            }

            @Override
            public Connection getConnection() {
                // The connection is requested from the handler on every call, not fetched once
                // when the adapter is built.
                return ch.getConnection();
            }

            @Override
            public boolean isDbOracleCompatibilityMode() throws SQLException {
                // Oracle compatibility mode is reported off whatever the DBMS is.
                return false;
            }
        };
    }

    /**
     * The id, descriptor and date columns are fixed as CD_ID, MD_DATA and CD_TIMESTAMP,
     * upper-cased like the names SqlCollectionPhysicalConfiguration reports; the field list
     * returned is the same list object passed in.
     */
    private static SqlModificationFields getFields(final List<SqlCollectionFieldType> fieldList) {
        return new SqlModificationFields() {
            @Override
            public String getIdFieldName() {
                return "cd_id".toUpperCase();
            }

            @Override
            public String getDescriptorFieldName() {
                return "md_data".toUpperCase();
            }

            @Override
            public String getDateFieldName() {
                return "cd_timestamp".toUpperCase();
            }

            @Override
            public List<SqlCollectionFieldType> getFieldList() {
                return fieldList;
            }
        };
    }

    /**
     * Returns a statement for insert.
     */
    public static SqlModificationStatement getModificationStatementForInsert(
            ConnectionHandler ch, int dbms,
            String origTableName,
            String tempTableToWrite,
            List<SqlCollectionFieldType> collectionFieldList,
            List<String> unChangedColumnList,
            boolean batch) throws PersistenceException, SQLException {
        // New parameter and field adapters are built for each statement; the table names,
        // unChangedColumnList and batch flag pass through untouched.
        return SqlModificationStatement.getModificationStatementForInsert(
                getDbParameters(dbms, ch),
                getFields(collectionFieldList),
                origTableName,
                tempTableToWrite,
                unChangedColumnList,
                batch
        );
    }

    /**
     * Returns a statement for update.
     */
    public static SqlModificationStatement getModificationStatementForUpdate(
            ConnectionHandler ch, int dbms,
            String origTableName,
            String tempTableToWrite,
            List<SqlCollectionFieldType> collectionFieldList,
            List<String> unChangedColumnList,
            boolean batch) throws PersistenceException, SQLException {
        // Differs from the insert path only in the SqlModificationStatement factory it calls.
        return SqlModificationStatement.getModificationStatementForUpdate(
                getDbParameters(dbms, ch),
                getFields(collectionFieldList),
                origTableName,
                tempTableToWrite,
                unChangedColumnList,
                batch
        );
    }

    /**
     * Returned SqlModificationValues is an adapter for the given StructureRecord.
     */
    public static SqlModificationValues getModificationValues(final StructureRecord structureRecord) {
        // Every method forwards to the record at call time, so changes made to the record after
        // this call are still seen.
        return new SqlModificationValues() {
            @Override
            public boolean isUnchanged(String fieldName) {
                return structureRecord.isUnchanged(fieldName);
            }

            @Override
            public Object getValue(String fieldName) {
                return structureRecord.getValue(fieldName);
            }

            @Override
            public Object getType(String fieldName) {
                return structureRecord.getType(fieldName);
            }

            @Override
            public List<String> getRequiredFieldNameList() {
                return structureRecord.getRequiredFieldList();
            }
        };
    }
}
