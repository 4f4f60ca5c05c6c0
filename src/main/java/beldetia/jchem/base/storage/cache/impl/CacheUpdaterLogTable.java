package beldetia.jchem.base.storage.cache.impl;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.storage.ComplexStructureRecordRetriever;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureRecordRetriever;
import beldetia.jchem.base.storage.cache.CacheChanges;
import beldetia.jchem.base.storage.cache.CacheUpdater;
import beldetia.jchem.base.storage.impl.sql.SqlStructureRecordRetriever;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.cache.CommitablePreparedStatement;
import beldetia.jchem.db.cache.CommitableStatement;
import beldetia.jchem.db.sql.TableUtil;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Updater of a <code>BaseStructureCache</code> by comparing
 * the cached data to the database content, using an internal log table.
 * Stores <code>cache_id</code>s of changed records in a log table
 * to reduce database queries.
 *
 */
public class CacheUpdaterLogTable implements CacheUpdater {

    /**
     * Column names this updater reads or writes in the log table; isCacheStructureInvalid reports
     * a table missing any of them as out of date.
     */
    private static Logger logger = Logger.getLogger(CacheUpdaterLogTable.class.getName());
    private static String[] neededColumns = {"update_id", "update_info", "cache_id"};

    private final String logTableName;
    private final String cacheID;
    private final ComplexStructureRecordRetriever structureRecordRetriever;
    private final boolean storeAllDataInCache;

    /** Helper field for markChanges and deleteMarkedChanges */
    private volatile String cacheMarker;
    /**
     * Plain field with no synchronization; only the getter and setter touch it, and the
     * constructor starts it at false.
     */
    private boolean cachePreferred;

    /**
     * Constructor.
     * @param ch <code>ConnectionHandler</code>
     * @param cacheID Cache ID
     * @param tableName Table name
     * @param indexedTableName Name of the table where datas needed for indexing are stored
     * @param storeAllDataInCache Should all data be stored in memory instead of retrieving them when needed
     */
    public CacheUpdaterLogTable(ConnectionHandler ch, String cacheID, String tableName, String indexedTableName, boolean storeAllDataInCache)
        throws PersistenceException {
        super();

        this.cacheID = cacheID;
        // The log table name is derived from the base table name alone, so every cache built on
        // the same table shares one log table and tells its rows apart by cache_id.
        logTableName = getHelperTableName(tableName);
        structureRecordRetriever = new SqlStructureRecordRetriever(ch, tableName, indexedTableName);
        this.storeAllDataInCache = storeAllDataInCache;
        cachePreferred = false;
    }


    /**
     * Checks if this cache is still valid.
     * @param ch <code>ConnectionHandler</code>
     */
    @Override
    public boolean isValid(ConnectionHandler ch) throws PersistenceException {
        try {
            Connection con = ch.getConnection();
            boolean ret = false;
            Statement stmt = con.createStatement();

            try {
                String sql = "SELECT 1 FROM "
                    + logTableName + " WHERE "
                    + "cache_id" + "='" + cacheID + "'";

                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("\nSQL for checking new log records for this cache: \n" + sql);
                }
                // Only the presence of a row matters, so one row is enough to settle the answer.
                stmt.setMaxRows(1);

                ResultSet rs = stmt.executeQuery(sql);

                try {
                    // The cache is valid only while no log rows carry its own cacheID. Rows that
                    // markChanges has already re-tagged with a marker no longer count.
                    ret = !rs.next();
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
            if (logger.isLoggable(Level.FINER)) logger.finer("Returning " + ret);

            return ret;
        } catch (SQLException e) {
            throw new PersistenceException(e);
        } // try-catch
    }


    /**
     * Returns the changes since the last getChanges and marking.
     * @param ch <code>ConnectionHandler</code>
     * @return <code>CacheChanges</code>
     */
    @Override
    public CacheChanges getChanges(ConnectionHandler ch) throws PersistenceException {
        IntVector updates = new IntVector();
        IntVector inserts = new IntVector();
        IntVector deletes = new IntVector();
        boolean loadByComparingIDList = false;
        boolean loadAll = false;

        try {
            // Reads only rows re-tagged by the latest markChanges. Before any markChanges call
            // cacheMarker is null, and the query then matches cache_id='null'.
            String sql = "SELECT update_info FROM "
                    + logTableName + " WHERE "
                    + "cache_id" + "='" + cacheMarker + "'";

            if (logger.isLoggable(Level.FINER)) {
                logger.finer("\nSQL for selecting marked log records:\n  " + sql);
            }

            PreparedStatement pstmt = ch.getConnection().prepareStatement(sql);

            try {
                ResultSet rs = pstmt.executeQuery();

                try {
                    while (rs.next()) {
                        String change = rs.getString(1);

                        // A null entry or the bare word "Updates" means everything must be
                        // reloaded. The loop stops right there, so entries after it are never
                        // parsed and loadAll wins over any partial lists already collected.
                        if ((change == null) || change.equals("Updates")) {
                            // All indexies will be updated
                            // Any further informations are redundant
                            loadAll = true;

                            break;
                        }

                        if (change.startsWith("Update:")) {
                            // 7 is the length of "Update:"; what follows must be a single integer,
                            // or parseInt throws NumberFormatException, which is not caught here.
                            String num = change.substring(7);

                            updates.add(Integer.parseInt(num));
                        } else if (change.startsWith("Insert:")) {
                            // An insert entry can hold several ids separated by ';', e.g.
                            // "Insert:12;15" adds 12 and 15. An empty segment such as "Insert:"
                            // alone makes parseInt throw.
                            String ids = change.substring(7);
                            String[] nums = ids.split(";");

                            for (int i = 0; i < nums.length; i++) {
                                inserts.add(Integer.parseInt(nums[i]));
                            }
                        } else if (change.startsWith("Deleted:")) {
                            // 8 is the length of "Deleted:", which is one character longer than
                            // the other two prefixes.
                            String num = change.substring(8);

                            deletes.add(Integer.parseInt(num));
                        } else if ("Inserts".equals(change) || "Deletes".equals(change)) {
                            // Bare "Inserts" or "Deletes" carry no ids, so the caller has to
                            // compare id lists to find what changed. Any other unknown text is
                            // silently ignored.
                            loadByComparingIDList = true;

                        }
                    }
                } finally {
                    rs.close();
                }
            } finally {
                pstmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }

        return new CacheChanges(updates, inserts, deletes, loadByComparingIDList, loadAll);
    }

    /**
     * Marks the log records of this cache with a newly generated marker ID.
     * @param ch A <code>ConnectionHandler</code>
     */
    @Override
    public synchronized void markChanges(ConnectionHandler ch) throws PersistenceException {
        // A fresh marker is drawn on every call. Rows tagged by an earlier marker and not yet
        // deleted are then no longer reachable through getChanges or deleteMarkedChanges.
        cacheMarker = CacheRegistrationUtil.generateRandomID();

        try {
            CommitableStatement stmt = CommitableStatement.create(ch);
            // Re-tags this cache's pending rows in one statement. Rows logged after this point
            // keep cacheID and wait for the next round, so the order is markChanges, then
            // getChanges, then deleteMarkedChanges.
            String sql = "UPDATE " + logTableName + " SET " + "cache_id" + "='" + cacheMarker
                    + "' WHERE " + "cache_id" + "='" + cacheID + "'";

            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "\nSQL for marking log records:\n  " + sql);
            }
            try {
                stmt.executeUpdate(sql);
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        } //try-catch

    }
    /**
     * Deletes the log records marked by the last call of markChanges.
     * @param ch A <code>ConnectionHandler</code>
     */
    @Override
    public void deleteMarkedChanges(ConnectionHandler ch) throws PersistenceException {
        // Removes only the rows claimed by the latest markChanges, so changes logged after the
        // marking stay in the table.
        String sql = "DELETE FROM " + logTableName
                + " WHERE " + "cache_id" + "='" + cacheMarker + "'";

        try {
            CommitableStatement stmt = CommitableStatement.create(ch);

            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "\nSQL for deleting marked log records:\n  " + sql);
            }
            try {
                stmt.executeUpdate(sql);
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        } //try-catch
    }

    /**
     * Returns the <code>SqlStructureRecordRetriever</code> of this updater, set to use
     * the given <code>ConnectionHandler</code>.
     * @param ch <code>ConnectionHandler</code>
     * @return <code>StructureRecordRetriever</code>
     */
    @Override
    public StructureRecordRetriever getStructureRecordRetriever(ConnectionHandler ch) {
        // The single shared retriever is re-pointed on every call, so it keeps whichever handler
        // was passed most recently.
        structureRecordRetriever.setConnectionHandler(ch);
        return structureRecordRetriever;
    }

    /**
     * Returns true if more than a tenth of the items are invalid.
     * @param invalidItemCount Number of the invalid item count
     * @param itemCount Number of the all items
     * @return <code>boolean</code>
     */
    @Override
    public boolean isFullReloadNeeded(int invalidItemCount, int itemCount) {
        // Strict comparison: with 100 items, 10 invalid gives 100 > 100, false, and 11 invalid
        // gives 110 > 100, true. With itemCount 0, any positive invalid count asks for a reload.
        return (10*invalidItemCount > itemCount);
    }

    /**
     * Creates needed things in the database for an INSERT, UPDATE and DELETE log.
     * @param conn <code>Connection</code>
     * @param dbOptions Options
     * @param tableName Table name to be created
     * @param mySqlTableType Memory or Innodb
     * @throws PersistenceException If SQLException happens
     */
     public static void createTableScript(Connection conn, DatabaseOptions dbOptions, String tableName, int mySqlTableType) throws PersistenceException {
        try {
            TableInfo.createLogTable(conn, dbOptions, tableName, mySqlTableType);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        } //try-catch
    }

    /**
     * Re-creates needed things in the database via dropping (if exists) and then creating.
     *
     * @param ch <code>ConnectionHandler</code>
     * @param dbOptions Options
     * @param tableName Table name to be re-created
     * @param mySqlTableType Memory or Innodb
     * @throws PersistenceException If SQLException happens
     */
     public static void reCreateTableScript(ConnectionHandler ch, DatabaseOptions dbOptions, String tableName, int mySqlTableType) throws PersistenceException {
        try {
            String helperTableName = getHelperTableName(tableName);

            // The table is dropped only if it exists, so the method also works when the log table
            // was never created.
            if ( TableUtil.isTableExists(ch.getConnection(), helperTableName)) {
                DBUtil.dropTable(ch.getConnection(), helperTableName);
            }

            int dbmsType = DatabaseOptions.getDBMSType(ch);

            // dropping log sequence table if necessary
            if (dbmsType == DatabaseOptions.ORACLE) {
                String logSequenceTableName = TableInfo.getLogSequenceName(tableName);

                if ( TableUtil.isTableExists(ch.getConnection(), logSequenceTableName)) {
                    DBUtil.dropTable(ch.getConnection(), logSequenceTableName);
                }
            }

            createTableScript(ch.getConnection(), dbOptions, tableName, mySqlTableType);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        } //try-catch
    }

    /**
     * Drops the table, trigger and other needed things.
     * @param conh ConnectionHandler
     * @param con Connection
     * @param tableName Name of the table whose related datas are to be deleted
     */
    public static void dropTableScript(ConnectionHandler conh, Connection con, String tableName) throws PersistenceException {
        String logTableName = getHelperTableName(tableName);
        // The first failure is kept but cleanup goes on, so the trigger and sequence steps still
        // run after the table drop fails.
        PersistenceException e = null;

        try {
            DBUtil.dropTable(con, logTableName);
        } catch (SQLException sqlE) {
            e = new PersistenceException(sqlE);
        }

        try {
            int dbmsType = DatabaseOptions.getDBMSType(con);

            // On DBMS type 5 a trigger keyed on update_id is cleaned up; on type 1 a sequence is
            // dropped instead.
            if (dbmsType == DatabaseOptions.INTERBASE) {
                TableInfo.cleanupTrigger(conh, logTableName, "update_id");
            }

            if (dbmsType == DatabaseOptions.ORACLE) {
                String sql = "DROP SEQUENCE "+getHelperSeqName(tableName);
                Statement stmt = con.createStatement();

                try {
                    stmt.execute(sql);
                } finally {
                    stmt.close();
                }
            }

        } catch (SQLException sqlE) {
            // A later error does not overwrite the first one. Whatever is kept is wrapped once
            // more before it is thrown.
            if (e==null) e = new PersistenceException(sqlE);
        }
        if (e != null) throw new PersistenceException(e);
    }

    /**
     * Returns true in case the previous version of the log table is found (not
     * containing all the needed columns).
     *
     * @param conh ConnectionHandler
     * @param tableName Table name
     */
    public static boolean isCacheStructureInvalid(ConnectionHandler conh, String tableName) throws PersistenceException {

        // if context is invalid, method throws SQLException
        try {
            List<String> columns = TableInfo.getLogTableColumns(conh, tableName);

            // A null column list also counts as an out-of-date structure.
            return (columns == null || !columns.containsAll(Arrays.asList(neededColumns)));
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Returns true in case the display size of the update_info field differs from the expected one
     * @param conh ConnectionHandler
     * @param tableName Table name
     * @throws PersistenceException
     */
    public static boolean isHelperTableColumnSizeInvalid(ConnectionHandler conh, String tableName)
                    throws PersistenceException {
        try {
            // if context is invalid, method throws SQLException
            String ulTable = getHelperTableName(tableName);
            // The WHERE clause is always false, so no rows come back; only the result-set metadata
            // is used.
            String sql = "SELECT update_info FROM " + ulTable + " WHERE 1 = 2";
            Statement stmt = conh.getConnection().createStatement();
            try {
                ResultSet rs  = stmt.executeQuery(sql);
                try {
                   ResultSetMetaData rsmd = rs.getMetaData();

                   // 120 matches the VARCHAR length that modifyHelperTable applies.
                   return rsmd.getColumnDisplaySize(1) != 120;
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            logger.throwing(CacheUpdaterLogTable.class.getName(), "isHelperTableColumnSizeInvalid", e);

            // Any SQL failure, including a missing table, is reported as "size is fine" and not
            // thrown.
            return false;
        }
    }

    /**
     * Gives back the name of the log table connected to this cache.
     * @param tableName Table name
     * @return Helper table name
     */
    public static String getHelperTableName(String tableName) {
        return TableInfo.getLogTableName(tableName);
    }

    /**
     * Gives back the name of the sequence connected to the helper table.
     * @param tableName Table name
     * @return Helper sequence name
     */
    public static String getHelperSeqName(String tableName) {
        return TableInfo.getLogSequenceName(tableName);
    }


    /**
     * Modifies the type of the helper table's update_info field
     * to a VARCHAR of the expected length.
     *
     * @param conh Connection handler
     * @param tableName Table name
     */
    public static void modifyHelperTable(ConnectionHandler conh, String tableName)
                    throws PersistenceException {

        try {
            int dbms = DatabaseOptions.getDBMSType(conh);

            String sql;

            // DBMS codes 7, 2/4 and 9 each need their own ALTER COLUMN syntax; every other code
            // uses MODIFY.
            if (dbms == DatabaseOptions.POSTGRESQL) {
                sql =  "ALTER TABLE " + getHelperTableName(tableName) + " ALTER COLUMN "
                            + "update_info" + " TYPE ";
            } else if (dbms == DatabaseOptions.MSSQLSERVER
                    || dbms == DatabaseOptions.ACCESS) {
                sql =  "ALTER TABLE " + getHelperTableName(tableName) + " ALTER COLUMN "
                            + "update_info" + " ";
            } else if (dbms == DatabaseOptions.DERBY){
                sql =  "ALTER TABLE " + getHelperTableName(tableName) + " ALTER "
                            + "update_info" + " SET DATA TYPE ";
            } else {
                sql =  "ALTER TABLE " + getHelperTableName(tableName) + " MODIFY "
                            + "update_info" + " ";
            }

            // The VARCHAR type name comes from the connection's own type mapping, with a fixed
            // length of 120.
            sql += new TypeConverter(conh.getConnection()).getLocalTypeByCode(Types.VARCHAR)
                            + "(" + 120 + ")";


            Statement stmt = conh.getConnection().createStatement();
            try {
                stmt.executeUpdate(sql);
            } finally {
                stmt.close();
            }

        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }


    @Override
    public void deleteLogsForInvalidCacheids(Set<String> validCacheIds, ConnectionHandler conh)
            throws PersistenceException {
        StringBuilder sqlDeletelog = new StringBuilder();

        sqlDeletelog.append("DELETE FROM " + logTableName + " WHERE ");

        // The query deletes every row whose cache_id differs from all the valid ids, built as one
        // "<>?" term per id joined with AND. An empty set leaves "WHERE " with no condition, which
        // cannot run.
        for (int i = 0; i < validCacheIds.size(); i++) {
            if (i != 0) {
                sqlDeletelog.append(" AND ");
            }

            sqlDeletelog.append("cache_id" + "<>?");
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "\nSQL for purging log records for invalid cache ids from table " + logTableName
                        + "\n  " + sqlDeletelog);
        }

        try {
            CommitablePreparedStatement pstmt = CommitablePreparedStatement.create(conh,
                        sqlDeletelog.toString());

            try {
                int i = 1;

                // The parameters are bound in the set's iteration order. That is fine here because
                // every placeholder holds the same kind of condition.
                for (String currentCacheId : validCacheIds) {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "** Cache ID: " + currentCacheId);
                    }

                    pstmt.setString(i++, currentCacheId);
                }

                // A failed delete is only logged, never thrown; the statement is closed both here
                // and again in finally.
                try {
                    pstmt.execute();
                } catch (SQLException e) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.log(Level.FINER, "Could not purge or commit deletion of invalid cache-records from table "
                                        + logTableName + ".", e);
                    }

                    pstmt.close();
                }
            } finally {
                pstmt.close();
            }

        } catch (SQLException e) {
            throw new PersistenceException(e);
        }

    }

    @Override
    public void removeLogsForExpiredCacheid(ConnectionHandler ch, String expiredCacheId) throws PersistenceException {
        String sql_deletelog =
            "DELETE FROM " + logTableName + " WHERE "
                + "cache_id" + "=?";

        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "\nSQL for purging expired log records from table " + logTableName
                        + "\n  " + sql_deletelog);
        }

        try {
            CommitablePreparedStatement pstmt = CommitablePreparedStatement.create(ch, sql_deletelog);

            try {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "** Cache ID: " + expiredCacheId);
                }

                pstmt.setString(1, expiredCacheId);

                // As in deleteLogsForInvalidCacheids, a failed execute is swallowed after logging.
                try {
                    pstmt.execute();
                } catch (SQLException e) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.log(Level.FINER, "Could not purge or commit deletion of expired cache-records from table "
                                        + logTableName + ".", e);
                    }

                    pstmt.close();
                }
            } finally {
                pstmt.close();
            }

        } catch (SQLException e) {
            throw new PersistenceException(e);
        }

    }


    /**
     * Returns true, since this basestructurecache uses the database to store the data.
     * @return <code>boolean</code>
     */
    @Override
    public boolean isDataStoredInDB() {
        return true;
    }

    @Override
    public boolean isAllDataStoredInCache() {
        return storeAllDataInCache;
    }

    @Override
    public boolean isCachePreferred() {
        return cachePreferred;
    }

    public void setCachePreferred(boolean cachePreferred) {
        this.cachePreferred = cachePreferred;
    }

    // always filled in DB
    @Override
    public boolean isDbUsedForUpdate() {
        return true;
    }

}
