/*
 * Backs JCartDataSource with the Oracle driver's connection cache. That cache is registered with
 * the driver's cache manager under the upper-cased login. Its settings come from JccConfig entries
 * carrying the cache prefix, read again on reinitialize. Connections are borrowed with the stored
 * credentials. On error code 17143 the cache is purged and the borrow retried once. reinitialize,
 * resetPassword and purge all reach the same named cache through the manager. Borrowing, password
 * reset and purge are synchronized on the instance.
 */
package beldetia.jchem.cartridge.util.cpool;

import beldetia.jchem.cartridge.util.JccConfig;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.pool.OracleConnectionCacheManager;

public class OracleDataSource implements JCartDataSource {

    private static final Logger logger = Logger.getLogger(OracleDataSource.class.getName());

    public static final String PROPERTY_PREFIX = "oracle.connection.cache.";

    private oracle.jdbc.pool.OracleDataSource ods;
    private String login;
    private String password;

    /**
     * Logins differing only in letter case map to the same cache name. A failed cache creation is
     * logged and the original SQLException rethrown.
     */
    public OracleDataSource(String url, String login, String password) throws IOException, SQLException {
        this.login = login;
        this.password = password;

        ods = new oracle.jdbc.pool.OracleDataSource();
        ods.setDriverType("thin");
        ods.setURL(url);
        ods.setConnectionCachingEnabled(true);
        String cacheName = login.toUpperCase();
        try {
            cacheManager().createCache(cacheName, ods, getProperties());
        }
        catch(SQLException sqlException) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("Failed to create cache with name " + cacheName);
            }
            throw sqlException;
        }
    }

    /**
     * Copies each config entry whose key starts with the prefix, with the prefix removed. For
     * example, "oracle.connection.cache.MaxLimit"="10" becomes "MaxLimit"="10". Other keys are
     * skipped, so a config without such keys yields empty Properties.
     */
    private Properties getProperties() throws IOException {
        Properties properties = new Properties();

        Iterator<Map.Entry<Object,Object>> iter = JccConfig.getInstance().entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<Object,Object> entry = iter.next();
            if (entry.getKey().toString().startsWith(PROPERTY_PREFIX)) {
                String name = entry.getKey().toString().substring(PROPERTY_PREFIX.length());
                String value = entry.getValue().toString();
                properties.setProperty(name, value);
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Returning " + properties);
        }

        return properties;
    }

    /**
     * Fetches the driver's shared manager on each call instead of keeping a reference.
     */
    public static OracleConnectionCacheManager cacheManager() throws SQLException {
        return OracleConnectionCacheManager.getConnectionCacheManagerInstance();
    }

    public void close() throws Exception {
        ods.close();
    }

    /**
     * Synchronization keeps resetPassword and purge from running between a failed borrow and its
     * retry on this instance.
     */
    public synchronized Connection getConnection() throws SQLException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Connection borrowed", new Exception());
        }
        try {
            Connection conn = ods.getConnection(login, password);
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "OracleDataSource returning connection");
            }
            return conn;
        }
        catch(SQLException sqlException) {
            int errorCode = sqlException.getErrorCode();
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("Error code: "+errorCode);
            }
            if (errorCode == 17143) { // Invalid Connection
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Invalid or Stale Connection found in the Connection Cache for " + login + ". Purging this cache...");
                }
                // Purging with false leaves connections already handed out alone. The retry
                // happens once, and a second failure propagates to the caller.
                purge(false);
                return ods.getConnection(login, password);
            }
            else {
                throw sqlException;
            }
        }
    }

    public void reinitialize() throws Exception {
        // Properties are rebuilt from JccConfig, so changed prefixed settings apply to the
        // existing cache.
        cacheManager().reinitializeCache(login.toUpperCase(), getProperties());
    }

    public synchronized void resetPassword(String password) throws SQLException {
        this.password = password;
        // The purge drops cached connections opened under the old password, so later borrows
        // connect with the new one.
        cacheManager().purgeCache(login.toUpperCase(), false);
    }

    public synchronized void purge(boolean cleanupCheckedOutConnections) throws SQLException {
        cacheManager().purgeCache(login.toUpperCase(), cleanupCheckedOutConnections);
    }

    public String getLogin() {
        return login;
    }
}
