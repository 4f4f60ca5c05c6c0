package beldetia.jchem.base.storage.cache;

import beldetia.common.util.IntVector;

/**
 * Unmodifiable data class representing the actual structural changes that must be done after reading the data from the log table.
 * 
 */
public class CacheChanges {
    
    /**
     * The vectors are stored as passed, with no copy, so changes the caller makes later show
     * through; none may be null, or hasAnyChange fails.
     */
    public CacheChanges(IntVector updates, IntVector inserts, IntVector deletes, 
            boolean loadByComparingIDList, boolean loadAll) {
        this.updates = updates;
        this.inserts = inserts;
        this.deletes = deletes;
        this.loadByComparingIDList = loadByComparingIDList;
        this.loadAll = loadAll;
    }
    
    private IntVector updates;
    private IntVector inserts;
    private IntVector deletes;
    private boolean loadByComparingIDList;
    private boolean loadAll;
    
    /**Returns the updated records' ids. */
    public IntVector getUpdates() {
        return updates;
    }
    /**Returns the ids of inserted records. */
    public IntVector getInserts() {
        return inserts;
    }
    /** Returns the ids of deleted records. */
    public IntVector getDeletes() {
        return deletes;
    }
    
    /**
     * Returns true if the log table is inconsistent with the main table,
     * the caching process shall compare the entries of the cache and the physical table. 
     * (All cache records with ids that don't exist in the physical table must be removed
     * and the existing records must NOT be loaded again.)
     */
    public boolean isLoadByComparingIDList() {
        return loadByComparingIDList;
    }
    
    /**
     * Returns true if every structure in the table must be reloaded.
     */
    public boolean isLoadAll() {
        return loadAll;
    }

    /**
     * Only the three id lists are examined; a set loadAll or loadByComparingIDList flag alone does
     * not count as a change.
     */
    public boolean hasAnyChange() {
        return !deletes.isEmpty() || !updates.isEmpty() || !inserts.isEmpty();
    }

}
