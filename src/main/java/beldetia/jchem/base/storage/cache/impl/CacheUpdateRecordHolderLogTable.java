/*
 * Records cache modifications as rows of a log table whose name is derived from the indexed table
 * name. Update calls, and insert calls outside ORACLE, only count consecutive modifications of one
 * kind and remember the last id. flush, which also runs whenever the kind switches, condenses them
 * into one log entry. On ORACLE connections, insert ids are instead gathered into strings of up to
 * ten ids. Each entry is written once per registered cache through one batched prepared statement,
 * and is also handed to an UpdateLogCache.
 */
package beldetia.jchem.base.storage.cache.impl;

import beldetia.jchem.base.persist.cache.impl.UpdateLogCache;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.cache.CacheUpdateRecordHolder;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Handles cache updates by booking them to the update table.
 *
 */
public class CacheUpdateRecordHolderLogTable implements CacheUpdateRecordHolder {

    /**
     * Prepared on the first write and reused by later writes and by logsForNewCaches; close
     * releases it, and the next write prepares it again.
     */
    private PreparedStatement storeUpdateLogPrepStmt;
    
    //For bulk storage.
    private int bufferedIdsNo;
    /**
     * With singleInsertLog, insert ids collect here as "Insert:id;id;..." while bufferedIdsNo
     * counts them, up to ten.
     */
    private StringBuffer bufferedLogString = new StringBuffer("");
    //End bulk storage.

    private final UpdateLogCache updateLogCache = new UpdateLogCache();

    /**
     * True only for ORACLE connections; then each insert id is logged through the buffer instead
     * of being condensed by flush.
     */
    private final boolean singleInsertLog;
    private ConnectionHandler ch;
    private final String logTableName;
    private final String seqName;
    /**
     * Kind of the modifications counted by counter; it starts false, so a first update triggers no
     * flush.
     */
    private boolean lastModificationIsInsert;
    private int counter = 0; // how many times the methods below have been called since last flush()
    /**
     * Id of the latest insert or update, or 0 when that record had no id.
     */
    private long lastId;

    /**
     * Any SQLException raised while reading the DBMS type is wrapped in a PersistenceException.
     */
    public CacheUpdateRecordHolderLogTable(ConnectionHandler ch, String tableName)
            throws PersistenceException {
        try {
            this.ch = ch;
            seqName = CacheUpdaterLogTable.getHelperSeqName(tableName);
            logTableName = CacheUpdaterLogTable.getHelperTableName(tableName);
            // DBMS type 1 uses sequences for the log ids
            singleInsertLog = (DatabaseOptions.getDBMSType(ch.getConnection()) == DatabaseOptions.ORACLE);
        } catch (SQLException ex) {
            throw new PersistenceException(ex);
        }
    }

    @Override
    public synchronized void close() throws PersistenceException {
        if (storeUpdateLogPrepStmt != null) {
            try {
                storeUpdateLogPrepStmt.close();
                storeUpdateLogPrepStmt = null;
            } catch (SQLException ex) {
                throw new PersistenceException(ex);
            }
        }
    }

    /**
     * Writes one row per cache id, all with the same update text, in a single batch. Auto-commit
     * is switched off for the batch and restored only if it was on, so a transaction the caller
     * already opened is left for the caller to commit. A null or empty cache list writes nothing
     * but still prepares and keeps the statement.
     */
    private synchronized  void storeUpdate(String update, List<String> caches) throws PersistenceException {
        Connection con = null;
        boolean autoCommit = false;
        try {
            PreparedStatement pstmt = storeUpdateLogPrepStmt;
            con = ch.getConnection();
            autoCommit = con.getAutoCommit();
            if (autoCommit) {
                con.setAutoCommit(false);
            }
            if (pstmt == null) {
                String sql = null;
                int dbms = DatabaseOptions.getDBMSType(con);
                if (dbms == DatabaseOptions.ORACLE) {
                    // id taken from a sequence
                    sql = "INSERT INTO "
                            + logTableName
                            + " VALUES "
                            + "("
                            + seqName + ".NEXTVAL , ?, ?)";
                } else if (dbms == DatabaseOptions.INTERBASE) {
                    // id taken from a generator
                    sql = "INSERT INTO "
                            + logTableName
                            + " VALUES "
                            + "("
                            + "gen_id(GEN_" + logTableName + "_UPDATE_ID, 1), ?, ?)";
                } else {
                    sql = "INSERT INTO "
                            + logTableName
                            + " (update_info, cache_id) VALUES (?, ?)";
                }
                pstmt = con.prepareStatement(sql);
            }
            pstmt.setString(1, update);
            if (caches != null && caches.size() > 0) {
                for (int i = 0; i < caches.size(); ++i) {
                    pstmt.setString(2, caches.get(i));
                    pstmt.addBatch();
                }
                pstmt.executeBatch();
                if (autoCommit) {
                    con.commit();
                }
                pstmt.clearBatch();
            }

            if (autoCommit) {
                con.setAutoCommit(true);
            }
            storeUpdateLogPrepStmt = pstmt;
        } catch (SQLException e) {
            // Roll back only when this method took over auto-commit; otherwise the caller's
            // transaction decides.
            if (autoCommit) {
                try {
                    con.rollback();
                    con.setAutoCommit(true);
                } catch (SQLException ignored) {
                }
            }
            throw new PersistenceException(e);
        }
    }

    @Override
    public void storeDelete(long structureRecordId, List<String> caches) throws PersistenceException{
        String updateString = "Deleted:" + structureRecordId;
        storeUpdate(updateString, caches);
    }

    @Override
    public void storeMultipleDeletes(List<String> caches) throws PersistenceException {
        String updateString = "Deletes";
        storeUpdate(updateString, caches);
    }

    /**
     * storeUpdate must run before logsForNewCaches, because it leaves storeUpdateLogPrepStmt
     * prepared. A null updateType skips the database, while any positive id still goes to the
     * UpdateLogCache.
     */
    private void storeUpdatesForCaches(byte updateCode, String updateType, long id, CacheProvider newCacherGetter)
            throws SQLException, PersistenceException {
        if (updateType != null) {
            List<String> newCaches = newCacherGetter.getNewCaches(); 
            storeUpdate(updateType, newCacherGetter.getAllRegisteredCaches());
            if (newCaches != null && newCaches.size() > 0) {
                updateLogCache.logsForNewCaches(newCaches, storeUpdateLogPrepStmt);
            }
        }
        if (id > 0) {
            updateLogCache.storeUpdate(updateCode, new Long(id).intValue());
        }
    }

    
    /**
     * Switching from updates to inserts first flushes the counted updates. On ORACLE, a row is
     * written only when the tenth buffered id completes a string, but each id still reaches
     * UpdateLogCache.
     */
    @Override
    public synchronized void storeInsert(StructureRecord structureRecord, CacheProvider newCacherGetter) throws PersistenceException {
        if (!lastModificationIsInsert) {
            flush(newCacherGetter);
            lastModificationIsInsert = true;
        }
        lastId = (structureRecord.getId() == null) ? 0L : structureRecord.getId().longValue();
        if (singleInsertLog) {
            byte updateCode = 4; // insert
            String updateType = addInsertLogString(lastId);
            try {
                storeUpdatesForCaches(updateCode, updateType, lastId, newCacherGetter);
            } catch (SQLException ex) {
                throw new PersistenceException(ex);
            }
        }
        ++counter;
    }

    /**
     * Only counts the update and remembers its id; the row is written by flush, which also runs
     * when an insert follows.
     */
    @Override
    public synchronized void storeUpdate(StructureRecord structureRecord, CacheProvider newCacherGetter) throws PersistenceException {
        if (lastModificationIsInsert) { // in case of update
            flush(newCacherGetter);
            lastModificationIsInsert = false;
        }
        lastId = (structureRecord.getId() == null) ? 0L : structureRecord.getId().longValue();
        ++counter;
    }

    /**
     * Example: ids 7 then 8 build "Insert:7;8" and both calls return null; the tenth id returns
     * the full string and empties the buffer.
     */
    private String addInsertLogString(long id) {
        ++bufferedIdsNo;
        if (bufferedIdsNo == 1) {
            bufferedLogString = new StringBuffer("Insert:" + id);
        } else {
            bufferedLogString.append(";" + id);
        }
        if (bufferedIdsNo ==10) {
            bufferedIdsNo = 0;
            String ret = bufferedLogString.toString();
            bufferedLogString = new StringBuffer("");
            return ret;
        }
        return null;
    }

    /**
     * Hands back a partial batch of fewer than ten ids, or null when none are buffered.
     */
    private String flushInsertLogString() {
        if (bufferedIdsNo > 0) {
            bufferedIdsNo = 0;
            String ret = bufferedLogString.toString();
            bufferedLogString = new StringBuffer("");
            return ret;
        }
        return null;
    }

    /**
     * Example: three non-ORACLE inserts give code 5 with id -1, and a single update of record 42
     * gives code 0 with id 42. On ORACLE after inserts, only the leftover buffered ids are
     * written, and nothing is written when none remain.
     */
    @Override
    public synchronized void flush(CacheProvider newCacherGetter) throws PersistenceException {
        if (counter == 0) {
            return;
        }
        String cacheType;
        int cacheID;
        byte updateCode;
        if (singleInsertLog && lastModificationIsInsert) {
            cacheType = flushInsertLogString();
            cacheID = new Long(lastId).intValue();
            if (cacheType == null) {
                return;
            }
            updateCode = 4; // insert
        } else {
            if (lastModificationIsInsert) {
                if (counter > 1 || lastId == 0) {
                    updateCode = 5; // complete reload
                    cacheID = -1;
                } else {
                    updateCode = 4; // insert
                    cacheID = new Long(lastId).intValue();
                }
            } else {
                if (counter > 1) {
                    updateCode = 1; // multiple updates
                    cacheID = -1;
                } else {
                    updateCode = 0; // single modification
                    cacheID = new Long(lastId).intValue();
                }
            }
            cacheType = UpdateLogCache.createLogInfo(updateCode, cacheID, true);
        }
        try {
            storeUpdatesForCaches(updateCode, cacheType, cacheID, newCacherGetter);
            // Reset only after a successful write, so a failed flush leaves the modifications
            // counted.
            counter = 0;
        } catch (SQLException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * On ORACLE the insert ids themselves go into the log, so inserts must supply them.
     */
    @Override
    public boolean needsReturnIdOnInsert() {
        return singleInsertLog;
    }

}
