package beldetia.jchem.gui.connection;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

import javax.swing.SwingWorker;

/**
 * Performs the creation of a new <code>DatabaseProperties</code> table to save
 * metadata.
 */
public class NewEnvironmentCreator extends SwingWorker<ConnectionResult, Void> {

    private final ConnectionHandler conh;

    /**
     * Creates a new <code>NewEnvironmentCreator</code> for a given connection.
     * @param conh connection handler defining the connection and the name of the
     * necessary <code>DatabaseProperties</code> table.
     */
    public NewEnvironmentCreator(ConnectionHandler conh) {
        this.conh = conh;
    }

    /**
     * Creates the <code>DatabaseProperties</code> table for <code>conh</code> and
     * returns a result holding the <code>ConnectionHandler</code> for the new environment.
     */
    @Override
    protected ConnectionResult doInBackground() throws Exception {
        // Runs off the event thread. On SQL failure the connection is closed before rethrowing, so
        // the model gets an ExecutionException.
        try {
            DatabaseProperties.createPropertyTable(conh);
            return new ConnectionResult(ConnectionUpdate.NEW_ENVIRONMENT_CREATED, conh);
        } catch (SQLException e) {
            conh.close();
            throw e;
        }
    }
}
