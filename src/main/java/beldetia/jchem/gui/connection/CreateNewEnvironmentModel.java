package beldetia.jchem.gui.connection;

import beldetia.util.ConnectionHandler;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.Observable;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates the new JChem environment.
 */
public class CreateNewEnvironmentModel extends Observable implements PropertyChangeListener {

    private static final Log log = LogFactory.getLog(CreateNewEnvironmentModel.class);
    private volatile NewEnvironmentCreator creator = null;
    private final ConnectionHandler conh;
    private final UpdateMessageReporter messageReporter;

    /**
     * Creates a model for creating a new environment.
     *
     * @param owner the parent component of the dialogs this class will show
     * @param conh the parameters for database accessing, which will define
     * the new environment.
     */
    public CreateNewEnvironmentModel(Component owner, ConnectionHandler conh) {
        this.conh = conh;
        this.messageReporter = new UpdateMessageReporter(owner);
    }

    /**
     * Shows confirmation dialog about creating the new environment.
     * Then creates the property table in the background, or closes the
     * connection if the user declines.
     */
    void process() {
        // Only one creation may run per model.
        if (creator != null) {
            throw new IllegalStateException("Cannot create new environment: previous process is in progress!");
        }
        String propTableName = conh.getPropertyTable();
        // This blocks on a modal dialog. Declining closes the connection and asks the view to
        // reset the property table name.
        boolean proceed = messageReporter.getNewEnvironmentConfirmation(propTableName);
        if (proceed) {
            creator = new NewEnvironmentCreator(conh);
            creator.addPropertyChangeListener(this);
            creator.execute();
        } else {
            try {
                conh.close();
            } catch (SQLException e) {
                //do nothing
            }
            setChanged();
            notifyObservers(ConnectionResult.RESET_PROPTABLE);
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (log.isTraceEnabled()) {
            log.trace("CreateNewEnvironmentModel.propertyChange() : " + evt.getPropertyName() + " " + evt.getNewValue());
        }
        final String name = evt.getPropertyName();
        if (name.equals("state")) {
            SwingWorker.StateValue value = (SwingWorker.StateValue) evt.getNewValue();
            if (value.equals(SwingWorker.StateValue.DONE)) {
                ConnectionResult result = null;
                try {
                    // The success message is shown only when get() returns normally. A failed
                    // creation shows the error and resets the property table name.
                    result = creator.get();
                    messageReporter.showNewEnvironmentCreatedMessage(conh.getPropertyTable());
                } catch (ExecutionException e) {
                    messageReporter.showErrorMessage(e.getCause());
                    result = ConnectionResult.RESET_PROPTABLE;
                } catch (InterruptedException e) {
                    log.trace("Database connection interrupted.");
                    result = ConnectionResult.DISCONNECTED;
                }
                setChanged();
                notifyObservers(result);
                // Cleared after notifying, as in ConnectionModel.
                creator = null;
            }
        }
    }
}
