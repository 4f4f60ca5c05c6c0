package beldetia.jchem.db;

import beldetia.jchem.db.cache.CacheRegistrationBase;
import beldetia.jchem.db.cache.PrivateCacheRegistrationUtil;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Utility class for cache registration/unregistration.
 *
 * It can be used to manipulate with registered cache-id-s in the repository.
 * All operations are delegated to <tt>PrivateCacheRegistrationUtil</tt>.
 */
public class CacheRegistrationUtil extends CacheRegistrationBase {

    /**
     * Property name used to configure the sensitive mode of cache registration.
     */
    public static final String PROP_CACHE_REGISTRATION_SENSITIVITY = "cache.registration_sensitivity";

    /**
     * Value for cache.registration_sensitivity denoting true sensitivity.
     */
    public static final String CACHE_REGISTRATION_SENSITIVITY_EXCEPTION = "EXCEPTION";

    /**
     * Value for cache.registration_sensitivity denoting half-sensitivity (only log exception stack traces)
     */
    public static final String CACHE_REGISTRATION_SENSITIVITY_LOG = "LOG";

    /**
     * Value for cache.registration_sensitivity denoting "non-sensitivity".
     */
    public static final String CACHE_REGISTRATION_SENSITIVITY_NONE = "NONE";

    /**
     * Receives every instance-level operation; this class adds no behaviour of its own.
     */
    private PrivateCacheRegistrationUtil delegate;


    /**
     * Constructs a registration utility working on the connection of the given handler.
     */
    public CacheRegistrationUtil(ConnectionHandler conh) throws SQLException {
        // The base class and the delegate are both built from the same handler, so they share its
        // connection and property table.
        super(conh.getConnection(), conh.getPropertyTable());
        delegate = new PrivateCacheRegistrationUtil(conh);
    }

    /**
     * Registers or updates an automatically generated cache-id for a temporary cache.
     */
    public void registerCache() throws SQLException {
        delegate.registerCache();
    }

    /**
     * Registers or updates the provided cache-id for a permanent cache
     */

    public void registerPermanentCache(String cacheID) throws SQLException {
        delegate.registerPermanentCache(cacheID);
    }


    /**
     * Registers the cache-id if not registered before, or update the timestamp if well-known.
     *
     * @param registerTablename  Registered table name.
     * @param cacheID            The new cache-id to register/update.
     * @param permanent          true if the cacheID should be handled as a permanent one.
     * @param propertyTableName  Registered property table name.
     * @param timestamp          When the cache-id was (re)registered.
     * @param updateTimestamp    Whether the timestamp should be updated as well.
     */
    void registerCache(String registerTablename, String cacheID, boolean permanent, String propertyTableName, String timestamp, boolean updateTimestamp) throws SQLException {
        // Package-private overload with explicit table names, for callers that work outside the
        // handler's own registration and property tables.
        delegate.registerCache(registerTablename, cacheID, permanent, propertyTableName, timestamp, updateTimestamp);
    }


    /**
     * Un-registers the cache in the current session.
     */
    public void unRegisterCache() throws SQLException {
        delegate.unRegisterCache();
    }


    /**
     * Un-registers the provided cache-id.
     *
     * @param cacheID The cache-id to unregister.
     */
    public void unRegisterCache(String cacheID) throws SQLException {
        delegate.unRegisterCache(cacheID);
    }


    /**
     * Un-registers a cache.
     *
     * @param registerTablename Registered table name.
     * @param cacheID           the cache to unregister.
     * @param propertyTablename Registered property table name.
     */
    void unRegisterCache(String registerTablename, String cacheID, String propertyTablename) throws SQLException {
        // Package-private counterpart of the registration overload; takes the same explicit table
        // names.
        delegate.unRegisterCache(registerTablename, cacheID, propertyTablename);
    }


    /**
     * Updates the validity timestamp.
     *
     * @throws java.sql.SQLException
     */

    void updateValidityTimestamp(String timestamp) throws SQLException {
        delegate.updateValidityTimestamp(timestamp);
    }


    /**
     * Updates the validity timestamp.
     *
     * @param c a valid opened connection
     * @throws java.sql.SQLException
     */

    void updateValidityTimestamp(String timestamp, Connection c) throws SQLException {
        // Uses the supplied connection instead of the handler's, so the caller decides which
        // connection and transaction the timestamp write uses.
        delegate.updateValidityTimestamp(timestamp, c);
    }


    /**
     * Timestamp helpers take an explicit connection and pass it through unchanged.
     */
    protected boolean timestampExists(Connection c) throws SQLException {
        return delegate.timestampExists(c);
    }

    /**
     * Gets the already registered cache-id-s
     */
    public List<String> getRegisteredCacheIDs() throws SQLException {
        return delegate.getRegisteredCacheIDs();
    }


    /**
     * Check if the cache-id is already registered
     *
     * @param cacheID
     */
    public boolean isCacheIDRegistered(String cacheID) throws SQLException {
        return delegate.isCacheIDRegistered(cacheID);
    }


    protected String getTimestamp(Connection c) throws SQLException {
        return delegate.getTimestamp(c);
    }

    protected void addTimestamp(String timestamp, Connection c) throws SQLException {
        delegate.addTimestamp(timestamp, c);
    }

    protected void updateTimestamp(String timestamp, Connection c) throws SQLException {
        delegate.updateTimestamp(timestamp, c);
    }


    /**
     * Method responsible for the generation of the random ID.
     *
     * @return
     */
    public static String generateRandomID() {
        // Static members act on state kept by PrivateCacheRegistrationUtil, not on any instance of
        // this class.
        return PrivateCacheRegistrationUtil.generateRandomID();
    }


    public static void setPermanentCacheID(String cacheIdentifier) throws IllegalArgumentException {
        // May throw IllegalArgumentException for an identifier the delegate rejects.
        PrivateCacheRegistrationUtil.setPermanentCacheID(cacheIdentifier);
    }

    public static String getCacheID() {
        return PrivateCacheRegistrationUtil.getCacheID();
    }

    public static boolean isPermanent() {
        return PrivateCacheRegistrationUtil.isPermanent();
    }


    /**
     * Clears the process-wide cache ID held by the delegate, which affects every user of it.
     */
    public static void resetCacheID() {
        PrivateCacheRegistrationUtil.resetCacheID();
    }

    public static void setRowIdNeeded(boolean rowIdNeeded) {
        PrivateCacheRegistrationUtil.setRowIdNeeded(rowIdNeeded);
    }

    public static boolean isRowIdNeeded() {
        return PrivateCacheRegistrationUtil.isRowIdNeeded();
    }


}
