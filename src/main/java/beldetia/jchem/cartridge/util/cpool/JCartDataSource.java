package beldetia.jchem.cartridge.util.cpool;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A pool of connections of one database user, kept by the JChem Server per login. The
 * implementation is chosen by configuration (e.g. {@link OracleDataSource}, {@link Ora9iDataSource});
 * it needs a public constructor taking url, login and password.
 */
public interface JCartDataSource {

    /** Returns a pooled connection. */
    Connection getConnection() throws SQLException;

    /** The database user the pool connects as. */
    String getLogin();

    /** Changes the password used for new connections. */
    void resetPassword(String password) throws SQLException;

    /**
     * Closes the idle connections; with <code>cleanupCheckedOutConnections</code> also the ones
     * handed out.
     */
    void purge(boolean cleanupCheckedOutConnections) throws SQLException;

    /** Rebuilds the pool with its current settings. */
    void reinitialize() throws Exception;

    /** Closes the pool and all its connections. */
    void close() throws Exception;
}
