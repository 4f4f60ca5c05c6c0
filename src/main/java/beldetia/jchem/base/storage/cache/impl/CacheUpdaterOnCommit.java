package beldetia.jchem.base.storage.cache.impl;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureRecordRetriever;
import beldetia.jchem.base.storage.cache.CacheChanges;
import beldetia.jchem.base.storage.cache.CacheUpdater;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.cache.PrivateCacheRegistrationUtil;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;

/**
 * Updater of a <code>BaseStructureCache</code> by comparing
 * the cached data to the database content, using a materialized view refreshed on commit.
 * Stores <code>cache_id</code>s of changed records in a log table
 * to reduce database queries.
 *
 */
public class CacheUpdaterOnCommit implements CacheUpdater {
    /**
     * All log-table work is handed to this instance; this class only adds the materialized view
     * and its trigger on top.
     */
    private final CacheUpdaterLogTable cacheUpdaterUpdateLogTable;

    /**
     * Constructor.
     * @param ch <code>ConnectionHandler</code>
     * @param cacheID Cache ID
     * @param tableName Table name
     * @param indexedTableName Name of the table where datas needed for indexing are stored
     * @param storeAllDataInCache Should all data be stored in memory instead of retrieving them when needed
     */
    public CacheUpdaterOnCommit(ConnectionHandler ch, String cacheID, String tableName, String indexedTableName, boolean storeAllDataInCache) throws PersistenceException {
        cacheUpdaterUpdateLogTable = new CacheUpdaterLogTable(ch, cacheID, tableName, indexedTableName, storeAllDataInCache);
    }

    private static  String getMatViewName(String tableName) {
        // The view and trigger names append a suffix to the base table name, so a long table name
        // can exceed the identifier length limit.
        return tableName+"_MV";
    }

    private static String getMatTriggerName(String tableName) {
        return tableName+"_MT";
    }

    /**
     * Checks if this cache is still valid.
     * @param ch <code>ConnectionHandler</code>
     */
    @Override
    public boolean isValid(ConnectionHandler ch) throws PersistenceException {
        return cacheUpdaterUpdateLogTable.isValid(ch);
    }

    /**
     * Returns the changes since the last getChanges and marking.
     * @param ch <code>ConnectionHandler</code>
     * @return <code>CacheChanges</code>
     */
    @Override
    public CacheChanges getChanges(ConnectionHandler ch) throws PersistenceException {
        return cacheUpdaterUpdateLogTable.getChanges(ch);
    }

    /**
     * Calls the method of the same name in CacheUpdaterLogTable
     * @param ch A <code>ConnectionHandler</code>
     */
    @Override
    public void markChanges(ConnectionHandler ch) throws PersistenceException {
        cacheUpdaterUpdateLogTable.markChanges(ch);
    }

    /**
     * Calls the method of the same name in CacheUpdaterLogTable
     * @param ch A <code>ConnectionHandler</code>
     */
    @Override
    public void deleteMarkedChanges(ConnectionHandler ch) throws PersistenceException {
        cacheUpdaterUpdateLogTable.deleteMarkedChanges(ch);
    }

    /**
     * Returns the <code>SqlStructureRecordRetriever</code> of the underlying log table updater,
     * set to use the given <code>ConnectionHandler</code>.
     * @param ch <code>ConnectionHandler</code>
     * @return <code>StructureRecordRetriever</code>
     */
    @Override
    public StructureRecordRetriever getStructureRecordRetriever(ConnectionHandler ch) {
        return cacheUpdaterUpdateLogTable.getStructureRecordRetriever(ch);
    }

    /**
     * Calls the method of the same name in CacheUpdaterLogTable.
     * @param invalidItemCount Number of the invalid item count
     * @param itemCount Number of the all items
     * @return <code>boolean</code>
     */
    @Override
    public boolean isFullReloadNeeded(int invalidItemCount, int itemCount) {
        return cacheUpdaterUpdateLogTable.isFullReloadNeeded(invalidItemCount, itemCount);
    }

    /**
     * Returns true, since this basestructurecache uses the database to store the data.
     * @return <code>boolean</code>
     */
    @Override
    public boolean isDataStoredInDB() {
        return true;
    }

    /**
     * Removes log for expired cache IDs.
     * @param ch <code>ConnectionHandler</code>
     * @param expiredCacheId the expired cache ID
     * @throws PersistenceException if a SQLException happens
     */
    @Override
    public void removeLogsForExpiredCacheid(ConnectionHandler ch, String expiredCacheId) throws PersistenceException {
        cacheUpdaterUpdateLogTable.removeLogsForExpiredCacheid(ch, expiredCacheId);
    }

    /**
     * Builds a single trigger-body statement. The log text is the prefix concatenated with the
     * row's CD_ID, e.g. "Update:" plus 42 gives "Update:42", which is the format getChanges
     * parses. A new row's id is used for insert and update, and the old row's id for delete.
     */
    static private String insertIntoLogTable(String tableName, String modificationString, String cacheId, boolean isNew) {
        String logTableName = CacheUpdaterLogTable.getHelperTableName(tableName);
        String seqName = CacheUpdaterLogTable.getHelperSeqName(tableName);

        return " INSERT INTO "+logTableName+" VALUES "+
               "("+seqName+".NEXTVAL , '"+modificationString+"'||"+
                    (isNew ? ":NEW." : ":OLD.")+"cd_id".toUpperCase()+
                    ",'"+cacheId+"' );\n";
    }

     static private void createOrReplaceMaterializedView(Connection conn, String tableName) throws PersistenceException {

        final String matViewName = getMatViewName(tableName);
        final String matTriggerName = getMatTriggerName(tableName);
        // The cache id is read once, when the trigger is created, and written into the trigger
        // text as a literal, so all logged rows carry that id.
        String cacheId = PrivateCacheRegistrationUtil.getCacheID();

        // With REFRESH ON COMMIT the view's rows change only when the base table's transaction
        // commits, so the trigger on the view logs committed changes only.
        final String sqlMatView =
                 "create materialized view "+matViewName+" REFRESH ON COMMIT AS \n"+
                 " SELECT "+"cd_id".toUpperCase()+","+
                    "cd_structure".toUpperCase()+" from "+tableName;

        try {
            {
                Statement st = conn.createStatement();

                try {
                    st.execute(sqlMatView);
                } finally {
                    st.close();
                }
            }

            // The trigger is placed on the view, not on the base table. Its prefixes match the
            // ones getChanges parses; the bulk "Updates"/"Inserts"/"Deletes" forms are never
            // written here.
            final String sqlMatTrigger =
                "create or replace trigger "+matTriggerName+" AFTER INSERT OR UPDATE OR DELETE ON\n"+
                matViewName+" REFERENCING NEW AS NEW OLD AS OLD FOR EACH ROW\n"+
                " BEGIN\n"+
                "   IF INSERTING THEN\n"+
                insertIntoLogTable(tableName,"Insert:",cacheId,true)+
                "   ELSIF UPDATING THEN\n"+
                insertIntoLogTable(tableName,"Update:",cacheId,true)+
                "   ELSIF DELETING THEN "+
                insertIntoLogTable(tableName,"Deleted:",cacheId,false)+
                "  END IF;\n "+
                "  END; ";
            {
                Statement st = conn.createStatement();

                try {
                    st.execute(sqlMatTrigger);
                } finally {
                    st.close();
                }
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        } //try-catch
    }

     private static void dropMaterializedView(Connection conn, String tableName) throws PersistenceException {
        final String matViewName = getMatViewName(tableName);
        final String matTriggerName = getMatTriggerName(tableName);

        // The trigger is dropped before the view it is attached to. If the trigger drop fails, the
        // view drop is skipped.
        final String sqlMatTrigger = "drop trigger "+matTriggerName;
        final String sqlMatView = "drop materialized view "+matViewName;
        try {
                {
                Statement st = conn.createStatement();

                try {
                    st.execute(sqlMatTrigger);
                } finally {
                    st.close();
                }
            }
            {
                Statement st = conn.createStatement();
                try {
                    st.execute(sqlMatView);
                } finally {
                    st.close();
                }
            }

        } catch (SQLException e) {
            throw new PersistenceException(e);
        } //try-catch
     }

    /**
     * Creates needed things in the database for an INSERT, UPDATE and DELETE log.
     * @param conn <code>Connection</code>
     * @param dbOptions Options
     * @param tableName Table name to be created
     * @throws PersistenceException If SQLException happens
     */
     public static void createTableScript(Connection conn, DatabaseOptions dbOptions, String tableName) throws PersistenceException {
        // 0 is passed as the mySqlTableType. The log table must exist before the view, because the
        // trigger inserts into it.
        CacheUpdaterLogTable.createTableScript(conn, dbOptions, tableName, 0);
        createOrReplaceMaterializedView(conn, tableName);
    }

    /**
     * Re-creates needed things in the database via dropping (if exists) and then creating.
     *
     * @param ch <code>ConnectionHandler</code>
     * @param dbOptions Options
     * @param tableName Table name to be re-created
     * @throws PersistenceException If SQLException happens
     */
     public static void reCreateTableScript(ConnectionHandler ch, DatabaseOptions dbOptions, String tableName) throws PersistenceException {
        try {
            dropMaterializedView(ch.getConnection(), tableName);
        } catch (PersistenceException e) {
            // The view or its trigger may not exist yet; nothing to drop then.
        }
        CacheUpdaterLogTable.reCreateTableScript(ch, dbOptions, tableName, 0);
        // The plain "create materialized view" is not a create-or-replace, so the view and its
        // trigger are dropped above before it runs.
        createOrReplaceMaterializedView(ch.getConnection(), tableName);
    }

    /**
     * Drops the table, trigger and other needed things.
     * @param conh ConnectionHandler
     * @param con Connection
     * @param tableName Name of the table whose related datas are to be deleted
     */
    public static void dropTableScript(ConnectionHandler conh, Connection con, String tableName) throws PersistenceException {
        CacheUpdaterLogTable.dropTableScript(conh, con, tableName);
        // The log table is dropped first. If that throws, the view and its trigger are left in
        // place.
        dropMaterializedView(con, tableName);
    }

    /**
     * Returns true in case the previous version of the log table is found (not
     * containing all the needed columns).
     *
     * @param conh ConnectionHandler
     * @param tableName Table name
     */
    public static boolean isCacheStructureInvalid(ConnectionHandler conh, String tableName) throws PersistenceException {
        return CacheUpdaterLogTable.isCacheStructureInvalid(conh, tableName);
    }

    /**
     * Returns true in case the display size of the update_info field differs from the expected one
     * @param conh ConnectionHandler
     * @param tableName Table name
     * @throws PersistenceException
     */
    public static boolean isHelperTableColumnSizeInvalid(ConnectionHandler conh, String tableName)
                    throws PersistenceException {
        return CacheUpdaterLogTable.isHelperTableColumnSizeInvalid(conh, tableName);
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
        CacheUpdaterLogTable.modifyHelperTable(conh, tableName);
    }

    @Override
    public boolean isAllDataStoredInCache() {
        return cacheUpdaterUpdateLogTable.isAllDataStoredInCache();
    }

    @Override
    public boolean isCachePreferred() {
        // Always true here, whatever setCachePreferred was called with on the wrapped updater.
        return true;
    }

    @Override
    public boolean isDbUsedForUpdate() {
        return true;
    }

    @Override
    public void deleteLogsForInvalidCacheids(Set<String> validCacheIds, ConnectionHandler conh)
            throws PersistenceException {
        cacheUpdaterUpdateLogTable.deleteLogsForInvalidCacheids(validCacheIds, conh);
    }


}
