package beldetia.jchem.db.cache;

import beldetia.jchem.base.APIEvolutionSupport;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.cache.CacheUpdater;
import beldetia.jchem.base.storage.search.JChemCacheFactory;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class maintains all the structure caches for an application.<br>
 * <br>
 * The cache of one of the structure tables may be dropped if the allocated
 * memory has run out. Caches which are pinned or whose data is not stored
 * in the database are never dropped. A cache may also be removed if it has
 * expired (due to expiration setting).
 * <br>
 * <br>
 * The memory limits are controlled by the fields maxCacheSizeMB and
 * minFreeMemMB.
 * <br>
 * The maxCacheSizeMB is the maximum number of megabytes used for caching
 * compounds. The default value is DETECT. When maxCacheSizeMB is the
 * DETECT constant value then it takes all of the free memory for caching based
 * on minFreeMemMB.
 * <br>
 * minFreeMemMB is the minimum number of megabytes which are kept free for the
 * application. If it is DETECT, then 10% of the available memory is kept free,
 * but at least 250 MB and at most 1000 MB.
 * <br>
 * If the total estimated size of the caches reaches the limit, the cache pool
 * removes other cache(s) on priority base (from low to high), ignoring those
 * which are not available for deletion. The priority is decided by the
 * comparator of the cache removal method of the pool.
 *<br>
 * These limits can be changed at any time.
 */

public final class CachePool implements Serializable {

    /**
     * This constant specifies that the size of the cache memory will be
     * automatically detected depending on the maximum allocable memory.
     */
    public static final int DETECT = -1;

	/**
	 * Default expiration time. Note that 0.0 means that caches
	 * won't expire from the CachePool.
	 */
    public static final double DEFAULT_EXPIRATION_TIME = 0.0;

	//key: cache hash key
    private volatile Hashtable<String, JChemCache> cacheHash = new Hashtable<String, JChemCache>();
    
    private volatile int maxCacheSizeMB = DETECT;
    private volatile int minFreeMemMB = DETECT;

	/**
     * Note that the field 'cacheHash' maintaining the caches has proper 
     * synchronization, so does the field 'maxCacheMemory'.
	 */
	private volatile long maxCacheMemory = -1;

	/**
	 * This flag is set to true if the maxCacheMemory field is calculated or set
	 * explicitly. There is no special sync needed to access this field,
	 * since in the worst case maxCacheMemory will be calculated several times.
	 */
	private boolean maxCacheMemoryCalculated = false;
	private double expirationTime = DEFAULT_EXPIRATION_TIME;

    //lifetime of a session cache that is protected over sessions in milliseconds
    //the value is set to 24 hours
    static long cacheRegistrationTimeout = 24 * 60 * 60 * 1000L;

    //lifetime of a session cache that is not protected over sessions in milliseconds
    //the value is set to 1 hour
    static long cacheAdministrationTimeout = 60 * 60 * 1000L;

    private static final Logger LOGGER = 
            Logger.getLogger(CachePool.class.getName());

	/**
	 * The shared pool used by getInstance and the static log cleanup; the public constructor can
	 * still create independent pools.
	 */
	private static final CachePool INSTANCE = new CachePool();

	// used to select comparator
	private CacheRemovalMethod cacheRemovalMethod =
			CacheManager.CacheRemovalMethodImplementation.
			getDefaultCacheRemovalMethod();



	private static final int MEGABYTE_SIZE = 1024 * 1024;
    private static final int HOUR_IN_MS = 60 * 60 * 1000;

	private static final long serialVersionUID =  1L;
        
	public CachePool() {
        if (LOGGER.isLoggable(Level.FINER)) { 
            LOGGER.finer("Being constructed");
        }
	}//CachePool()


	/**
	 * Sets the maximum cache size of all the structure tables.
	 * The value is given in megabytes.
	 * <br><br>
	 * The method does not check if the given maximum cache size is valid.<br>
	 * The change will take effect when the next time the maximum value is
	 * needed.
	 *
	 * @param value maximum cache size in megabytes
	 *
	 */
	public void setMaxCacheSizeMB(int value) {

		//set flag
		maxCacheMemoryCalculated = false;
		this.maxCacheSizeMB = value;

	}//setMaxCacheSizeMB(int)


	/**
	 * Sets the minimum free memory required to be left out
	 * from the cache. The value is given in megabytes.
	 * The change will take effect when the next time the minimum value is
	 * needed.
	 *
	 * <br><br>
	 * The method does not check if the given memory size is valid.
	 *
	 * @param value minimum free memory in megabytes
	 */

	public void setMinFreeMemMB(int value) {

		//set flag
		maxCacheMemoryCalculated = false;
		this.minFreeMemMB = value;

	}//setMinFreeMemMB(int)


	/**
	 * Re-calculates the value of the maximum cache size memory
	 * depending on the free memory size.
	 * The configured sizes are given in MB, the result is in bytes.
	 */
    private synchronized void recalculateMemSize() {
		
		// Widening to long before multiplying by MEGABYTE_SIZE avoids int overflow: 4096 MB times
		// 1048576 is 4294967296, which exceeds Integer.MAX_VALUE.
		long maxCacheSize = maxCacheSizeMB;
		long minFreeMem = minFreeMemMB;
		
		//change from MB to bytes
		if(maxCacheSize != DETECT) {
		    //make sure that cache size is nonnegative
		    if(maxCacheSize < 0) maxCacheSize = 0;
	
		    maxCacheSize *= MEGABYTE_SIZE;
		}//if

		if(minFreeMem != DETECT) {
		    //make sure that minimum free memory is nonnegative
		    if(minFreeMem < 0) minFreeMem = 0;
	
		    minFreeMem *= MEGABYTE_SIZE;
		}//if

        //if maxCacheSize is set and minFreeMem is 0 then do not 
        // re-calculate memory
		if(minFreeMem != 0 || maxCacheSize == DETECT) {
		    //compute maximum cache memory
		
		    Runtime rt = Runtime.getRuntime();
			long max = 0;
			try {
				max = rt.maxMemory();
			} catch (NoSuchMethodError except) {
				// Without maxMemory there is no way to bound the heap, so the limit is made
				// effectively unlimited and the method returns before the final clamp.
				maxCacheMemory = Long.MAX_VALUE;
				return;
			}

            // Collecting first makes freeMemory reflect reclaimable space, so the estimate is not
            // shrunk by garbage; this can pause the application on each recalculation.
            System.gc();
            long total = rt.totalMemory();
            long free = rt.freeMemory();
            
		    //this much memory can be maximum allocated for caching structures
		    long available = max - total + free;

            // With 3584 MB available, 10% is about 358 MB, inside the 250 to 1000 MB band; with
            // 1000 MB available the 100 MB result is raised to 250 MB.
            if(minFreeMem == DETECT) {
                //assume 10 percent of the available memory
                minFreeMem = available / 10;
                
                //at least 250 MB but not more than 1000 MB
                if(minFreeMem < 250L * MEGABYTE_SIZE)
                    minFreeMem = 250L * MEGABYTE_SIZE;
                if(minFreeMem > 1000L * MEGABYTE_SIZE)
                    minFreeMem = 1000L * MEGABYTE_SIZE;
                    
            }//if
			
		    // This can go negative when the reserve exceeds what is available; the final clamp
		    // turns it into a zero limit.
		    long maxInUse = available - minFreeMem;

            if(maxCacheSize == DETECT) {
                maxCacheSize = available - minFreeMem;
                if(maxCacheSize < 0) maxCacheSize = 0;
            }//if

            //depending on which one is smaller
            maxCacheMemory = maxInUse < maxCacheSize ? maxInUse : maxCacheSize;
		} else maxCacheMemory = maxCacheSize; //do not re-calculate
			//given value

		if(maxCacheMemory < 0) maxCacheMemory = 0;
	}//recalculateMemSize()


	/**
	 * Returns the cache stored under the given key. It is returned
     * in synchronized manner to prevent concurrent access to Hashtable.
	 *
	 * @param hashKey cache hash key
	 *
	 * @return table cache or null if cache is not found.
	 */
	public synchronized JChemCache getCache(String hashKey) {
		return cacheHash.get(hashKey);
	}//getCache(String)


	/**
	 * Clears the cache pool of cached tables.
     * It is synchronized for managing thread safe access to the cacheHash
     * field.
	 */
	public synchronized void clear() {
		cacheHash.clear();
	}//clear()


	/**
	 * Computes the total size of the allocated memory for the caches.
	 *
	 * @return size in bytes
	 */
	public long getTotalCacheSize() {
		long result = 0;
		Enumeration<JChemCache> e = cacheHash.elements();
		while(e.hasMoreElements()) result += e.nextElement().getEstimatedSize();

		return result;
	}//getTotalCacheSize()


	/**
	 * Stores a cache under key in the pool in thread safe manner.
	 *
	 * @param structureTableHashKey primary key of the cache (unique identifier)
	 * @param cache table to be stored
	 */
	public synchronized void put(String structureTableHashKey, JChemCache cache) {
		cacheHash.put(structureTableHashKey, cache);
	}//put(String, JChemCache)


    /**
     * Returns true if the given cache can be deleted, i.e. it is neither
     * pinned, nor is it constructed for in memory searches. 
     * @param cache cache
     * @return deletable
     */
    private boolean isAvailableForDelete(JChemCache cache) {
        if(cache.isPinned()) return false;
        else {
            // Caches whose data is not stored in the database cannot be rebuilt by reloading, so
            // they are never dropped.
            if(!cache.getCacheUpdater().isDataStoredInDB()) return false;
        }
        return true;
    }
    
	/**
	 * Queries what is the lowest priority cache and removes it from the cache 
     * pool. The process and priority depends on the method specified for
     * the cache pool. The given cache will not be removed even if it has 
     * lowest priority. The cache must be available for deletion. The query 
     * whether it is done is as follows: if the cache is in pinned state or it is
     * marked to be created for in-memory search its deletion is not allowed.
	 *
     * @param ignoredHashKey cache with this key will not be removed
     * @return whether there was such a cache to remove
	 */
	public synchronized boolean dropOneTableCache(String ignoredHashKey) {
        
        // Mapping null to the empty string lets the key comparison below run without a null check;
        // no stored key is expected to equal it.
        if (ignoredHashKey == null) {
            ignoredHashKey = "";
        }
		Hashtable<String, JChemCache> ch = cacheHash;

		JChemCache lowestPriorityCache = null;
		String cacheToRemove = null;

        Set<Map.Entry<String, JChemCache>> entrySet = ch.entrySet();
        
        
        for (Map.Entry<String, JChemCache> entry : entrySet){
            String key = entry.getKey();
            if (key.equals(ignoredHashKey)) {
                continue;
            }
            JChemCache cache = entry.getValue();
            if (isAvailableForDelete(cache)) {
                   
                if (lowestPriorityCache == null){
                    lowestPriorityCache = cache;
                    cacheToRemove = key;
                } else {
                    // A negative comparison means the candidate has lower priority than the
                    // current pick, so the lowest by the pool's comparator wins; ties keep the
                    // first seen in hashtable order.
                    if (cacheRemovalMethod.getCacheRemovalComparator().
                    compare(cache, lowestPriorityCache) < 0){
                        lowestPriorityCache = cache;
                        cacheToRemove = key;
                    }
                }
            }
        }
       
		if(cacheToRemove != null) {

			// Keys of the form prefix.table are reduced to the table part for messages only; the
			// full key is still used for removal.
			String tableNameToDrop = cacheToRemove.startsWith("PT_ID_") ?
					cacheToRemove.substring(cacheToRemove.indexOf(".") + 1) : cacheToRemove;
						
			LOGGER.log(Level.FINER, "Table " + tableNameToDrop + " is dropped in dropOneTableCache()");	

            System.err.println(
            "WARNING: Due to lack of memory the following table had to " + 
            "be dropped from the cache: " + tableNameToDrop);

			removeCacheFor(cacheToRemove);
			return true;
		}//if

		return false;
	}//dropOneTableCache(String)

    
    /**
	 * For cache administration considering the current property table.
     * Execution: after setting the current property table.<br><br>
     * 
     * Depending on the cached tables and the session cache hashkey, the
     * following caches are deleted from the cache pool:
	 * <ol>
     * <li> if the hash key begins with "PT_ID_", all the cached tables whose
     *           key contains the property table id of the hash key, except
     *           those in the existing tables list or the one given
     *           in hash key, will be removed from the cache pool
     * <br>
     * </li>
     * 
     * <li> all the expired cached tables not being used by any 
     *        searchers will be removed from the cache pool, except
     *        the cached table given in hash key
     * </li>
     * </ol>
     * If expiration time is set to be not more than 0 (its default value is
     * DEFAULT_EXPIRATION_TIME) then expiration will not be considered in cache 
     * administration at all.
	 *
	 * @param tableToExclude table name, used for logging only
	 * @param hashKey hash key consisting property table id plus table name of 
     *        the session cache
     * @param existingTables in database
	 */
    public synchronized void purgeZombieTableCaches(String tableToExclude, 
            String hashKey, List<String> existingTables) {

        Vector<String> cachesToDelete;
        StringBuffer logMsg = null; 
        
        // Without the property table prefix the zombie step is skipped entirely, but the
        // expiration step below still runs.
        boolean isWelformedPID = hashKey.startsWith("PT_ID_");
        boolean finerLogEnabled = LOGGER.isLoggable(Level.FINER);
        boolean finestLogEnabled = LOGGER.isLoggable(Level.FINEST);
        
        //ZOMBIE tables

        if (isWelformedPID) {
            // if "PT_ID_" prefix exists
            String ptid = hashKey.substring(0, hashKey.indexOf("."));
            
            if (tableToExclude == null) {
                tableToExclude = "";
            }
            
            if (finerLogEnabled) {
                LOGGER.log(Level.FINER, "Purging expired tables");
            }
            
            if (finestLogEnabled) {
                logMsg = new StringBuffer(
                        "\n Property table ID: " + ptid + "\n");
                logMsg.append(
                        " Table to exclude: " + tableToExclude + "\n");
                logMsg.append(
                        " Hash key: " + hashKey + "\n");
                logMsg.append(
                        " Existing tables\n");
                
                Iterator<String> exists = existingTables.iterator();
                while (exists.hasNext()) {
                    String key = exists.next();
                    logMsg.append("** " + key + "\n");
                }
                logMsg.append("\n");
                logMsg.append(
                        " Table(s) found\n");
                    LOGGER.log(Level.FINEST, logMsg.toString());
            }

            // Keys are collected first and removed afterwards so the enumeration over the
            // hashtable is not walked while entries are being deleted.
            cachesToDelete = new Vector<String>();
            Enumeration<String> k = cacheHash.keys();
            	
            
            logMsg = new StringBuffer(" Table(s) found\n");
            while(k.hasMoreElements()) {
                String key = k.nextElement();
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.finest("Processing key="+key+"..." );
                }
                // Matching requires the key to start with this id followed by the dot, so a
                // longer id sharing the same prefix is not treated as this property table.
                if (!key.startsWith(ptid + ".")) {
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.finer("Skipping "+key+" containing " + ptid);
                    }
                    continue;
                }
                
                String tableName = key.startsWith("PT_ID_") ?
                        key.substring(key.indexOf(".") + 1) : key;
                
                if (finestLogEnabled) {
                    logMsg.append("** Hash key: " + key + "\n");
                    logMsg.append("**** Tablename: " + tableName + "\n");
                }
                
                // key = property table id + "." + table name
                // Remove the caches of the current property table id
                // except the cache belonging to current hash key and those whose
                // tables exist in the database.
                if (!key.equals(hashKey) &&
                    !existingTables.contains(tableName)) {

                    cachesToDelete.add(key);
                }
            }
            
            if (finestLogEnabled) 
                LOGGER.log(Level.FINEST, logMsg.toString());
            
            if (finerLogEnabled) {
                logMsg = 
                        new StringBuffer(" Table(s) deleted from cachepool:\n");
            }
            Enumeration<String> d = cachesToDelete.elements();
            while(d.hasMoreElements()) {
                String table = d.nextElement();
                cacheHash.remove(table);
                
                if (finerLogEnabled) {
                    logMsg.append("** " + table + "\n");
                }
            }
            if (finerLogEnabled) {
                logMsg.append("\n");
                LOGGER.log(Level.FINER, logMsg.toString());
            }
            
        } else if (finerLogEnabled) {
            LOGGER.log(Level.FINER, " No appropriate property table identifier exists!\n\n");
        }
        
        // Zero or a negative expiration turns expiry off, so the loop below is reached only with a
        // positive hour count.
        if (expirationTime <= 0) return;
        
        if (finerLogEnabled) {
            logMsg = 
                    new StringBuffer(" Cashes removed due to expiration:\n");
        }
		// Hashtable key enumerations do not fail fast, so removing the current key during this
		// walk is tolerated.
		Enumeration<String> e = cacheHash.keys();

		while(e.hasMoreElements()) {
			String key = e.nextElement();
            if (key.equals(hashKey)) {
                continue;
            }
			JChemCache cache = cacheHash.get(key);

			// Milliseconds since the last search converted to hours; for example 7200000 ms
			// becomes 2.0, which expires a cache set to 1.5 hours.
			double elapsedHours = System.currentTimeMillis() -
				cache.getLastSearchTime();
			elapsedHours /= (1000.0 * 60 * 60); //hours

			int searcherCount = cache.getRefCount();
			// A cache still referenced by a searcher is kept however old it is.
			if(elapsedHours > expirationTime &&
			  searcherCount == 0) {

				cacheHash.remove(key);
                if (finerLogEnabled) {
                    logMsg.append("** " + key + "\n");
                }
			}//if
		}//while
        if (finerLogEnabled) {
            logMsg.append("\n");
            LOGGER.log(Level.FINER, logMsg.toString());
        }
	}//purgeZombieTableCaches(String, String, List<String>)


	/**
	 * Sets the expiration time of structure tables in the cache.
	 * Note that zero or negative number will cause the expiration mechanism to
     * be turned off i.e. cached tables will never expire.
	 * <br><br>
	 * A table's expiration is in effect only when it is not used by any
	 * searchers.
	 *
	 * @param hours time in hours
	 */
	public synchronized void setExpirationTime(double hours) {
		expirationTime = hours;
	}//setExpirationTime(double)


	/**
	 * Returns the currently loaded caches with their estimated sizes.
	 *
	 * @param performLog whether the caches are logged at FINEST level
	 * @return tables
	 */
	public SortedMap<String, Long> getCachedTables(boolean performLog) {

		SortedMap<String, Long> result = new TreeMap<String, Long>();
        Set<Map.Entry<String, JChemCache>> entrySet = cacheHash.entrySet();
        boolean finestLogEnabled = LOGGER.isLoggable(Level.FINEST) && performLog;

        if (finestLogEnabled) {
            LOGGER.log(Level.FINEST, "\nLoaded caches:");
        }
		
        for (Map.Entry<String, JChemCache> entry : entrySet) {

            long memSize = entry.getValue().getEstimatedSize();
            result.put(entry.getKey(), memSize);
            
            if (finestLogEnabled) {
                LOGGER.log(Level.FINEST,
                    "** Hash key: "+entry.getKey()+", estimated size: " + memSize);
            }//if
        }//for
   
		return result;
	}//getCachedTables(boolean)
    
    /**
     * If maximum size is specified it checks if the total size of the structure 
     * caches exceeds it and if it does it free memory from the cache based on 
     * the pool method protecting the specified cache from removal.
     * @param sCache cache to protect from removal
     * @return whether memory freeing was successful
     */
    boolean freeMemoryIfNecessary(JChemCache sCache) {
        long totalSize = getTotalCacheSize();
        // The limit is a long in bytes held in a float; very large values lose precision but the
        // comparison only needs an approximate threshold.
        float cacheMemoryLimit = getMaxCacheMemory();
        // Each pass drops exactly one cache and re-sums the sizes, so the loop ends either under
        // the limit or when nothing else may be dropped.
        while(cacheMemoryLimit != -1 && totalSize >= cacheMemoryLimit) {
            if(LOGGER.isLoggable(Level.FINER)) {
                LOGGER.log(Level.FINER, "\nTrying to drop a structure cache "
                        + " due to lack of sufficient memory!" 
                        + "\nCurrent cache estimated size: " 
                        + sCache.getEstimatedSize()
                        + "\nTotal estimated size:" + totalSize
                        + "\nMax. size:" + cacheMemoryLimit);    
            }
            // The cache being loaded is excluded by key so it cannot evict itself; false means
            // every remaining cache is pinned, in-memory or protected.
            if (!dropOneTableCache(sCache.cacheHashKey)){
                //aborting search, cannot load cache
                return false;
            }
		    if (LOGGER.isLoggable(Level.FINEST)) {
                getCachedTables(true);
            }
            totalSize = getTotalCacheSize();
        }//while
        return true;
    }//freeMemoryIfNecessary
    
    /**
     * Returns the maximal lifetime in milliseconds of a permanent cache preserved over 
     * sessions in its registration if it is not updated.
     * @return cache registration timeout
     * @see #setCacheRegistrationTimeout(long)
     */
    public static long getCacheRegistrationTimeout() {
        return cacheRegistrationTimeout;
    }
    
    /**
     * Sets the maximal lifetime in milliseconds of a permanent cache preserved over sessions
     * in its registration if it is not updated.
     * <br><br>
     * The default value is one day.
     * @param value threshold in milliseconds
     */
    static void setCacheRegistrationTimeout(long value) {
        cacheRegistrationTimeout = value;
    }
    
    /**
     * Sets the maximal lifetime in milliseconds of a non-permanent cache 
     * in its registration if it is not updated.
     * <br><br>
     * The default value is one hour.
     * @param value threshold in milliseconds
     */
    public static void setCacheAdministrationTimeout(long value) {
        cacheAdministrationTimeout = value;
    }
    
    /**
     * Returns the maximal lifetime in milliseconds of a non-permanent cache in its 
     * registration if it is not updated.
     * @return cache administration timeout
     * @see #setCacheAdministrationTimeout(long)
     */
    public static long getCacheAdministrationTimeout() {
        return cacheAdministrationTimeout;
    }
   
    /**
     * Manages cache registration in a synchronized manner.
     * Assumes that the permanency has been set. First if it exists and:
     * 1. permanent - permanency is not updated 
     * 2. nonpermanent - its registration is updated if necessary (if cache is not permanent)
     * If it does not exist:
     * 3. it is inserted
     * @param cacheID cache id
     * @param permanent whether the cache is permanent
     * @param registrationTime timestamp which is inserted or updated
     * @param conh connection handler
     * @return whether the registration existed before
     * @throws SQLException 
     */
    static synchronized boolean manageRegistration(
            String cacheID, boolean permanent, 
            long registrationTime, ConnectionHandler conh) throws SQLException {
        
        boolean registered = isRegistered(cacheID, conh);
        
        // Permanent registrations keep their original time; only non-permanent ones are refreshed,
        // since only those expire by age.
        if(registered) {
            if(!permanent) {
                //updates registration time
                updateCacheRegistration(cacheID, registrationTime, conh);
            }//if
        }else {
            //tries registration
            tryRegistration(cacheID, permanent, registrationTime, conh);
        }   
        
        return registered;
    }//manageRegistration(String, boolean, long, ConnectionHandler)
    
    /**
     * Escapes a value to be placed between single quotes in an SQL statement.
     * @param value value to escape, may be null
     * @return escaped value
     */
    private static String escapeSqlLiteral(String value) {
        // Doubling single quotes keeps the value inside one SQL string literal; null passes
        // through and is concatenated as the text null.
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Decides whether a cache with the given ID is already registered i.e. in
     * the cache registration table there is a record with cache_id equal to cacheID.
     * @param cacheID cache id
     * @param conh connection handler
     * @return whether cacheID exists as cache_id in the registration table
     * @throws SQLException
     */
    private static boolean isRegistered(String cacheID, 
            ConnectionHandler conh) throws SQLException {
        
        boolean ret = false;
        String crTable = 
                DatabaseProperties.getCacheRegistrationTableName(conh);
        String sql = 
                "SELECT "+"cache_id"+
                " FROM "+crTable+
                " WHERE "+"cache_id"+"='"+
                escapeSqlLiteral(cacheID)+"'";
        
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.log(Level.FINER,
                    "\nSQL for deciding whether cache is registered:\n"+
                    "  "+sql);
        }
        
        CommitableStatement stmt = CommitableStatement.create(conh);
        try{
            ResultSet rs = stmt.executeQuery(sql);
            try{
                //in case rs contains one or more rows it is registered
                if(rs.next()) ret = true;
            } finally{
                rs.close();
            }//try
        } finally{
            stmt.close();
        }//try
        
        return ret;
    }//isRegistered(String, ConnectionHandler)
    
    /**
     * Removes all the logs related to the provided collection of expired cache records.
     * @param conh connection handler
     * @param dbProps database properties
     * @param expiredCacheIds ids of the expired caches
     * @throws SQLException 
     */
    static void removeLogsForExpiredCaches(
            ConnectionHandler conh, DatabaseProperties dbProps, List<String> expiredCacheIds) throws SQLException {
        
        // This is a live view of the pool; removing a matched cache from it also removes it from
        // the pool, and each cache is matched at most once.
        Collection<JChemCache> loadedCaches = INSTANCE.cacheHash.values();
        for (String tableName : dbProps.getStructureTableNames()){
            for (String expiredCacheId : expiredCacheIds){
                CacheUpdater cacheUpdater = null;
                for (JChemCache cache : loadedCaches){
                    boolean found = cache.getCollectionName().equals(tableName) && 
                           expiredCacheId.equals(cache.cacheID);
                    if (found){
                        cacheUpdater = cache.cacheUpdater;
                        loadedCaches.remove(cache);
                        break;
                    }
                }
                try {
                    // When no loaded cache has this id and table, a temporary updater is built
                    // just to delete its logs.
                    if (cacheUpdater == null) {
                        cacheUpdater = 
                            dbProps.getCacheUpdaterType(tableName).
                                createCacheUpdater(conh, expiredCacheId, tableName, null);
                    }
                    cacheUpdater.removeLogsForExpiredCacheid(conh, expiredCacheId);
                } catch (PersistenceException e) {
                    // Persistence failures are rethrown as SQLException so callers see a single
                    // exception type.
                    APIEvolutionSupport.throwSQLException(e);
                }
            }
        }
    }

    /**
     * Removes all the logs related to the provided collection of expired cache records.
     * @param conh connection handler
     * @param expiredCacheIds ids of the expired caches
     * @param indexTable passed to the created database properties
     * @throws SQLException 
     */
    static void removeLogsForExpiredCaches(
            ConnectionHandler conh, List<String> expiredCacheIds, boolean indexTable) throws SQLException {
        DatabaseProperties dbProps = 
                new DatabaseProperties(conh, indexTable);
        removeLogsForExpiredCaches(conh, dbProps, expiredCacheIds);
    }
    
    /**
     * Returns the ids of the caches whose registration has not expired or
     * which are protected.
     * @param conh connection handler
     * @return valid cache ids
     * @throws SQLException
     */
    static Set<String> getValidCacheIds(ConnectionHandler conh) throws SQLException {
        boolean finerLogEnabled = LOGGER.isLoggable(Level.FINER);
        
        // Registrations newer than now minus the timeout, or marked protected, are valid; the
        // default timeout keeps anything touched in the last 24 hours.
        String timestampInPast = 
                new Timestamp(System.currentTimeMillis()-cacheRegistrationTimeout).toString();
        String crTable = 
                DatabaseProperties.getCacheRegistrationTableName(conh);
       
        String sql_postfix = 
                " FROM "+crTable+
                " WHERE ("+"registration_time"+
                    ">='"+timestampInPast+"')"+
                   " OR ("+"is_protected"+"<>0"+")";
        String sql_retrieve = 
                "SELECT "+"cache_id"+
                sql_postfix+" GROUP BY "+"cache_id";
        
        if (finerLogEnabled) {
            LOGGER.log(Level.FINER,
                "\nSQL for selecting valid caches when deleting invalid cache registrations:\n"+
                "  "+sql_retrieve);
        }
        Set<String> temp_caches = Sets.newHashSet();
        CommitableStatement stmt = CommitableStatement.create(conh);
        try{
            ResultSet rs = stmt.executeQuery(sql_retrieve);
            try{
                while(rs.next()) temp_caches.add(rs.getString(1));
            } finally{
                rs.close();
            }//try
        } finally{
            stmt.close();
        }//try
        
        return temp_caches;
    }
    /**
     * Deletes the unprotected cache registrations whose registration time is
     * older than the cache registration timeout.
     * Before that, all the logs related to the expired cache records 
     * are deleted.
     * @param excludedCacheID a cache identifier excluded from the deletion
     * @param conh connection handler
     */
    public static void deleteExpiredCacheRegistrationsAndLogs(
            String excludedCacheID, ConnectionHandler conh) throws SQLException {
        
        boolean finerLogEnabled = LOGGER.isLoggable(Level.FINER);
        
        String timestampInPast = 
                new Timestamp(System.currentTimeMillis()-cacheRegistrationTimeout).toString();
        String crTable = 
                DatabaseProperties.getCacheRegistrationTableName(conh);
        
        String sql_postfix = 
                " FROM "+crTable+
                " WHERE ("+"registration_time"+
                    "<'"+timestampInPast+"')"+
                  " AND ("+"is_protected"+"=0"+")"+
                  " AND "+"cache_id"+"<>'"+escapeSqlLiteral(excludedCacheID)+"'";
        String sql_retrieve = 
                "SELECT "+"cache_id"+
                sql_postfix+" GROUP BY "+"cache_id";
        
        if (finerLogEnabled) {
            LOGGER.log(Level.FINER,
                "\nSQL for selecting temporary caches when deleting expired cache registrations:\n"+
                "  "+sql_retrieve);
        }
        ArrayList<String> temp_caches = new ArrayList<String>();
        CommitableStatement stmt = CommitableStatement.create(conh);
        try{
            ResultSet rs = stmt.executeQuery(sql_retrieve);
            try{
                while(rs.next()) temp_caches.add(rs.getString(1));
            } finally{
                rs.close();
            }//try
        } finally{
            stmt.close();
        }//try

        //removes the logs and the registrations of the expired caches
        if(temp_caches.size()>0) {
            // Removes logs for expired caches with index table properties
            removeLogsForExpiredCaches (conh, temp_caches, true);
            
            // Removes logs for expired caches with non-index table properties
            removeLogsForExpiredCaches(conh, temp_caches, false);
                
            // The registrations are deleted only after their logs, using the same filter, so no
            // log outlives its registration record.
            String sql_delete = 
                    "DELETE "+sql_postfix;
            
            if (finerLogEnabled) {
                LOGGER.log(Level.FINER,"\nSQL for removing cache registrations:\n"+
                                       "  "+sql_delete);
            }
            
            CommitableStatement stmtForDelete = CommitableStatement.create(conh);
            try{
                stmtForDelete.executeUpdate(sql_delete);
            } finally{
                stmtForDelete.close();
            }//try
        }
    }//deleteExpiredCacheRegistrationsAndLogs(String, ConnectionHandler)
    
    /**
     * Updates cache session registration table to set registration time to the
     * given timestamp. 
     * @param cacheID cache ID
     * @param registrationTime time
     * @param conh connection handler
     * @throws SQLException
     */
    static void updateCacheRegistration(String cacheID, 
            long registrationTime, ConnectionHandler conh) throws SQLException {
        
        String timestamp = new Timestamp(registrationTime).toString();
        String crTable = 
                DatabaseProperties.getCacheRegistrationTableName(conh);
        
        String sql = 
                "UPDATE "+crTable+
                  " SET "+"registration_time"+
                  "='"+timestamp+"'"+
                  " WHERE "+"cache_id"+"='"+escapeSqlLiteral(cacheID)+"'";
        
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.log(Level.FINER,
                    "\nSQL for updating registration:\n"+
                    "  "+sql);
        }
        
        CommitableStatement stmt = CommitableStatement.create(conh);
        try{
            stmt.executeUpdate(sql);
        } finally{
            stmt.close();
        }//try
    }//updateCacheRegistration(String, long, ConnectionHandler)
    
    /**
     * Deletes all the records with cache_id in a table associated with
     * log handling in structure caches.
     * @param logTableName name of the log table in the DB
     * @param markID cache_id
     * @param conh connection handler
     * @throws SQLException
     */
    static void deleteMarkedLogRecords(String logTableName, 
            String markID, ConnectionHandler conh) throws SQLException {
        CommitableStatement stmt = CommitableStatement.create(conh);
        String sql = 
                "DELETE FROM "+logTableName+
                " WHERE "+"cache_id"+"='"+escapeSqlLiteral(markID)+"'";
        
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.log(Level.FINER,
                    "\nSQL for deleting marked log records:\n"+
                    "  "+sql);
        }
        
        try{
            stmt.executeUpdate(sql);
        } finally{
            stmt.close();
        }
    }//deleteMarkedLogRecords(String, String, ConnectionHandler)
    
    /**
     * Registers a cache in the cache registration table of the connection.
     * @param cacheID cache id
     * @param permanent whether the cache is permanent
     * @param registrationTime registration time
     * @param conh connection handler
     * @throws SQLException
     */
    private static void tryRegistration(String cacheID, boolean permanent, 
            long registrationTime, ConnectionHandler conh) throws SQLException {   
        String cacheRegisterTableName = 
            DatabaseProperties.getCacheRegistrationTableName(conh);
        String propertyTableName = conh.getPropertyTable();
        
        PrivateCacheRegistrationUtil cru = new PrivateCacheRegistrationUtil(conh);
        cru.registerCache(cacheRegisterTableName, cacheID, permanent, propertyTableName, 
            new java.sql.Timestamp(registrationTime).toString(), false);
    }//tryRegistration(String, boolean, long, ConnectionHandler)
    
	/**
	 * Returns the singleton instance of this class.
	 *
	 * @return singleton instance
	 */
	public static CachePool getInstance() {
		return INSTANCE;
	}//getInstance()

        
	public synchronized void removeCacheFor(String cacheHashKey) {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Removing cache for " + cacheHashKey);
        }
		cacheHash.remove(cacheHashKey);
	}//removeCacheFor()
    
    /**
     * Keys are the repository id, a dot and the table name; the prefix and dot parsing elsewhere
     * depends on this format.
     */
    public static String getCacheHashKey(String repoUUID, String tableName) {
       return repoUUID + "." + tableName;
    }

    /**
     * If there is a cache for the given collection name which is available
     * for deletion and whose timestamp is different from the supplied one,
     * then the cache is removed from the cache pool. Returns the cached
     * image of the given table, or a newly created cache if there was none.
     * @param repoUUID repository id, part of the cache hash key
     * @param tableName name of the collection
     * @param timeStamp last modification time of the mdf table
     * @param cacheFactory factory to create cache from scratch
     * @return cached mdf table
     * @throws PersistenceException
     * @throws DatabaseSearchException
     */
    public synchronized JChemCache getOrCreateCache(
            String repoUUID, String tableName, String timeStamp, 
            JChemCacheFactory cacheFactory) throws PersistenceException, DatabaseSearchException {
        String cacheHashKey = getCacheHashKey(repoUUID, tableName);
        JChemCache dbCache = getCache(cacheHashKey);
        // Pinned or in-memory caches are returned even when their timestamp differs, because they
        // must not be dropped.
        if(dbCache != null && 
                isAvailableForDelete(dbCache)) {
            if(!TableInfo.isEqualTimeStamp(dbCache.getTimestamp(),
                   timeStamp)) {
                // cache is outdated
                removeCacheFor(cacheHashKey);
                if(LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.finer("dbCache is removed " + cacheHashKey);
                }
                dbCache = null;
            }
            
        }
        if (dbCache == null) {
            if(LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Creating cache for " + cacheHashKey);
            }
            // The new cache is put without calling freeMemoryIfNecessary here, so the size limit
            // is not checked in this method.
            dbCache = cacheFactory.createCache();
            put(cacheHashKey, dbCache);
        }
        return dbCache;
    }
    
    public CacheRemovalMethod getCacheRemovalMethod() {
        return cacheRemovalMethod;
    }
    
    public void setCacheRemovalMethod(CacheRemovalMethod cacheRemovalMethod) {
        this.cacheRemovalMethod = cacheRemovalMethod;
    }
    
    /**
     * Gets max cache size in bytes. Caution must be taken as negative value 
     * means not specified.
     * @return max cache size
     */
    long getMaxCacheMemory() {
        // The flag is cleared by both size setters without locking, so a concurrent setter can
        // race with this check; the worst case is one extra recalculation, never a stale limit
        // after the next call.
        if(!maxCacheMemoryCalculated) {
            recalculateMemSize();
            maxCacheMemoryCalculated = true;    
        }
        return maxCacheMemory;
    }

    
    /**
     * Sets the max cache memory explicitly, it will not be recalculated
     * until the size settings change.
     * @param maxCacheMemory max cache memory in bytes, -1 means no limit
     */
    void setMaxCacheMemory(long maxCacheMemory) {
        // Also marks the value as calculated, so the memory settings are not recomputed until a
        // size setter clears the flag.
        this.maxCacheMemory = maxCacheMemory;
        this.maxCacheMemoryCalculated = true;
        if (LOGGER.isLoggable(Level.INFO)){
            LOGGER.info(
                    "setting max cache memory to "+ maxCacheMemory + " is done.");
        }
    }



} //class CachePool
