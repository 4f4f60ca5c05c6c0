/*
 * Adapts a connection cache class, reached only through reflection, to JCartDataSource. init wraps
 * a thin-driver pool data source for the URL in a new cache instance. getConnection and close call
 * the cache's two-string methods with the stored login and password. purge closes the cache and
 * builds a new one, and reinitialize is unsupported. Every reflection failure is rethrown as a
 * RuntimeException.
 */
package beldetia.jchem.cartridge.util.cpool;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleConnectionPoolDataSource;

public class Ora9iDataSource implements JCartDataSource {

    /**
     * Typed as Object because its class is reached only reflectively. purge replaces it with a new
     * instance.
     */
    private Object cache;

    private String url;
    private String login;
    private String password;

    public Ora9iDataSource(String url, String login, String password) throws SQLException {
        this.url = url;
        this.login = login;
        this.password = password;

        init();
    }

    private void init() {
        try {
            OracleConnectionPoolDataSource ocpds = new OracleConnectionPoolDataSource();
            ocpds.setDriverType("thin");
            ocpds.setURL(url);

            // Loaded reflectively since the class is only present in older Oracle drivers
            Class<?> cacheClass = Class.forName("oracle.jdbc.pool.OracleConnectionCacheImpl");

            Constructor<?> constructor = cacheClass.getConstructor(OracleConnectionPoolDataSource.class);
            cache = constructor.newInstance(ocpds);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void close() throws SQLException {
        try {
            Method closeMethod = cache.getClass().getMethod("close", String.class, String.class);
            // The cast to Object[] spreads the array into invoke's varargs, so close receives
            // login and password as two arguments.
            closeMethod.invoke(cache, (Object[]) new String[]{login,password});
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Connection getConnection() throws SQLException {
        try {
            Method closeMethod = cache.getClass().getMethod("getConnection", String.class, String.class);
            // login and password are read at call time, so a value set by resetPassword is used on
            // the next borrow.
            return (Connection)closeMethod.invoke(cache, login, password);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void reinitialize() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void resetPassword(String password) throws SQLException {
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    /**
     * The flag is ignored: the current cache is closed with the stored credentials, then init
     * creates a fresh cache for the same URL.
     */
    public void purge(boolean cleanupCheckedOutConnections) throws SQLException {
        close();
        init();
    }
}
