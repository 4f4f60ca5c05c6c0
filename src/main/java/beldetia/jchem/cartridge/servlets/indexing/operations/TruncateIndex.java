/*
 * Empties every storage table of one index. truncateAll works on a single connection: it unloads
 * the cache, truncates each MD table, truncates the index table with the foreign keys that
 * reference it disabled for the duration, truncates the update log and optionally the error table,
 * resets the validity timestamp and commits. The static helpers take a DbSession so other callers
 * can reuse them. A missing update log or error table is ignored instead of failing the run.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.rmi.impl.AdminImpl;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.MdMetaData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Removes everything from the index by truncate
 */

public class TruncateIndex {
    private static final Logger logger = Logger.getLogger(TruncateIndex.class.getName());
    /**
     * Identifies the index; it is used both to obtain connections and to look up the index
     * descriptor.
     */
    private IndexingInfo ii;

    public TruncateIndex(IndexingInfo ii) {
        this.ii = ii;
    }

    public void all(boolean includeErrorTable) throws Exception {
        truncateAll(includeErrorTable);
    }

    /**
     * Truncates only the update log on its own connection and closes that connection afterwards;
     * no explicit commit is issued.
     */
    public void updateLogTable() throws Exception {
        ConnectionHandler ch = JccConnectionManager.getInstance().getConnectionHandler(ii, getClass().getSimpleName());
        try {
            truncateUpdateLogTable(ch);
        }
        finally {
            JccConnectionManager.getInstance().close(ch);
        }
    }

    public void truncateAll(boolean includeErrorTable) throws Exception {
        ConnectionHandler ch = JccConnectionManager.getInstance().getConnectionHandler(ii, getClass().getSimpleName());
        try {
            // The cache is unloaded before any table is emptied. After that, the MD tables go
            // first, then the index table, then the logs.
            AdminImpl.unLoadCache(ch, ii);

            JccIndexDescriptor idxDesc = JccIndexDescriptor.get(new ClientSideSession(ch.getConnection()), ii);
            truncateMdTables(idxDesc.getDbSession(), idxDesc);
            truncateIdxTable(idxDesc.getDbSession(), idxDesc.getIndexSchemaName(), idxDesc.getIdxTableName());
            truncateUpdateLogTable(ch);
            // The error table is kept unless the caller asks for it to be included.
            if (includeErrorTable)
                truncateErrorTable(ch);

            DatabaseProperties dbProp = new DatabaseProperties(ch, true);
            if (logger.isLoggable(Level.FINER)) logger.finer("Setting table validity timestamp");
            // The timestamp is reset only after every truncate has succeeded, because any
            // exception skips this step and the commit.
            TableInfo.resetTableValidityTimestamp(dbProp, idxDesc.getIdxTableQName());

            ch.getConnection().commit();
        } finally {
            JccConnectionManager.getInstance().close(ch);
        }
    }

    /**
     * Issues one TRUNCATE per MD table listed in the index metadata. Each statement is closed even
     * on failure, and the first failure stops the remaining tables.
     */
    public static void truncateMdTables(DbSession dbSession, JccIndexDescriptor idxDesc) throws Exception {
        MdMetaData[] mdata = idxDesc.getAllMdMetaData();
        for (int i = 0; i < mdata.length; i++) {
            MdMetaData mdMetaData = mdata[i];
            PreparedStatement pstmt = dbSession.prepareStatement("TRUNCATE TABLE " + mdMetaData.tableName);
            try {
                pstmt.execute();
            } finally {
                pstmt.close();
            }
        }
    }

    public static void truncateIdxTable(final DbSession session, String owner, String tableName) throws SQLException {
        List<String[]> fkConstraints = getFkConstraints(session, owner, tableName);
        // Oracle does not truncate a table that enabled foreign keys reference, so those
        // constraints are disabled first.
        enDisableFkConstraints(session, fkConstraints, false);
        try {
            PreparedStatement pstmt = session.prepareStatement("TRUNCATE TABLE " + owner + "." + tableName);
            try {
                pstmt.execute();
            } finally {
                pstmt.close();
            }
        } finally {
            // Re-enabling runs even when the truncate fails, so the referencing tables get their
            // constraints back.
            enDisableFkConstraints(session, fkConstraints, true);
        }

    }

    private static void enDisableFkConstraints(DbSession dbSession, List<String[]> fkConstraints, boolean enable) throws SQLException {
        for (String[] constraint : fkConstraints) {
            // For owner S, table CHILD and constraint FK1 this builds "alter table S.CHILD disable
            // constraint FK1" (or "enable" when re-enabling). A failure is logged and rethrown,
            // which stops the remaining constraints.
            String sql = "alter table " + constraint[0] + "." + constraint[1] + " " + (enable ? "enable" : "disable") + " constraint " + constraint[2];
            PreparedStatement pstmt = dbSession.prepareStatement(sql);
            try {
                pstmt.execute();
                if (logger.isLoggable(Level.INFO)) logger.info(sql + " executed.");
            }
            catch(SQLException sqlException) {
                if (logger.isLoggable(Level.SEVERE)) logger.severe("The following statement failed: " + sql);
                throw sqlException;
            }
            finally {
                pstmt.close();
            }
        }
    }

    private static List<String[]> getFkConstraints(DbSession dbSession, String owner, String idxTableName) throws SQLException {
        // Selects foreign keys (type R) whose referenced constraint is a primary key (P) or unique
        // key (U) on the given owner and table. Each row becomes an array of owner, table and
        // constraint name.
        final String sql = "select owner, table_name, constraint_name from all_constraints where r_constraint_name in (select constraint_name from all_constraints" +
                " where owner = ? and table_name = ? and (constraint_type = 'P' or constraint_type = 'U')) and constraint_type = 'R'";
        PreparedStatement pstmt = dbSession.prepareStatement(sql);
        try {
            pstmt.setString(1, owner);
            pstmt.setString(2, idxTableName);
            if (logger.isLoggable(Level.FINER)) logger.finer("About to execute " + sql + " [idxTableName=" + idxTableName +"]...");
            ResultSet rs = pstmt.executeQuery();
            try {
                List<String[]> constraints = new ArrayList<String[]>();
                while (rs.next()) {
                    constraints.add(new String[]{
                            rs.getString("owner"), rs.getString("table_name"), rs.getString("constraint_name")});
                }
                return constraints;
            } finally  {
                rs.close();
            }
        } finally {
            pstmt.close();
        }
    }

    public void truncateUpdateLogTable(ConnectionHandler ch) throws Exception {
        JccIndexDescriptor idxDesc = JccIndexDescriptor.get(new ClientSideSession(ch.getConnection()), ii);
        String sql = "TRUNCATE TABLE " + idxDesc.getUpdateLogTableName();
        try {
            // The truncate runs through the descriptor's DDL helper instead of a prepared
            // statement.
            idxDesc.getMetaDataFunctions().execDDLStatement(sql);
        }
        catch(SQLException sqle) {
            // A missing update log table counts as already empty; any other SQL error propagates.
            if (sqle.getErrorCode() == 942) {  // ORA-00942: table or view does not exist
                // do nothing
            }
            else
                throw sqle;
        }
    }

    public void truncateErrorTable(ConnectionHandler ch) throws Exception {
        DbSession dbSession = new ClientSideSession(ch.getConnection());
        JccIndexDescriptor idxDesc = JccIndexDescriptor.get(dbSession, ii);
        String errorTableName = idxDesc.getErrorTableName();
        // A null name means the index has no error table, so nothing is truncated.
        if (errorTableName == null) return;
        String sql = "TRUNCATE TABLE " + errorTableName;
        try {
            idxDesc.getMetaDataFunctions().execDDLStatement(sql);
        }
        catch(SQLException sqle) {
            // Same rule as for the update log: error 942 is ignored and other errors are rethrown.
            if (sqle.getErrorCode() == 942) {  // ORA-00942: table or view does not exist
                // do nothing
            }
            else
                throw sqle;
        }
    }
}
