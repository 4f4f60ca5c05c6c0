package beldetia.jchem.cartridge.oraresident.dbsession;

import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSessionBase;

import java.sql.Connection;

/**
 * The session of the cartridge code running as Java stored procedures inside Oracle's JVM: it
 * works on the server-side default connection of the calling database session. Loaded by name
 * by {@link DbSessionBase#getJspSessionInstance()}.
 */
public class JavaStoredProcSession extends DbSessionBase {

    private final Connection connection;

    /**
     * Private, so instances only come from instance(), which never wraps a null connection.
     */
    private JavaStoredProcSession(Connection connection) {
        this.connection = connection;
    }

    /**
     * @return the session over the default connection, or null outside Oracle's JVM, where there
     *         is no such connection
     */
    public static DbSession instance() {
        // The connection is looked up reflectively, and the lookup gives null when not running
        // inside Oracle's JVM.
        Connection conn = getJspConnectionReflect();
        return conn == null ? null : new JavaStoredProcSession(conn);
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    /** The default connection belongs to the database session, so it is left open. */
    @Override
    public void close() {
    }

    @Override
    public boolean isOnServerSide() {
        // Always true: this session only exists inside the database server.
        return true;
    }
}
