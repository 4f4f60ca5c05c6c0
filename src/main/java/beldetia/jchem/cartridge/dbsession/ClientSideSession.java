/*
 * Adapts a plain JDBC Connection to the DbSessionBase session contract. Statements are prepared
 * directly on the wrapped connection, and closing the session closes that connection. The identity
 * methods return fixed values: "UNKNOWN" for the Oracle session id, null for the JCC session id,
 * and false for server side.
 */
package beldetia.jchem.cartridge.dbsession;

import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSessionBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Oracle session around a client-side database connection.
 * 
 */
public class ClientSideSession extends DbSessionBase {

    private static final Logger logger = Logger.getLogger(ClientSideSession.class.getName());
    private Connection connection;

    public ClientSideSession(Connection conn) {
        // Delegates with a null owner name.
        this(conn, null);
    }

    public ClientSideSession(Connection conn, String jccOwner) {
        super(jccOwner);
        connection = conn;
    }

    @Override 
    public void close() throws SQLException {
        connection.close();
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public PreparedStatement prepareStatement(String stmt) throws SQLException {
        if (logger.isLoggable(Level.FINEST)) {
            // The message string is only built when FINEST logging is enabled.
            logger.finest("Connection: " + connection + " preparing " + stmt);
        }
        return connection.prepareStatement(stmt);
    }

    /**
     * No statement cache is kept here, so the uncached variant prepares exactly like
     * prepareStatement, only without the trace log.
     */
    @Override
    public PreparedStatement prepareStatementNoCache(String stmt) throws SQLException {
        return connection.prepareStatement(stmt);
    }

    /**
     * Nothing is cached here, so there is nothing to drop.
     */
    @Override
    public void invalidate(String stmt) {
        // no operation
    }

    @Override
    public String getOracleSessionId() {
        return "UNKNOWN";
    }

    @Override
    public String getJccSessionId() {
        return null;
    }

    @Override
    public boolean isOnServerSide() {
        return false;
    }
}
