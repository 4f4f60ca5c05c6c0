package beldetia.jchem.db.cache;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registers and unregisters caches in the cache registration table and
 * maintains the cache validity timestamp in the property table.
 *
 */
public class PrivateCacheRegistrationUtil extends CacheRegistrationBase {

    private static final Logger logger = Logger.getLogger(PrivateCacheRegistrationUtil.class.getName());


    /**
     * The property for setting the sensitivity to cache registration errors.
     */
    public static final String PROP_CACHE_REGISTRATION_SENSITIVITY = "cache.registration_sensitivity";

    /**
     * Raise exception on cache registration errors. This is the default.
     */
    public static final String CACHE_REGISTRATION_SENSITIVITY_EXCEPTION = "EXCEPTION";

    /**
     * Do not raise cache registration errors.
     */
    public static final String CACHE_REGISTRATION_SENSITIVITY_LOG = "LOG";

    /**
     * Ignore cache registration errors.
     */
    public static final String CACHE_REGISTRATION_SENSITIVITY_NONE = "NONE";

    /**
     * The ID of this cache.
     */
    protected static String cacheID = generateRandomID();

    /**
     * Whether to use a permanent cache or not.
     */
    protected static boolean permanent = false;

    /**
     * Static as well, so the switch applies to all instances.
     */
    private static boolean rowIdNeeded = false;
    
    private ConnectionHandler conh = null;
    
    public PrivateCacheRegistrationUtil(ConnectionHandler conh) throws SQLException {
        super(conh.getConnection(), conh.getPropertyTable());
        this.conh = conh;
    }

    /**
     * Registers the cache in the registration table.
     * Update the timestamp as well.
     */
    public void registerCache() throws SQLException {
        registerCache(cacheTable, cacheID, permanent, propertyTable,
                        new Timestamp(System.currentTimeMillis()).toString(), true);
    }

    /**
     * Registers the cache in the registration table as a permanent one and
     * sets the cache ID.
     * Update the timestamp as well.
     * @param cacheID the permanent cache ID.
     * @see #setPermanentCacheID
     */
    public void registerPermanentCache(String cacheID) throws SQLException {
        // Only the shared ID changes here; the permanent flag keeps its previous value even though
        // this row is registered as protected.
        PrivateCacheRegistrationUtil.cacheID = cacheID;
        registerCache(cacheTable, cacheID, true, propertyTable,
                        new Timestamp(System.currentTimeMillis()).toString(), true);
    }

    /**
     * Registers the cache in the registration table.
     *
     * @param registerTablename the cache registration table name.
     * @param cacheID the cache ID to register.
     * @param permanent is this a permanent cache?
     * @param propertyTableName the name of the property table.
     * @param timestamp the timestamp to register with this cache.
     * @param updateTimestamp whether to update the validity timestamp as well.
     */
    public void registerCache(String registerTablename, String cacheID,
                              boolean permanent, String propertyTableName,
                              String timestamp, boolean updateTimestamp)
            throws SQLException {

        String sql = getCacheRegisterer(registerTablename, cacheID, timestamp, permanent);

        Connection c = null;
        boolean ownConnection = false;

        // The caller's connection is used only if each statement commits on its own or the handler
        // may commit it. Otherwise a separate login is opened, so the commit below does not touch
        // the caller's open transaction.
        if (con.getAutoCommit() || conh.isCommitable()) {
            c = con;
        } else if (conh.getUrl() != null && DatabaseOptions.getDBMSType(con) != DatabaseOptions.MYSQL) {
            ownConnection = true;
            c = DriverManager.getConnection(
                        conh.getUrl(), conh.getLoginName(), conh.getPassword());
        } else {
            throw new CacheRegistrationException(
                    CacheRegistrationException.Reason.CONNECTION_MUST_BE_INTRANSACTION_OR_COMMITTABLE);
        }

        Statement stmt = c.createStatement();

        if (logger.isLoggable(Level.FINER))
            logger.log(Level.FINER, "\nSQL for cache registration:\n  "+sql);

        try {
            stmt.execute(sql);

            // The validity timestamp is written only after the registration row is inserted, and
            // within the same commit step.
            if (updateTimestamp)
                updateValidityTimestamp(timestamp, c);

            // Connections in autocommit mode have already committed each statement.
            if (!c.getAutoCommit())
                c.commit();

        } catch (SQLException e) {
            // How do we react?
            DatabaseProperties dp =
                new DatabaseProperties(conh, false);
            // Read only after a failure. A missing property or EXCEPTION (any case) rethrows. LOG,
            // NONE or any other value drops the error without logging it here.
            String sensitivity = dp.getProperty(PROP_CACHE_REGISTRATION_SENSITIVITY);

            if (sensitivity == null ||
                sensitivity.equalsIgnoreCase(CACHE_REGISTRATION_SENSITIVITY_EXCEPTION)) {
                // default behaviour, raise exception.
                throw e;
            } // any other sensitivity - go on without raising the error.

        } finally {
            stmt.close();
            // Only a connection opened by this method is closed; the caller's connection is left
            // open.
            if (ownConnection && c != null) {
                c.close();
            }
        }

    }

    /**
     * Removes the cache from the registration table.
     */
    public void unRegisterCache() throws SQLException {
        unRegisterCache(cacheTable, cacheID, propertyTable);
    }

    /**
     * Removes the given cache from the registration table.
     */
    public void unRegisterCache(String cacheID) throws SQLException {
        unRegisterCache(cacheTable, cacheID, propertyTable);
    }

    /**
     * Removes the cache from the registration table.
     *
     * @param registerTablename the cache registration table name.
     * @param cacheID the cache ID to unregister.
     * @param propertyTablename the name of the property table.
     */
    public void unRegisterCache(
            String registerTablename, String cacheID, String propertyTablename)
            throws SQLException {

    	// Unlike registration, this always goes through the handler's committable statement and
    	// opens no separate connection.
    	CommitableStatement stmt = CommitableStatement.create(conh);
        String sql = getCacheUnregisterer(registerTablename, cacheID);

        if (logger.isLoggable(Level.FINER))
            logger.log(Level.FINER, "\nSQL for cache unregistration:\n  "+sql);
        
        try {
            stmt.execute(sql);
        } finally {
            stmt.close();
        }

        // Only updates the timestamp. If no timestamp row exists, nothing is inserted.
        updateTimestamp(new Timestamp(System.currentTimeMillis()).toString(), con);

        ArrayList<String> del_id = new ArrayList<String>();
        del_id.add(cacheID);

        // Logs for the removed ID are cleared for both flag values.
        CachePool.removeLogsForExpiredCaches(conh, del_id, false);
        CachePool.removeLogsForExpiredCaches(conh, del_id, true);
    }

    /**
     * Adds a new timestamp to the property table. If there is a timestamp present, it gets
     * updated to the given value.
     *
     * @param timestamp the timestamp string to set.
     */
    public void updateValidityTimestamp(String timestamp) throws SQLException {
        updateValidityTimestamp(timestamp, con);
    }

    /**
     * Adds a new timestamp to the property table. If there is a timestamp present, it gets
     * updated to the given value.
     *
     * @param timestamp the timestamp string to set.
     * @param c the connection to use
     */
    public void updateValidityTimestamp(String timestamp, Connection c)
            throws SQLException {

        // Inserts a row when none exists and updates it otherwise. Each failure is logged with the
        // step that failed, then rethrown.
        boolean newIsNeeded = false;

        try {
            newIsNeeded = !timestampExists(c);

        } catch (SQLException sqlException) {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("The timestamp couldn't be checked in " + propertyTable);
            throw sqlException;
        }

        if (newIsNeeded) {
            try {
                addTimestamp(timestamp, c);
            } catch (SQLException sqlException) {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning("The timestamp couldn't be added in " + propertyTable);
                throw sqlException;
            }

        } else {
            try {
                updateTimestamp(timestamp, c);
            } catch (SQLException sqlException) {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning("The timestamp couldn't be updated in " + propertyTable);
                throw sqlException;
            }
        }
    }

    /**
     * Checks if a timestamp record exists in the property table.
     *
     * @param c the JDBC connection to use.
     * @return True if there is a timestamp defined.
     */
    public boolean timestampExists(Connection c) throws SQLException {

        // A row whose value is SQL NULL also reads as null, so it counts as missing and another
        // row would be inserted.
        return getTimestamp(c) != null;
    }

    public List<String> getRegisteredCacheIDs() throws SQLException {

        // search for cache_id
        if (logger.isLoggable(Level.FINER))
            logger.log(Level.FINER, "\nCall to CacheRegistrationBase.getCacheRegistrationInfos()");

        List<CacheRegistrationInfo> cri = getCacheRegistrationInfos();

        List<String> ret =
            new ArrayList<String>();

        // One ID per registration entry, in the order returned. Duplicates are kept.
        for (CacheRegistrationInfo cacheRegistrationInfo : cri) {
            ret.add(cacheRegistrationInfo.getCacheId());
        }

        return ret;
    }

    public boolean isCacheIDRegistered(String cacheID) throws SQLException {

        // The ID is bound as a parameter, so it needs no escaping.
        final String sql = "SELECT "+"cache_id"+
        " FROM " + cacheTable + " WHERE "+"cache_id"+" = ?";
        
        if (logger.isLoggable(Level.FINER))
            logger.log(Level.FINER, "\nSQL for checking existence of registered cache ID " +
                    cacheID + ":\n" + sql);

        CommitablePreparedStatement pstmt = CommitablePreparedStatement.create(conh, sql);

        try {
            pstmt.setString(1, cacheID);
            ResultSet rs = pstmt.executeQuery();

            try {
                // True when at least one row matches.
                return rs.next();
            } finally {
                rs.close();
            }
        } finally {
            pstmt.close();
        }
    }

    public String getTimestamp(Connection c) throws SQLException {

        String ret = null;
        CommitableStatement stmt = c != con ? new CommitableStatement(c, false)
                : CommitableStatement.create(conh);
        try {
            String sql = getTimestampReader();

            if (logger.isLoggable(Level.FINER))
                logger.log(Level.FINER, "\nSQL for checking existence of timestamp:\n" + sql);

            ResultSet rs = stmt.executeQuery(sql);

            try {
                // Only the first row is read. If there are several, which one depends on the
                // database.
                if (rs.next()) {
                    ret = rs.getString(1);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return ret;
    }

    public void addTimestamp(String timestamp, Connection c) throws SQLException {

    	CommitableStatement stmt = c != con ? new CommitableStatement(c, false)
                : CommitableStatement.create(conh);
        String sql = getTimestampInserter(timestamp);

        if (logger.isLoggable(Level.FINER))
            logger.log(Level.FINER, "\nSQL for adding timestamp:\n" + sql);

        try {
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
    }

    public void updateTimestamp(String timestamp, Connection c) throws SQLException {

    	CommitableStatement stmt = c != con ? new CommitableStatement(c, false)
                : CommitableStatement.create(conh);
        String sql = getTimestampUpdater(timestamp);

        if (logger.isLoggable(Level.FINER))
            logger.log(Level.FINER, "\nSQL for updating timestamp:\n" + sql);

        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }

    // PRIVATE METHODS

    /**
     * Doubles single quotes so the value can be embedded in a quoted SQL literal.
     */
    private static String escapeSqlLiteral(String value) {
        // For example, a'b becomes a''b. Null stays null and StringBuilder then appends the text
        // null, giving the literal 'null'.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Table names are inserted as given; only the values are escaped. The flag is written as 1 or
     * 0. Example: INSERT INTO t (cache_id, registration_time, is_protected)  VALUES ('id', 'ts',
     * 1).
     */
    private String getCacheRegisterer(String registerTablename,
                                      String cacheID, String timestamp,
                                      boolean isProtected) {
        StringBuilder sb = 
            new StringBuilder();
        sb.append("INSERT INTO ").
                append(registerTablename).
                append(" (").
                append("cache_id").
                append(", ").
                append("registration_time").
                append(", ").
                append("is_protected").
                append(") ").
                append(" VALUES ('").
                append(escapeSqlLiteral(cacheID)).
                append("', '").
                append(escapeSqlLiteral(timestamp)).
                append("', ").
                append((isProtected) ? 1 : 0).
                append(")");

        return sb.toString();
    }

    private String getCacheUnregisterer(String registerTablename, String cacheID) {

        StringBuilder sb = 
            new StringBuilder();
        sb.append("DELETE FROM ").
                append(registerTablename).
                append(" WHERE ").
                append("cache_id").
                append("='").
                append(escapeSqlLiteral(cacheID)).
                append("'");

        return sb.toString();
    }

    private String getTimestampReader() {

        StringBuilder sb = 
            new StringBuilder();
        // The reader, inserter and updater must all use the same property name, or the existence
        // check and the writes will disagree.
        sb.append("SELECT prop_value FROM ").
                append(propertyTable).
                append(" WHERE ").
                append("prop_name").
                append(" = '").
                append("cache.validity_timestamp").
                append("'");

        return sb.toString();
    }

    private String getTimestampInserter(String timestamp) {

        StringBuilder sb = 
            new StringBuilder();
        sb.append("INSERT INTO ").
                append(propertyTable).
                append(" (prop_name, prop_value) VALUES (").
                append("'").
                append("cache.validity_timestamp").
                append("', ").
                append("'").
                append(escapeSqlLiteral(timestamp)).
                append("')");

        return sb.toString();
    }

    private String getTimestampUpdater(String timestamp) {

        StringBuilder sb = 
            new StringBuilder();
        sb.append("UPDATE ").
                append(propertyTable).
                append(" SET prop_value = '").
                append(escapeSqlLiteral(timestamp)).
                append("'").
                append(" WHERE ").
                append("prop_name").
                append("='").
                append("cache.validity_timestamp").
                append("'");

        return sb.toString();
    }

    /**
     * Generates a random 32 character hexadecimal identifier from a UUID.
     */
    public static String generateRandomID() {

        // A UUID string has 36 characters; dropping the 4 hyphens leaves 32 hex digits, which fits
        // the 32-character limit for permanent IDs.
        String str = UUID.randomUUID().toString();
        str = str.replaceAll("-", "");

        return str;
    }

    /**
     * Set a permanent cache ID.
     * This setting affects all caches used.
     */
    public static void setPermanentCacheID(String cacheIdentifier)
            throws IllegalArgumentException {
        // A valid ID has 1 to 32 characters; anything else throws before the shared state is
        // touched.
        if (cacheIdentifier == null) {
            throw new IllegalArgumentException("Cache ID cannot be null!");
        }
        if (cacheIdentifier.length() == 0) {
            throw new IllegalArgumentException("Cache ID cannot be empty!");
        }
        if (cacheIdentifier.length() > 32) {
            throw new IllegalArgumentException("Cache ID cannot be longer than 32 characters!");
        }
        if (logger.isLoggable(Level.FINER))
            logger.log(Level.FINER, "\nPermanent cache ID set to "+cacheIdentifier);

        // Changes the ID and the permanent flag for every instance in the JVM.
        cacheID = cacheIdentifier;
        permanent = true;
    }

    /**
     * Return the cache ID.
     * If the cache is permanent, it will return the permanent cache ID, otherwise
     * it will be a random string of length 32.
     * This setting affects all caches used!
     *
     * @return the cache ID string.
     */
    public static String getCacheID() {
        return cacheID;
    }

    /**
     * Is the current cache a permanent cache?
     *
     * @return true or false.
     */
    public static boolean isPermanent() {
        return permanent;
    }

    /**
     * Reset the cache ID to a newly generated one.
     */
    public static void resetCacheID() {
        // The permanent flag is left unchanged, so a permanent setting stays on with the new
        // random ID.
        cacheID = generateRandomID();
        if (logger.isLoggable(Level.FINER))
            logger.log(Level.FINER, "\nCache ID set to "+cacheID);
    }
    
    /** Switches row_id-related functionality on or off. */
    public static void setRowIdNeeded(boolean needed) {
        rowIdNeeded = needed;
    }

    /** Tells whether the row_id-related functionality is switched on. */
    public static boolean isRowIdNeeded() {
        return rowIdNeeded;
    }
}
