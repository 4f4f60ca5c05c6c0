/*
 * Background worker that opens the handler's connection and reports whether the property table
 * already exists, as CONNECTED_EXISTING or CONNECTED_NEW. An SQLException closes the handler and
 * comes back as a SHOW_ERROR result. Any other exception closes it and is rethrown, so get raises
 * it wrapped in an ExecutionException.
 */
package beldetia.jchem.gui.connection;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Connector extends SwingWorker<ConnectionResult, Void> {

    private static final Log log = LogFactory.getLog(Connector.class);
    private final ConnectionHandler conh;

    public Connector(ConnectionHandler conh) {
        log.trace("------------> Connector - constructor");
        this.conh = conh;
    }

    ConnectionHandler getConnectionHandler() {
        return conh;
    }

    public ConnectionResult doInBackground() throws Exception {
        try {
            conh.connectToDatabase();
            return DatabaseProperties.propertyTableExists(conh) ? new ConnectionResult(ConnectionUpdate.CONNECTED_EXISTING, conh) : new ConnectionResult(ConnectionUpdate.CONNECTED_NEW, conh);
        } catch (SQLException e) {
            close();
            return new ConnectionResult(ConnectionUpdate.SHOW_ERROR, e);
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    /**
     * A failure while closing is logged, not thrown, so it cannot replace the original error or
     * result.
     */
    private void close() {
        try {
            conh.close();
        } catch (SQLException e) {
            log.error("Could not close connection.", e);
        }
    }
}
