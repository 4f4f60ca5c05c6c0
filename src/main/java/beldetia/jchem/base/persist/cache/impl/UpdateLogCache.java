package beldetia.jchem.base.persist.cache.impl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Fixed-size ring buffer of the most recent change-log entries, holding the type code and record
 * ID of each.
 */
public class UpdateLogCache {

    /**
     * Maximum number of updates kept in the cache.
     */
    private static final int UPDATE_LOG_CACHE_SIZE   = 10000;
    /** Separator used to separate the IDs. */
    public static final String ID_SEPARATOR   = ";";
    /** Number of ids to use append the id list to the text */
    public static final int IDS_NO_TO_BUFFER = 10;
    /** Log message text for an update operation. */
    public static final String LOG_TEXT_UPDATE  = "Update:";
    /** Log message text for a bigger number of update operations. */
    public static final String LOG_TEXT_UPDATES = "Updates";
    /** Log message text for a deletion operation. */
    public static final String LOG_TEXT_DELETE  = "Deleted:";
    /** Log message text for a bigger number of deletion operations. */
    public static final String LOG_TEXT_DELETES = "Deletes";
    /** Log message text for an insertion operation. */
    public static final String LOG_TEXT_INSERT  = "Insert:";
    /** Log message text for a bigger number of insertion operations. */
    public static final String LOG_TEXT_INSERTS = "Inserts";
    /** Internal code for update operation */
    public static final byte CACHE_TYPE_UPDATE      = 0;
    /** Internal code for (multiple) updates operation */
    public static final byte CACHE_TYPE_UPDATES     = 1;
    /** Internal code for record deletion operation */
    public static final byte CACHE_TYPE_DELETE      = 2;
    /** Internal code for (multiple) records deletion operation */
    public static final byte CACHE_TYPE_DELETES     = 3;
    /** Internal code for new record insertion. */
    public static final byte CACHE_TYPE_INSERT      = 4;
    /** Internal code for (multiple) new record insertion. */
    public static final byte CACHE_TYPE_INSERTS     = 5;

    /**
     * Stores type of update performed (value is one of update/delete/insert codes). Size is cacheSize.
     */
    private byte[] updateTypeCache   = new byte[UPDATE_LOG_CACHE_SIZE];
    /**
     * Stores recordID where update is performed. Size is cacheSize.
     */
    private int[] updateIDCache     = new int[UPDATE_LOG_CACHE_SIZE];
    /**
     * Points to the position where the next update info is to be stored.
     */
    private int cacheIndex = 0;

    /**
     * Stores the number of logged updates
     */
    private int cachedUpdates = 0;

    /**
     * Once full, the oldest entry is overwritten; cachedUpdates stops at the capacity of 10000
     * while cacheIndex wraps to 0.
     */
    public void storeUpdate(byte type, int id) {
        updateTypeCache[cacheIndex] = type;
        updateIDCache[cacheIndex] = id;
        cacheIndex = (cacheIndex + 1) % UPDATE_LOG_CACHE_SIZE; // Round back to 0 if cacheSize is reached.
        if (cachedUpdates < UPDATE_LOG_CACHE_SIZE) {
            cachedUpdates++;
        }
    }

    /**
     * Reads slots 0..cachedUpdates-1 in slot order, so after wrap-around the entries are not in
     * chronological order. pstmt parameter 1 is the log text and parameter 2 the cache name.
     */
    public void logsForNewCaches(List<String> caches, PreparedStatement pstmt) throws SQLException {
        /* Writes the cached updates (at most UPDATE_LOG_CACHE_SIZE) into the change log
         * of each of the given caches. Deletions are not logged.
         */

        for (int i = 0; i < cachedUpdates; i++) {
            // Passing false makes delete entries yield null, so they are skipped.
            String updateInfo = createLogInfo(updateTypeCache[i], updateIDCache[i], false);
            // Inserting a single update
            if ((updateInfo != null) && (caches.size() > 0)) {
                pstmt.setString(1, updateInfo);
                for (int j = 0; j < caches.size(); j++) {
                    pstmt.setString(2, caches.get(j));
                    pstmt.addBatch();
                }
                // One batch per cached entry, covering every cache name. With an empty cache list
                // nothing is written.
                pstmt.executeBatch();
            }
        }
    }

    /** Function creates basic logging information for a change log entry.
     * rID is only used in cases where we want to log individual changes, not overflows.
     */
    public static String createLogInfo(byte updateCode, int rID, boolean supportDelete) {
        // Single-entry codes append the record ID, e.g. (CACHE_TYPE_UPDATE, 42) gives "Update:42";
        // plural codes ignore rID. Unknown codes, and delete codes without supportDelete, give
        // null.
        switch (updateCode) {
        case CACHE_TYPE_UPDATE:
            return LOG_TEXT_UPDATE + rID;
        case CACHE_TYPE_UPDATES:
            return LOG_TEXT_UPDATES;
        case CACHE_TYPE_DELETE:
            if (supportDelete) {
                return LOG_TEXT_DELETE + rID;
            }
            break;
        case CACHE_TYPE_DELETES:
            if (supportDelete) {
                return LOG_TEXT_DELETES;
            }
            break;
        case CACHE_TYPE_INSERT:
            return LOG_TEXT_INSERT + rID;
        case CACHE_TYPE_INSERTS:
            return LOG_TEXT_INSERTS;
        default:
        }
        return null;
    }
}
