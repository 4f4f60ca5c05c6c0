package beldetia.jchem.base.storage.impl.sql.search;

/**
 * Result types of cache load.
 */
public enum CacheStatus {
    /**
     * Cache loaded successfully.
     */
    STATUS_LOADED,
    /**
     * Cache already up-to-date.
     */
    STATUS_UPDATED,
    /**
     * Serious problems occurred during cache load.
     */
    STATUS_UNSUCCESFUL,
    /**
     * Cache could not be loaded because no space was left on the heap.
     */
    STATUS_OUT_OF_MEMORY
}
