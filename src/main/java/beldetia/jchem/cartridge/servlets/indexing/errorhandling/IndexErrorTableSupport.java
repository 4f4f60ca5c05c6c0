/*
 * Creates, names and fills the per-index error table used when indexing errors are recorded in the
 * database rather than stopping the indexing. createIndexErrorTableMaybe decides with
 * indexingErrorsToBeLoggedInTable whether a table is needed, picks the given or default name, and
 * uses tableExists and createIndexErrorTable to prepare it. addError is the per-error entry point:
 * it always writes to the logger, then inserts a row through a connection from
 * JccConnectionManager when table logging applies. getErrorTableName asks the database package
 * function for the name of an index's error table.
 */
package beldetia.jchem.cartridge.servlets.indexing.errorhandling;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.sharedorajcsrv.errorhandling.ErrorTableSupport;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JcMetaDataFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.NoSuchJccIndexException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IndexErrorTableSupport {


    /**
     * Selecting from dual yields exactly one row, so getErrorTableName reads the function's result
     * from the first column.
     */
    public static final String ERRORTABLE_NAME_QUERY = "select jchem_core_pkg.get_error_table_name(?, ?, ?) errtabname " + "from dual";

    public IndexErrorTableSupport() {}

    /**
     * This method creates the error table for an index, if needed, and marks the index object with the error table name
     * if it is not specified there.
     * 
     * @param connection
     * @param indexingInfo
     * @param registerTableInMetaData if TRUE, the error table name will be stored as the "errorTableName" JChem property
     *            of the index in metadata
     * @return error table name if needed and applicable, null otherwise
     * @throws SQLException
     * @throws NoSuchJccIndexException
     */
    public static String createIndexErrorTableMaybe(Connection connection, IndexingInfo indexingInfo, boolean registerTableInMetaData) throws SQLException,
            NoSuchJccIndexException {
        ClientSideSession dbSession = new ClientSideSession(connection);
        // Table logging is needed when the error handling mode is "nf" or "nfp", or when an error
        // table name is already set; otherwise no table is created and null is returned.
        boolean parameterLoggingNeed = indexingErrorsToBeLoggedInTable(indexingInfo);

        if (!parameterLoggingNeed) {
            return null;
        }

        String defaultErrorTableName = IndexingInfo.getDefaultIdxErrorTableName(dbSession, indexingInfo.getIndexSchemaName(), indexingInfo.getIndexName(),
                indexingInfo.getIndexPartition());

        String errorTableName;
        // A missing name is filled in with the default and written back into indexingInfo, so
        // later calls such as addError see the same table.
        if (indexingInfo.getErrorTableName() == null) {
            errorTableName = defaultErrorTableName;
            indexingInfo.setErrorTableName(errorTableName);
        } else {
            errorTableName = indexingInfo.getErrorTableName();
        }

        if (IndexErrorTableSupport.tableExists(connection, errorTableName)) {

            // Only a table with the default name is dropped and recreated, which empties it for
            // this run; an existing table with any other, caller-chosen name is kept with its
            // rows.
            if (errorTableName.equals(defaultErrorTableName)) {
                new JcMetaDataFunctions(dbSession).execDDLStatement("drop table " + errorTableName);
                IndexErrorTableSupport.createIndexErrorTable(connection, errorTableName);
            }
        } else {
            IndexErrorTableSupport.createIndexErrorTable(connection, errorTableName);
        }

        // Registration stores the name under the "errorTableName" JChem property of the index,
        // keyed by the jcprop table and the qualified index table name.
        if (errorTableName != null && registerTableInMetaData) {
            new JcMetaDataFunctions(dbSession).setJChemPropertyForIndex(indexingInfo.getJcpropTableName(), indexingInfo.getIndexTableQName(), false, "errorTableName",
                    errorTableName);
        }

        return errorTableName;
    }

    /**
     * Returns true if the indexing errors are to be logged in the index error table_ for the given indexing. Otherwise,
     * it returns false
     * 
     * @param indexingInfo
     * @return
     */
    public static boolean indexingErrorsToBeLoggedInTable(IndexingInfo indexingInfo) {
        return indexingErrorsToBeLoggedInTable(indexingInfo.getErrorHandlingMode(), indexingInfo.getErrorTableName());
    }

    /**
     * Returns true if the indexing errors are to be logged in the index error table_ for the given indexing. Otherwise,
     * it returns false
     * 
     * @param errorHandlingMode
     * @param errorTablename
     * @return
     */
    public static boolean indexingErrorsToBeLoggedInTable(String errorHandlingMode, String errorTablename) {
        // Mode must be non-null, since equals is called on it. Example: mode "y" with a null table
        // name gives false; mode "y" with table "ERR1" gives true.
        return errorHandlingMode.equals("nf") || (errorHandlingMode.equals("nfp")) || errorTablename != null;
    }

    public static boolean tableExists(Connection connection, String tableName) throws SQLException {
        // The condition 1 = 2 matches no rows, so the query only checks that the name resolves to
        // a readable table or view without scanning data.
        String sql = "select count(*) cnt from " + tableName + " where 1 = 2";
        PreparedStatement pstmt = connection.prepareStatement(sql);
        try {
            ResultSet rs = pstmt.executeQuery();
            rs.close();
            return true;
        } catch (SQLException sqlException) {
            if (sqlException.getErrorCode() == 942) {
                return false; // ORA-00942: Table or View does not exist
            } else {
                // Any other database error is passed on rather than read as a missing table.
                throw sqlException;
            }
        } finally {
            pstmt.close();
        }

    }

    public static void createIndexErrorTable(Connection connection, String errorTableName) throws SQLException {
        // Each error row holds the insert date, the index name, the failing row's ROWID and a
        // message of up to 4000 characters.
        String sqlCreate = "CREATE TABLE " + errorTableName + " " + "(INSERT_DATE DATE NOT NULL, " + "INDEX_NAME VARCHAR2(70) NOT NULL," + "RID ROWID" + ", MESSAGE VARCHAR2(4000)" + ")";

        PreparedStatement psCreate = connection.prepareStatement(sqlCreate);
        try {
            psCreate.execute();
        } finally {
            psCreate.close();
        }
    }

    public static void addError(IndexingInfo ii, String rowid, String errorMessage, Logger logger) {
        // The message goes to the logger in every case, even when no table row is written.
        if (logger.isLoggable(Level.SEVERE)) {
            logger.severe(errorMessage);
        }
        String errorTableName = ii.getErrorTableName();
        if (indexingErrorsToBeLoggedInTable(ii)) {
            ConnectionHandler ch;
            try {
                // If no connection handler can be obtained, the failure is logged and the method
                // returns, so the error is recorded only in the log.
                ch = JccConnectionManager.getInstance().getConnectionHandler(ii, IndexErrorTableSupport.class.getSimpleName());
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not create connection handler", e);
                }
                return;
            }
            try {
                Connection connection = ch.getConnection();
                String indexQName = ii.getIndexSchemaName() + "." + ii.getIndexName();
                ErrorTableSupport.insertErrorLog(connection, indexQName, rowid, errorMessage, errorTableName);
                // The insert is committed here so the error row is kept independently of how the
                // indexing work itself ends.
                connection.commit();

            } catch (Exception e) {
                try {
                    // On any failure during insert or commit, the handler's connection is rolled
                    // back so no partial error row remains.
                    ch.getConnection().rollback();
                } catch (SQLException sqlE) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "error on connection rollback", sqlE);
                    }
                }
            } finally {

                try {
                    // The handler is closed through the manager in every path once it was
                    // obtained.
                    JccConnectionManager.getInstance().close(ch);
                } catch (SQLException sqlE) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "error closing connection handler", sqlE);
                    }
                }
            }
        }

    }

    public static String getErrorTableName(Connection connection, String indexSchema, String indexName, String partition) throws SQLException {
        PreparedStatement pstmt = connection.prepareStatement(ERRORTABLE_NAME_QUERY);
        try {
            pstmt.setString(1, indexSchema);
            pstmt.setString(2, indexName);
            pstmt.setString(3, partition);
            ResultSet rs = pstmt.executeQuery();
            try {
                // Returns null when the query gives no row; otherwise the name the database
                // function computes for the schema, index and partition.
                if (!rs.next()) {
                    return null;
                }
                return rs.getString(1);
            } finally {
                rs.close();
            }
        } finally {
            pstmt.close();
        }

    }
}
