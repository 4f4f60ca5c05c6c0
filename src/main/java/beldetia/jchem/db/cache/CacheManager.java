package beldetia.jchem.db.cache;

import beldetia.jchem.base.APIEvolutionSupport;
import beldetia.jchem.base.search.MolSetSearchFactory;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.StructureLoadErrorHandler;
import beldetia.jchem.base.storage.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.db.ComposingCacheFactory;
import beldetia.jchem.db.MarkushTableInfo;
import beldetia.jchem.db.jmx.MBeanManager;
import beldetia.util.ConnectionHandler;

import java.util.Comparator;
import java.util.Hashtable;

/**
 * CacheManager class.<br>
 * This is a singleton class to manage JChem search caches
 */
public enum CacheManager implements CacheManagerMBean {

    /**
     * An instance of cache manager
     */
    INSTANCE;

    static {
        // Enum constants are built before this static block runs, so INSTANCE is non-null here;
        // registration happens once, when the class is initialized.
        MBeanManager.register(INSTANCE);
    }

    /**
     * Enumeration of the included caching removal strategies.
     */
    public enum CacheRemovalMethodImplementation implements CacheRemovalMethod {

        /**
         * The least recently used caches are removed.
         * This is the default caching removal method.
         */
        CACHE_REMOVAL_METHOD_LRU,
        /**
         * The oldest loaded caches are removed.
         */
        CACHE_REMOVAL_METHOD_LOADTIME;

        /**
         * Returns the default caching removal method.
         *
         * @return default caching removal method
         */
        public static CacheRemovalMethod getDefaultCacheRemovalMethod() {
            return CACHE_REMOVAL_METHOD_LRU;
        }

        @Override
		public Comparator<JChemCache> getCacheRemovalComparator() {
            // A constant added to this enum without a case here reaches the default branch and
            // throws at call time.
            switch(this){
                case CACHE_REMOVAL_METHOD_LRU:
                    return CacheRemovalComparatorLRU.INSTANCE;
                case CACHE_REMOVAL_METHOD_LOADTIME:
                    return CacheRemovalComparatorLoadTime.INSTANCE;
                default:
                    throw new UnsupportedOperationException("Cache removal method is not supported.");
            }
        }
        
    }
    
    /**
     * Held on the single enum instance, so one value is shared by every caller of INSTANCE.
     */
    private boolean pinCacheDefaultValue = false;
    
    /**
	 * Sets default value for pinned property for the caches.
	 * The default value is false.
	 * 
	 * @param pinCache - the default value for the pinned attribute
	 * 
     */
    public void setPinCacheDefaultValue(boolean pinCache) {
		this.pinCacheDefaultValue = pinCache;
	}
    
    /**
   	 * Returns the default value for pinned property for the caches. 
   	 * The default value is false.
   	 * 
   	 * @return the default value for pinned property for the caches
   	 * 
     */
    public boolean getPinCacheDefaultValue() {
		return pinCacheDefaultValue;
	}
    
    /**
	 * Loads the cache into the memory.
	 * The pinned attribute will be set to the given parameter value. 
	 *	
	 * @param connectionHandler connection to the database
     * @param tableName the name of the table the cache would be created for
     * @param pinCache is the new cache is pinned	
     * @param haltOnError if true, a structure load error stops the loading
     * 
     * @throws Exception problem during loading the cache
	 * 
     */
	public void loadCache(ConnectionHandler connectionHandler, String tableName, boolean haltOnError, boolean pinCache) throws Exception {
		// Non-cartridge load with no linked table; the pinned flag is always set to pinCache.
		loadCache(connectionHandler, tableName, null, null, false, haltOnError, pinCache); 
	}
	
	/**
	 * Loads the cache into the memory.
	 * The pinned attribute will not be modified. 
	 *	
	 * @param connectionHandler connection to the database
     * @param tableName the name of the table the cache would be created for
     * @param haltOnError if true, a structure load error stops the loading
     * 
     * @throws Exception problem during loading the cache
	 * 
     */
    public void loadCache(ConnectionHandler connectionHandler, String tableName, boolean haltOnError) throws Exception {
        // Passes a null pin flag, so an existing pinned state on the cache is left as it is.
        loadCache(connectionHandler, tableName, null, null, false, haltOnError, null); 
    }
    
    /**
	 * Loads the cache into the memory in cartridge mode.
	 * If <code>indexedTable</code> is not null, the cache will be linked to the given table.
	 * 
     * @param connectionHandler connection to the database
     * @param tableName the name of the table the cache should be created for
     * @param indexedTable tableName the name of the table the cache should be linked with. 
     * 		  May be <code>null</code> or empty String.
     * @param indexedColumn the name of the indexed table where the Primary key column of the cache can be found. 
	 *   	  May be <code>null</code> or empty String. 
	 * @param haltOnError if true, a structure load error stops the loading
	 * @param pinCache is the new cache is pinned	 
	 * 
     * @throws Exception problem during loading the cache
	 * 
     */
    public void loadCache(ConnectionHandler connectionHandler, String tableName, 
    		String indexedTable, String indexedColumn, boolean haltOnError, boolean pinCache) throws Exception {
    	// The only public overload that loads in cartridge mode.
    	loadCache(connectionHandler, tableName, indexedTable, indexedColumn, true, haltOnError, pinCache);
    }

	/**
	 * pinCache is tri-state: null leaves the pinned flag alone, true or false sets it.
	 * PersistenceException is converted through APIEvolutionSupport. RuntimeException is rethrown
	 * as is, so it is not wrapped twice. Any other checked exception is wrapped in a
	 * RuntimeException.
	 */
	private <T> void loadCache(ConnectionHandler connectionHandler, String tableName, 
			String indexedTable, String indexedColumn, boolean cartridgeMode, boolean haltOnError, Boolean pinCache) throws Exception {
		try{
            // The same metadata instance goes to the cache factory and to the target collection,
            // so both work on one collection description.
            TargetCollectionMetaData metaData = new CachedTargetCollectionMetaData(
                    PersistenceObjectFactory.createStructureCollectionMetaData(connectionHandler, cartridgeMode, tableName));
            CachePool pool = CachePool.getInstance();
            JChemCache cache = ComposingCacheFactory.createCache(
            		pool,
            		metaData,
            		new ComposingCacheFactory.DefaultJChemCacheFactory(
            				pool,
            				connectionHandler,
            				metaData,
            				MarkushTableInfo.getMarkushDescriptorNames(),
            				pinCache,
            				indexedTable, indexedColumn, true)
            );
            
            // Pinning is applied before loading starts.
            if (pinCache != null) {
				cache.setPinned(pinCache);
			}

            // With haltOnError the load goes through a target collection whose error handler
            // rethrows, so the first structure load error aborts loading. Without it the cache
            // loads itself from the connection.
            if (haltOnError) {
                CurrentTargetCollection tc = MolSetSearchFactory.createTargetCollectionWithErrorHandler(
                        connectionHandler, 
                        metaData,
                        indexedTable, indexedColumn,
                        new StructureLoadErrorHandler() {

                            @Override
                            public void handleStructureLoadingError(final StructureCollectionType collectionType, int id, Exception e) throws Exception {
                                if (haltOnError) {
                                    throw e;
                                }
                            }
                        });
                // The cache must be attached before loadCache so the collection fills this cache.
                tc.setJChemCache(cache);
                tc.loadCache();
                tc.close();
            } else {
            	cache.loadCache(connectionHandler);
            }
        }catch(PersistenceException pe){
            APIEvolutionSupport.throwSQLException(pe);
        }
        catch(RuntimeException re){
        	throw re;
        }
        catch(Exception e){
            throw new RuntimeException(e);
        }
	}
    
    /**
     * Pins a loaded cache for a table.
     * This method will throw an exception if the cache is <b>not</b> loaded.
     * 
     * @see #isCacheLoaded(ConnectionHandler, String)
     * 
     * @param ch connection to the database
     * @param tableName the name of the table the cache is created for 
     *        (it coincides with the table name in the cache identification string)
     *        
	 *
     * @throws Exception <code>IllegalArgumentException</code> if no cache is loaded for the table
     */
    public void pinCache(ConnectionHandler ch, String tableName) throws Exception, IllegalArgumentException {
        // Always looks the table up in non-cartridge mode.
        pinCache(ch, tableName, false, true);
    }
    
    /**
     * Unpins a loaded cache for a table.
     * This method will throw an exception if the cache is <b>not</b> loaded.
     * 
     * @see #isCacheLoaded(ConnectionHandler, String)
     * 
     * @param ch connection to the database
     * @param tableName the name of the table the cache is created for 
     *        (it coincides with the table name in the cache identification string)
     *        
	 *
     * @throws Exception <code>IllegalArgumentException</code> if no cache is loaded for the table
     */
    public void unpinCache(ConnectionHandler ch, String tableName) throws Exception, IllegalArgumentException {
        // Always looks the table up in non-cartridge mode.
        pinCache(ch, tableName, false, false);
    }

    
    /**
     * Finds a cache for a table
     * @param ch the connection to database
     * @param tableName the table name
     * @param cartridgeMode whether the table is accessed in cartridge mode
     *
     * @return a Cache instance for the table name if it exists in the Cache Pool, null otherwise 
     */
    public JChemCache findCache(ConnectionHandler ch, String tableName, boolean cartridgeMode) throws PersistenceException {
    	// Building the metadata needs the database, so a lookup alone can throw
    	// PersistenceException. The pool key combines the repository UUID and the qualified
    	// collection name. The same table name in another repository gives a different key.
    	TargetCollectionMetaData metaData = 
    			new CachedTargetCollectionMetaData(
    					PersistenceObjectFactory.createStructureCollectionMetaData(ch, cartridgeMode, tableName));
    	String hashKey = CachePool.getCacheHashKey(
    			metaData.getRepositoryMetaDataUUID(), metaData.getQualifiedCollectionName());
        return CachePool.getInstance().getCache(hashKey);
    }

    /**
     * Pins or unpins a loaded cache for a table.
     * This method will throw an exception if the cache is <b>not</b> loaded.
     * 
     * @see #isCacheLoaded(ConnectionHandler, String)
     * @see #pinCache(ConnectionHandler, String)
     * @see #unpinCache(ConnectionHandler, String)
     * 
     * @param ch connection to the database
     * @param tableName the name of the table the cache is created for 
     *        (it coincides with the table name in the cache identification string)
     * @param cartridgeMode whether the table is accessed in cartridge mode
     * @param set if <code>true</code> the cache will be pinned, if <code>false</code> the cache will be unpinned. 
     *
     * @throws Exception <code>IllegalArgumentException</code> if no cache is loaded for the table
     */
    private void pinCache(ConnectionHandler ch, String tableName, boolean cartridgeMode, boolean set) throws Exception, IllegalArgumentException {
        // Only PersistenceException is converted; the IllegalArgumentException for a missing cache
        // reaches the caller unchanged.
        try{
            JChemCache cache = findCache(ch, tableName, cartridgeMode);
            if (cache != null) {
                cache.setPinned(set);
            } else {
                throw new IllegalArgumentException("No cache is loaded for this table: " + tableName);
            }
        }catch(PersistenceException pe){
            APIEvolutionSupport.throwSQLException(pe);
        }
    }
    
    public CacheRemovalMethod getCacheRemovalMethod() {
        return CachePool.getInstance().getCacheRemovalMethod();
    }
    
    /**
     * Changes the pool-wide setting, so it affects removal for every cache in the pool.
     */
    public void setCacheRemovalMethod(CacheRemovalMethod removalMethod) {
        CachePool.getInstance().setCacheRemovalMethod(removalMethod);
    }
    
    /**
     * Unloads  a Cache for specified table from CachePool
     * @param ch the connection to database
     * @param tableName the table name
     * @param cartridgeMode whether the table is accessed in cartridge mode
     * @param failIfNoCachePresent if true, an exception will be thrown if there is no loaded cache for the given table 
     * @throws PersistenceException if the table metadata cannot be retrieved
     */
    public void unloadCache(ConnectionHandler ch, String tableName, boolean cartridgeMode, boolean failIfNoCachePresent) 
    		throws PersistenceException {
        // Removal uses the key stored on the found cache, so it matches the pool entry exactly.
        JChemCache cache = findCache(ch, tableName, cartridgeMode);
        if (cache != null) {
            CachePool.getInstance().removeCacheFor(cache.cacheHashKey);
        } else if (failIfNoCachePresent) {
            throw new IllegalArgumentException("No cache is loaded for this table: " + tableName); 
        }
    }
    
    /**
     * Unloads the cache for specified table from the CachePool
     * 
     * @see #isCacheLoaded(ConnectionHandler, String) 
     * @param ch the connection to the database
     * @param tableName the table name
     *
     * @throws Exception <code>IllegalArgumentException</code> if no cache is loaded for the table
     */
    public void unloadCache(ConnectionHandler ch, String tableName) throws Exception, IllegalArgumentException {
    	try {
    		// Non-cartridge lookup that fails when no cache is present.
    		unloadCache(ch, tableName, false, true);
    	} catch (PersistenceException e) {
    		APIEvolutionSupport.throwSQLException(e);
    	}
    }
    
    /**
     * Checks whether a cache is loaded for a specified table. 
     * @param connection the connection to the database
     * @param tableName the name of the table to check whether a cache is loaded for.
     * @return true if a cache is loaded for the given table.
     * @throws Exception error while checking the cache.
     */
    public boolean isCacheLoaded(ConnectionHandler connection, String tableName) throws Exception {
        // A cache still being loaded is in the pool but returns false here. isCacheLoadStarted
        // returns true for it.
        JChemCache cache = findCache(connection, tableName, false);
        return cache != null && cache.isLoaded();
    } 

    /**
     * Checks whether a cache loading is started for a specified table. 
     * @param connection the connection to the database
     * @param tableName the name of the table to check whether a cache loading is started for.
     * @return true if a cache exists in the cache pool for the given table,
     * whether its loading is in progress or finished.
     * 
     * @throws Exception error while checking the cache.
     */
    public boolean isCacheLoadStarted(ConnectionHandler connection, String tableName) throws Exception {
    	return findCache(connection, tableName, false) != null;
    } 

    /**
     * Sets maximum cache size
     * @param maxCacheSizeMb maximum cache size in megabytes
     */
    public void setMaxCacheSize(int maxCacheSizeMb) {
        // Value is in megabytes, e.g. 512 means 512 MB.
        CachePool.getInstance().setMaxCacheSizeMB(maxCacheSizeMb);
    }

    /**
     * Sets minimum non-cached memory
     * @param minNonCachedMemoryMb minimum non-cached memory in megabytes.
     */
	public void setMinNonCachedMemory(int minNonCachedMemoryMb) {
        // Value is in megabytes.
        CachePool.getInstance().setMinFreeMemMB(minNonCachedMemoryMb);
	}

	/**
     * Returns a hashtable that contains the cache identification string and it's estimated memory usage as key value.
     * @return the hashtable that contains the cache identification string and it's estimated memory usage as key value
     */
    public Hashtable<String, Long> getCachedTables() {
        // The caller gets its own table, so changing it does not alter the pool. Hashtable rejects
        // null keys and values, so putAll throws NullPointerException if the pool map holds one.
        Hashtable<String, Long> r = new Hashtable<String, Long>();
        r.putAll(CachePool.getInstance().getCachedTables(true));
        return r;
    }
      
    /**
     * Clears the Cache.
     */
    public void clearCache() {
        CachePool.getInstance().clear();
    }
	
	/**
     * Sets the default Cache expiration time
     * @param hours time to live in hours
     */
    public void setCacheExpirationTime(final double hours){
    	// Fractional hours are accepted, e.g. 0.25 is 15 minutes.
    	CachePool.getInstance().setExpirationTime(hours);
    }
    
}
