package beldetia.jchem.base.storage.cache;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.cache.impl.CacheDirectUpdater;
import beldetia.jchem.base.storage.cache.impl.CacheFakeUpdateRecordHolder;
import beldetia.jchem.base.storage.cache.impl.CacheUpdateRecordHolderDirectUpdater;
import beldetia.jchem.base.storage.cache.impl.CacheUpdateRecordHolderLogTable;
import beldetia.jchem.base.storage.cache.impl.CacheUpdaterLogTable;
import beldetia.jchem.base.storage.cache.impl.CacheUpdaterOnCommit;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.distributed.DistributedParameters;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;

/**
 * Picks the cache-change tracking scheme. Each factory switch below must list every constant, or
 * the new one hits the UnsupportedOperationException default.
 */
public enum CacheUpdaterType {
    
    /**
     * Default type of Cache update
     */
    UPDATE_LOG_TABLE,
    
    /**
     * Log table based cache update, used on the master node in distributed mode,
     *  with all structures stored in the cache
     */
    UPDATE_LOG_TABLE_ALL_IN_CACHE,
    
    /**
     * Cache updates are directly passed on by user, and store in the cache table only if needed 
     */
    DIRECT_UPDATER,
    
    /**
     * Cache updates are directly passed on by user, 
     * and stored in the cache table ALWAYS
     */ 
    DIRECT_UPDATER_ALL_IN_CACHE,
    
    /**
     * Cache updates are directly passed on by the user
     */
    DIRECT_UPDATER_UNSTORED,
    
    /**
     * The cache updates are collected as data in a database table,
     * the updates are processed at the time when the 
     * invalid cache is being used
     */
    ON_COMMIT_UPDATER,
    
    /**
     * The cache updates are collected as data in a database table,
     * the updates are processed at the time when the 
     * invalid cache is being used
     * 
     * In addition structures are all loaded into the cache
     */
    ON_COMMIT_UPDATER_ALL_IN_CACHE;
    
    
    /**
     * Default type of cache update
     */
    public static CacheUpdaterType getDefaultType() {
        return UPDATE_LOG_TABLE;
    }
    
    /**
     * The type of cache update depends on DistributedParameter,
     *  thus this method is used from master side when the cacheUpdater must be set
     * @param cacheUpdaterTypeSet used when distributed parameter is OFF 
     */
    public static CacheUpdaterType getTypeOnMaster(CacheUpdaterType cacheUpdaterTypeSet) {
        // In distributed mode the argument is ignored and the master always gets the log table
        // with all data in the cache.
        return (DistributedParameters.INSTANCE.isDistributed())?
                CacheUpdaterType.UPDATE_LOG_TABLE_ALL_IN_CACHE: cacheUpdaterTypeSet;
    }
    
    /**
     * The type of cache update depends on DistributedParameter,
     * thus this method is used from sqlNode side when the cacheUpdater must be get
     * 
     * @return DIRECT_UPDATER when searches use the connection,
     * otherwise DIRECT_UPDATER_ALL_IN_CACHE when cache loading uses the connection on nodes,
     * DIRECT_UPDATER_UNSTORED if not
     */
    public static CacheUpdaterType getDefaultTypeOnNode() {
        // The search-uses-connection setting wins over the cache-loading setting.
        if (DistributedParameters.INSTANCE.isSearchUseConnection()) {
            return CacheUpdaterType.DIRECT_UPDATER;
        } else {
            return (DistributedParameters.INSTANCE.isLoadCacheUsesConnectionOnNodes())
                    ? CacheUpdaterType.DIRECT_UPDATER_ALL_IN_CACHE
                            : CacheUpdaterType.DIRECT_UPDATER_UNSTORED;
        }
        
    }
    
    /**
     * Creates a CacheUpdater instance for the specific type instance 
     *  using the connection
     * 
     * @param ch connection to the database
     * @param cacheID cacheID that the CacheUpdater will be set for
     * @param tableName name of the structure table
     * @param triggerHelperTableName name of the helper table used by the updater
     */
    public CacheUpdater createCacheUpdater(ConnectionHandler ch, String cacheID, 
            String tableName, String triggerHelperTableName)
            throws PersistenceException {
        
        switch (this) {
            case UPDATE_LOG_TABLE :
                // The last argument is the all-in-cache setting, which is the only difference from
                // the next case.
                return new CacheUpdaterLogTable(ch, cacheID, tableName, triggerHelperTableName, false);
            case UPDATE_LOG_TABLE_ALL_IN_CACHE :
                return new CacheUpdaterLogTable(ch, cacheID, tableName, triggerHelperTableName, true);
            case DIRECT_UPDATER :
                // The fourth argument is true for the two stored types and false for UNSTORED; the
                // fifth is the all-in-cache setting, which UNSTORED shares with ALL_IN_CACHE.
                return new CacheDirectUpdater(tableName, triggerHelperTableName, cacheID, true, false);
            case DIRECT_UPDATER_ALL_IN_CACHE :
                return new CacheDirectUpdater(tableName, triggerHelperTableName, cacheID, true, true);
            case DIRECT_UPDATER_UNSTORED : 
                return new CacheDirectUpdater(tableName, triggerHelperTableName, cacheID, false, true);
            case ON_COMMIT_UPDATER :
                return new CacheUpdaterOnCommit(ch, cacheID, tableName, triggerHelperTableName, false);
            case ON_COMMIT_UPDATER_ALL_IN_CACHE :
                return new CacheUpdaterOnCommit(ch, cacheID, tableName, triggerHelperTableName, true);
            default:
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
        
    }
    
    
    /**
     * Creates the CacheUpdateRecordHolder instance according the 
     *  current CacheUpdaterType, using the current connection, the structureTable name 
     *   and the repository UUID
     */
    public CacheUpdateRecordHolder createCacheUpdateRecordHolder(ConnectionHandler ch, String tableName, 
            String repoUUID) throws PersistenceException {
        
        // The choice of holder depends only on the family: log table, direct, or on-commit, whose
        // holder is a fake.
        switch (this) {
            case UPDATE_LOG_TABLE :
            case UPDATE_LOG_TABLE_ALL_IN_CACHE :
                return new CacheUpdateRecordHolderLogTable(ch, tableName);
            case DIRECT_UPDATER:
            case DIRECT_UPDATER_ALL_IN_CACHE:
            case DIRECT_UPDATER_UNSTORED :
                return new CacheUpdateRecordHolderDirectUpdater(tableName, repoUUID);
            case ON_COMMIT_UPDATER:
            case ON_COMMIT_UPDATER_ALL_IN_CACHE:
                return new CacheFakeUpdateRecordHolder();
            default:
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
        
    }
    
    
    /**
     * In order to keep track of the changes in structures needed by the loaders, 
     * a special table is used depending on the {@link CacheUpdaterType} set at creating 
     * the StructureCollection instance.<br/><br/>
     * 
     * This method creates the table needed by the updater type, if any.<br/>
     * 
     * @param conn the domain database link
     * @param dbOpt the database options set for the project
     * @param tableName the name of the table
     * @param mySqlTableType the MySQL table type
     */
    public void createTableScript(Connection conn, DatabaseOptions dbOpt, String tableName, int mySqlTableType) 
            throws PersistenceException{
        
        // Direct updaters need no helper table, so create, re-create, drop and the helper-table
        // checks all do nothing or report false for them.
        switch (this) {
            case UPDATE_LOG_TABLE :
            case UPDATE_LOG_TABLE_ALL_IN_CACHE :
                CacheUpdaterLogTable.createTableScript(conn, dbOpt, tableName, mySqlTableType);
                return;
            case DIRECT_UPDATER:
            case DIRECT_UPDATER_ALL_IN_CACHE:
            case DIRECT_UPDATER_UNSTORED :
                return;
            case ON_COMMIT_UPDATER:
            case ON_COMMIT_UPDATER_ALL_IN_CACHE:
                // The on-commit script takes no MySQL table type, unlike the log table script.
                CacheUpdaterOnCommit.createTableScript(conn, dbOpt, tableName);
                return;
            default:
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
    }
    
    
    /**
     * Re-creates the table needed by the updater type, if any.
     * 
     * @param ch the current database connection
     */
    public void reCreateTableScript(ConnectionHandler ch, DatabaseOptions dbOpt, String tableName, int mySqlTableTypeInt)
            throws PersistenceException {
        
        switch (this) {
            case UPDATE_LOG_TABLE :
            case UPDATE_LOG_TABLE_ALL_IN_CACHE :
                CacheUpdaterLogTable.reCreateTableScript(ch, dbOpt, tableName, mySqlTableTypeInt);
                return;
            case DIRECT_UPDATER:
            case DIRECT_UPDATER_ALL_IN_CACHE:
            case DIRECT_UPDATER_UNSTORED :
                return;
            case ON_COMMIT_UPDATER:
            case ON_COMMIT_UPDATER_ALL_IN_CACHE:
                CacheUpdaterOnCommit.reCreateTableScript(ch, dbOpt, tableName);
                return;
            default:
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
    }
    
    /**
     * Drops the table created for a specific StructureTable, if any.
     */
    public void dropTableScript(ConnectionHandler ch, Connection conn, String triggerHelperTableName)
            throws PersistenceException {
        switch (this) {
            case UPDATE_LOG_TABLE :
            case UPDATE_LOG_TABLE_ALL_IN_CACHE :
                CacheUpdaterLogTable.dropTableScript(ch, conn, triggerHelperTableName);
                return;
            case DIRECT_UPDATER:
            case DIRECT_UPDATER_ALL_IN_CACHE:
            case DIRECT_UPDATER_UNSTORED :
                return;
            case ON_COMMIT_UPDATER:
            case ON_COMMIT_UPDATER_ALL_IN_CACHE:
                CacheUpdaterOnCommit.dropTableScript(ch, conn, triggerHelperTableName);
                return;
            default:
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
    }
    
    
    /**
     * Checks the helper table structure; direct updaters have none, so they are never invalid.
     */
    public boolean isCacheStructureInvalid(ConnectionHandler conh, String triggerHelperTableName)
            throws PersistenceException {
        
        // Direct types return false because they have no helper table to check.
        switch (this) {
            case UPDATE_LOG_TABLE :
            case UPDATE_LOG_TABLE_ALL_IN_CACHE :
                return CacheUpdaterLogTable.isCacheStructureInvalid(conh, triggerHelperTableName);
            case DIRECT_UPDATER:
            case DIRECT_UPDATER_ALL_IN_CACHE:
            case DIRECT_UPDATER_UNSTORED :
                return false;
            case ON_COMMIT_UPDATER:
            case ON_COMMIT_UPDATER_ALL_IN_CACHE:
                return CacheUpdaterOnCommit.isCacheStructureInvalid(conh, triggerHelperTableName);
            default:
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
    
    }
        
        
    
    /**
     * Checks the helper table column sizes; direct updaters have no helper table.
     */
    public boolean isCacheColumnSizeInvalid(ConnectionHandler conh, String triggerHelperTableName)
            throws PersistenceException {
        
        switch (this) {
            case UPDATE_LOG_TABLE :
            case UPDATE_LOG_TABLE_ALL_IN_CACHE :
                return CacheUpdaterLogTable.isHelperTableColumnSizeInvalid(conh, triggerHelperTableName);
            case DIRECT_UPDATER:
            case DIRECT_UPDATER_ALL_IN_CACHE:
            case DIRECT_UPDATER_UNSTORED :
                return false;
            case ON_COMMIT_UPDATER:
            case ON_COMMIT_UPDATER_ALL_IN_CACHE:
                return CacheUpdaterOnCommit.isHelperTableColumnSizeInvalid(conh, triggerHelperTableName);
           default:
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
    
    }
     
    
    /**
     * Modifies the helper table; does nothing for direct updaters.
     */
    public void modifyHelperTable(ConnectionHandler conh, String triggerHelperTableName) 
            throws PersistenceException {
        
        switch (this) {
            case UPDATE_LOG_TABLE :
            case UPDATE_LOG_TABLE_ALL_IN_CACHE :
                CacheUpdaterLogTable.modifyHelperTable(conh, triggerHelperTableName);
                return;
            case DIRECT_UPDATER:
            case DIRECT_UPDATER_ALL_IN_CACHE:
            case DIRECT_UPDATER_UNSTORED :
                return;
            case ON_COMMIT_UPDATER:
            case ON_COMMIT_UPDATER_ALL_IN_CACHE:
                CacheUpdaterOnCommit.modifyHelperTable(conh, triggerHelperTableName);
                return;
            default:
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
    
    }

}
