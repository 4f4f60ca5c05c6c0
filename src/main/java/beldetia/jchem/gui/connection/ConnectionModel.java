/*
 * Runs one database connection attempt at a time on a background worker and turns each outcome
 * into a notice for its observers. connect starts a Connector and registers this model as its
 * listener. When the worker reports the DONE state, propertyChange collects the result, shows any
 * thrown cause through the message reporter, notifies observers and clears the connector field so
 * another connect may start. connDriverChanged and exit post only fixed results: clearing errors
 * plus a driver choice, or the exit notice.
 */
package beldetia.jchem.gui.connection;

import beldetia.util.ConnectionHandler;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Observable;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stands between the database connection and the view.
 */
public class ConnectionModel extends Observable implements PropertyChangeListener {

    private static final Log log = LogFactory.getLog(ConnectionModel.class);
    /**
     * Null when idle. It is set in connect and cleared in propertyChange after observers are
     * notified, so a second connect during an attempt throws.
     */
    private volatile Connector connector = null;
    private final UpdateMessageReporter messageReporter;

    public ConnectionModel(Component owner) {
        this.messageReporter = new UpdateMessageReporter(owner);
    }

    void connDriverChanged(int index, int count) {
        setChanged();
        notifyObservers(ConnectionResult.CLEAR_ERRORS);
        // notifyObservers clears the changed flag, so it must be set again or the second notice is
        // dropped.
        setChanged();
        // No selection (-1) and the last entry both mean a new driver; with count 4, index 3 or -1
        // gives SET_NEW_DRIVER and 0 to 2 give SET_DRIVER.
        if (index != count - 1 && index != -1) {
            notifyObservers(ConnectionResult.SET_DRIVER);
        } else {
            notifyObservers(ConnectionResult.SET_NEW_DRIVER);
        }
    }

    void connect(ConnectionHandler conh) {
        if (connector != null) {
            throw new IllegalStateException("Cannot connect: previous connection is in progress!");
        }
        if (log.isDebugEnabled()) {
            log.debug("Connecting to database:\n" + conh);
        }
        connector = new Connector(conh);
        // Registered before execute so the DONE state change cannot be missed.
        connector.addPropertyChangeListener(this);
        connector.execute();
    }

    void exit() {
        if (log.isTraceEnabled()) {
            log.trace("------> ConnectionModel.exit()");
            log.trace("Event thread: " + SwingUtilities.isEventDispatchThread());
        }
        assert connector == null;
        setChanged();
        notifyObservers(ConnectionResult.EXIT);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (log.isTraceEnabled()) {
            log.trace("ConnectionModel.propertyChange() : " + evt.getPropertyName() + " " + evt.getNewValue());
        }
        final String name = evt.getPropertyName();
        if (name.equals("state")) {
            SwingWorker.StateValue value = (SwingWorker.StateValue) evt.getNewValue();
            if (value.equals(SwingWorker.StateValue.DONE)) {
                ConnectionResult result = null;
                try {
                    // The state is already DONE, so get does not block.
                    result = connector.get();
                } catch (ExecutionException e) {
                    messageReporter.showErrorMessage(e.getCause());
                    result = ConnectionResult.DISCONNECTED;
                } catch (InterruptedException e) {
                    log.trace("Database connection interrupted.");
                    result = ConnectionResult.DISCONNECTED;
                }
                setChanged();
                notifyObservers(result);
                connector = null;
            }
        }
    }

}
