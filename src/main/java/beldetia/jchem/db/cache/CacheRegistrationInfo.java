/*
 * Immutable holder for one registration row: the cache id, whether the registration is protected
 * (permanent), and the registration time kept as the raw string read from the database.
 */
package beldetia.jchem.db.cache;

public class CacheRegistrationInfo {
    
    

    private String cacheId;
    private boolean permanentCacheId;
    private String timestamp;
    
    public CacheRegistrationInfo(String cacheId, boolean permanentCacheId, String timestamp) {
        this.cacheId = cacheId;
        this.permanentCacheId = permanentCacheId;
        this.timestamp = timestamp;
    }

    public String getCacheId() {
        return cacheId;
    }

    public boolean isPermanentCacheId() {
        return permanentCacheId;
    }

    public String getTimestamp() {
        return timestamp;
    }
    
    /**
     * The timestamp is printed on its own line without a label, unlike the two fields before it.
     */
    public String toString() {
        return 
                "cacheId: " + cacheId +
                "\npermanentCacheId: " + permanentCacheId +
                "\n" + timestamp;
    }

    
}
