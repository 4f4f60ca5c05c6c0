package beldetia.jchem.base.storage.cache;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureRecordRetriever;
import beldetia.util.ConnectionHandler;

import java.util.Set;

public interface CacheUpdater {

    /**
     * Reports whether this updater can still be used through the given connection.
     */
    public boolean isValid(ConnectionHandler ch) throws PersistenceException;

    /**
     * This method loads all ids of records with unprocessed updates.<br/><br/>
     * 
     * It might load the cache records already existing - in case this cache is being refreshed first time and there still 
     * is unprocessed log table 
     * (it might happen if log table is truncated by the moment of previous refresh or 
     * if no log table exist)
     */
    public CacheChanges getChanges(ConnectionHandler ch) throws PersistenceException;

    /**
     * Marks the pending log table rows as processed by refresh.
     */
    public void markChanges(ConnectionHandler ch) throws PersistenceException;

    /**
     * Deletes the log rows flagged by markChanges, so it should run only after those changes are
     * in the cache.
     */
    public void deleteMarkedChanges(ConnectionHandler ch) throws PersistenceException;

    /**
     * It might return null, if the cache table is used to retrieve the records
     */
    public StructureRecordRetriever getStructureRecordRetriever(ConnectionHandler ch);
    
    
    /**
     * Returns true when it is easier in cost or more simple to just reload every data,<br/>
     * computing the changes by example by deleting what exists and inserting what is delivered by the data source is 
     * just too expensive.
     * @param dbSize Number of records in the table addressed with this updater.
     * @param changeSize Number of records that will be deleted and inserted.
     * @return true if every record shall be reloaded, containing changes being neglected.
     */
    public boolean isFullReloadNeeded(int dbSize, int changeSize);

    /**
     * Tells whether the updated data is kept in the database.
     */
    public boolean isDataStoredInDB();

    public boolean isAllDataStoredInCache();

    /**
     * @return True if the cache is expected to give better performance than the log table.
     */
    public boolean isCachePreferred();

    /**
     * Removes log rows kept for a cacheid that is no longer in use.
     */
    public void removeLogsForExpiredCacheid(ConnectionHandler ch, String cacheid) throws PersistenceException;

    public boolean isDbUsedForUpdate();

    /**
     * This step is needed in case we want to avoid using a cache table which does not serve the needs of a structure table.
     * @param cacheIDs For each entry we must make sure that the relevant loader cannot be used.
     */
    public void deleteLogsForInvalidCacheids(Set<String> cacheIDs, ConnectionHandler ch) throws PersistenceException;
}
