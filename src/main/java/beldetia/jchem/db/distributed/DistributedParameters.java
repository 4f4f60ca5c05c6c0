/*
 * Holds one process-wide, mutable set of switches for distributed search: a master flag that says
 * whether distribution is on, and four sub-switches. The sub-switches say whether cache loading,
 * search and indexing on nodes use a database connection, and whether indexing runs on the nodes.
 * Each switch has a plain getter and setter, and isConnectionUsedEverywhere combines three of
 * them.
 */
package beldetia.jchem.db.distributed;

/**
 * Indicates whether distributed search is on and if yes switches on/off different aspects of the distribution. 
 *
 */
public enum DistributedParameters {

    /**
     * Singleton object
     */
    INSTANCE;
    
    /**
     * Starts off, while the four sub-switches below all start true.
     */
    private boolean distributed                = false; 
    private boolean loadCacheUsesConnectionOnNodes = true;
    private boolean searchUseConnection = true;
    private boolean indexingOnNodes            = true;
    private boolean indexingUseConnection = true;

    public boolean isDistributed() {
        return distributed;
    }

    public void setDistributed(boolean distributed) {
        this.distributed = distributed;
    }
    
    

    public boolean isLoadCacheUsesConnectionOnNodes() {
        return loadCacheUsesConnectionOnNodes;
    }

    public void setLoadCacheUsesConnectionOnNodes(boolean loadCacheUsesConnectionOnNodes) {
        this.loadCacheUsesConnectionOnNodes = loadCacheUsesConnectionOnNodes;
    }

    public boolean isSearchUseConnection() {
        return searchUseConnection;
    }

    public void setSearchUseConnection(boolean searchUseConnection) {
        this.searchUseConnection = searchUseConnection;
    }

    public boolean isIndexingOnNodes() {
        return indexingOnNodes;
    }
    
    public void setIndexingOnNodes(boolean indexingOnNodes) {
       this.indexingOnNodes = indexingOnNodes;
    }
    
    public boolean isIndexingUseConnection() {
        return indexingUseConnection;
    }
    
    public void setIndexingUseConnection(boolean indexingUseConnection) {
        this.indexingUseConnection = indexingUseConnection;
    }
    
    /**
     * True only when the cache-loading, search and indexing connection switches are all true.
     * Neither distributed nor indexingOnNodes is consulted, so with the defaults this returns true
     * even while distribution is off.
     */
    public boolean isConnectionUsedEverywhere(){
        return isLoadCacheUsesConnectionOnNodes() 
                && isSearchUseConnection() 
                && isIndexingUseConnection();
    }
}
