/*
 * Base for indexing operations. executeSynch() opens a connection from the connection manager,
 * builds a session and metadata functions on it, runs the subclass's executePayLoad(), and
 * commits, rolling back if the payload or the commit throws. Subclasses reach that connection,
 * session and metadata through protected accessors, which are set before the payload runs; the
 * index descriptor is fetched lazily through the session and then cached. Helpers build the SQL
 * that reads the indexed structures, optionally joined to the index table for cd_id, and count its
 * rows on a separate short-lived connection. dispose(), getMemoryUsage() and
 * getIndexingCacheLoader() are defaults that do nothing.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.indexing.indexers.IndexingCacheLoader;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JcMetaDataFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.NoSuchJccIndexException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Resource;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractIndexing implements Resource, IndexOperation {
    private static final Logger logger = Logger.getLogger(AbstractIndexing.class.getName());

    private IndexingInfo ii;
    private JcMetaDataFunctions metaData;
    /**
     * Replaced on each executeSynch() call and returned to the manager when that call ends.
     */
    private ConnectionHandler ch;
    private DbSession dbSession;
    /**
     * Cached by the first getIndexDescriptor() call and reused by later calls, even across
     * executeSynch() runs.
     */
    private JccIndexDescriptor idxDesc;

    public AbstractIndexing(IndexingInfo ii) throws IOException {
        setIndexingInfo(ii);
    }

    public void dispose() throws Exception {
    }

    public Long getMemoryUsage() throws Exception {
        return null;
    }

    /**
     * Runs executePayLoad() on a fresh connection, committing on success and rolling back otherwise.
     */
    protected void executeSynch() throws Exception {
        // Stays false if the payload or the commit throws, which makes the finally roll back.
        boolean committed = false;
        setCh(JccConnectionManager.getInstance().getConnectionHandler(getIndexingInfo(), this.getClass().getSimpleName()));
        try {
            // The session and metadata exist before executePayLoad() runs, so the payload can use
            // them through the getters.
            setDbSession(new ClientSideSession(getCh().getConnection()));
            setMetaData(new JcMetaDataFunctions(getDbSession()));
            executePayLoad();
            getCh().getConnection().commit();
            committed = true;
        } finally {
            // The connection is closed in an inner finally, so it is released even when the
            // rollback itself fails.
            try {
                if (!committed) getCh().getConnection().rollback();
            } finally {
                JccConnectionManager.getInstance().close(getCh());
            }
        }
    }

    protected JccIndexDescriptor getIndexDescriptor() throws SQLException, NoSuchJccIndexException {
        // Reads through the session that executeSynch() sets, so the first call must come after
        // that session exists.
        if (idxDesc == null) {
            idxDesc = JccIndexDescriptor.get(getDbSession(), getIndexingInfo());
        }
        return idxDesc;
    }

    protected abstract void executePayLoad() throws Exception;

    public IndexingInfo getIndexingInfo() {
        return ii;
    }

    protected void setIndexingInfo(IndexingInfo ii) {
        this.ii = ii;
    }

    protected JcMetaDataFunctions getMetaData() {
        return metaData;
    }

    protected void setMetaData(JcMetaDataFunctions metaData) {
        this.metaData = metaData;
    }

    protected ConnectionHandler getCh() {
        return ch;
    }

    protected void setCh(ConnectionHandler ch) {
        this.ch = ch;
    }

    protected DbSession getDbSession() {
        return dbSession;
    }

    protected void setDbSession(DbSession dbSession) {
        this.dbSession = dbSession;
    }

    /**
     * Creates the SQL statement to get the structures.
     * @return the SQL statement to get the structures
     */
    protected String getSqlForStructures() {
        return getSqlForStructures(false);
    }

    /**
     * Creates the SQL statement to get the structures.
     * If the withCdId parameter is true, the cd_id column is also read.
     * 
     * @param withCdId If true, the SQL will select the cd_id column too.
     * @return the SQL statement to get the structures
     */
    protected String getSqlForStructures(boolean withCdId) {

        String sql;

        // Joined form: selects the index table's rid, the indexed column and cd_id, matching rows
        // where rid equals the base table's rowid; this gives the three-column shape that
        // IndexingWorker reads cd_id from. No PARTITION clause is added in this form.
        if (withCdId) {
            String baseTblQName = getIndexingInfo().getBaseSchemaName() + "." + getIndexingInfo().getBaseTableName();
            String idxColName = getIndexingInfo().getIndexedColumn();
            String idxTblQName = getIndexingInfo().getIndexTableQName();

            sql = "SELECT " + idxTblQName + "." + "rid" + ", " + baseTblQName + "." + idxColName + ", "
                + idxTblQName + "." + "cd_id" + " FROM " + baseTblQName + ", " + idxTblQName
                + " where " + idxTblQName + "." + "rid" + " = " + baseTblQName + "."
                + "rowid";

        } else {
            // Plain form: rowid and the indexed column from the base table, e.g. SELECT rowid, col
            // FROM s.t, with PARTITION (p) appended when a partition is set.
            sql = "SELECT " + "rowid, " + getIndexingInfo().getIndexedColumn() + " FROM " + getIndexingInfo().getBaseSchemaName() + "."
                + getIndexingInfo().getBaseTableName();
            String tablePartition = getIndexingInfo().getTablePartition();
            if (tablePartition != null) sql += (" PARTITION (" + tablePartition + ")");
        }

        return sql;
    }

    protected int getIndexSize() throws Exception {
        int totalwork = 0;
        // Counts the rows of the plain query by wrapping it as SELECT COUNT(*) FROM (...), on its
        // own connection, independent of executeSynch().
        ConnectionHandler ch = JccConnectionManager.getInstance()
            .getConnectionHandler(getIndexingInfo(), this.getClass().getSimpleName());
        try {
            String sql = "SELECT COUNT(*) FROM (" + getSqlForStructures() + ")";
            PreparedStatement psTotalwork = ch.getConnection().prepareStatement(sql);
            try {
                if (logger.isLoggable(Level.FINE)) logger.fine(sql);
                ResultSet rsTotalwork = psTotalwork.executeQuery();
                // The result set, statement and connection are closed in reverse order of opening,
                // each in its own finally.
                try {
                    // COUNT(*) returns exactly one row, so the result of next() is not checked.
                    rsTotalwork.next();
                    totalwork = rsTotalwork.getInt(1);
                    if (logger.isLoggable(Level.FINEST)) logger.finest("Totalwork result: " + totalwork);
                } finally {
                    rsTotalwork.close();
                }
            } finally {
                psTotalwork.close();
            }
        } finally {
            JccConnectionManager.getInstance().close(ch);
        }
        return totalwork;
    }

    protected IndexingCacheLoader getIndexingCacheLoader() throws Exception {
        return null;
    }
}
