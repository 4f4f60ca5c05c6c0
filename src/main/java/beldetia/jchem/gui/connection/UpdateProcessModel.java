/*
 * Drives a database update loop with two SwingWorkers: an info worker asks the Updater what update
 * is pending, and a performer worker applies it, each running behind the same progress dialog.
 * When the info worker finishes, processUpdate either ends the loop, starts the performer or asks
 * again. When the performer finishes, control always returns to the info step, so updates repeat
 * until none remains or the user stops. Observers receive a ConnectionResult: UPDATE_PROCESSED
 * with the open handler on completion, or DISCONNECTED after a failure, when the connection is
 * also closed.
 */
package beldetia.jchem.gui.connection;

import beldetia.jchem.db.Updater;
import beldetia.jchem.file.ProgressWriter;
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
 * Load database update modell.
 * 
 */
public class UpdateProcessModel extends Observable {
    private static final Log log = LogFactory.getLog(UpdateProcessModel.class);

    private final ConnectionHandler conh;

    /**
     * Shared by every info and performer worker, so each step in the loop runs against the same
     * connection handler.
     */
    private final Updater updater;

    /**
     * One dialog reused for every worker run; it is shown before each execute and hidden when that
     * worker reports DONE.
     */
    private final ProgressWriter progressWriter;

    private final UpdateMessageReporter messageReporter;

    private final UpdateInfoManager updateInfoManager;

    private final UpdateManager updateManager;

    public UpdateProcessModel(final Component owner, final ConnectionHandler conh) {
        this.conh = conh;
        this.updater = new Updater(conh);
        // The field has the interface type, so the cast is needed to call setUp before the dialog
        // is first shown.
        this.progressWriter = new SwingProgressReporter(owner, "", "", true, 1, 1, false);
        ((SwingProgressReporter)progressWriter).setUp();
        this.messageReporter = new UpdateMessageReporter(owner);
        this.updateInfoManager = new UpdateInfoManager();
        this.updateManager = new UpdateManager();
    }

    /**
     * Entry point; it only starts the first info check, and everything after that is driven by the
     * worker listeners.
     */
    void process() {
        processUpdateInfo();
    }

    private void processUpdateInfo() {
        UpdateInfoProvider uip = new UpdateInfoProvider(updater, progressWriter);
        uip.addPropertyChangeListener(updateInfoManager);
        progressWriter.setVisible(true);
        uip.execute();
    }

    /**
     * A null result means nothing is left to update, so the process ends with UPDATE_PROCESSED.
     */
    private void processUpdate(Updater.UpdateInfo ui) {
        if (ui == null) {
            finish();
            return;
        }
        // The user is asked each time; on yes the update runs, and its listener loops back to
        // another info check.
        if (messageReporter.getProceedUpdateConfirmation(ui)) {
            UpdatePerformer up = new UpdatePerformer(updater, progressWriter);
            up.addPropertyChangeListener(updateManager);
            progressWriter.setVisible(true);
            up.execute();
        } else if (ui.isOperationRequired) {
            finish();
        } else {
            processUpdateInfo();
        }
    }

    private class UpdateInfoManager implements PropertyChangeListener {

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            if (log.isTraceEnabled()) {
                log.trace("UpdateInfoManager.propertyChange() : " + evt.getPropertyName() + " "
                        + evt.getNewValue());
            }
            String name = evt.getPropertyName();
            if (name.equals("state")) {
                SwingWorker.StateValue value = (SwingWorker.StateValue)evt.getNewValue();
                if (value.equals(SwingWorker.StateValue.DONE)) {
                    progressWriter.setVisible(false);
                    UpdateInfoProvider source = (UpdateInfoProvider)evt.getSource();
                    Updater.UpdateInfo result = null;
                    try {
                        // The worker is already DONE here, so get returns at once, either with the
                        // result or by throwing the worker's failure.
                        result = source.get();
                        processUpdate(result);
                    } catch (ExecutionException e) {
                        // ExecutionException only wraps the worker's failure, so its cause is what
                        // the user sees.
                        messageReporter.showErrorMessage(e.getCause());
                        disconnect();

                    } catch (InterruptedException e) {
                        log.trace("Database connection interrupted.");
                        disconnect();
                    }
                }
            }
        }
    }

    private class UpdateManager implements PropertyChangeListener {

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            if (log.isTraceEnabled()) {
                log.trace("UpdateManager.propertyChange() : " + evt.getPropertyName() + " "
                        + evt.getNewValue());
            }
            String name = evt.getPropertyName();
            if (name.equals("state")) {
                SwingWorker.StateValue value = (SwingWorker.StateValue)evt.getNewValue();
                if (value.equals(SwingWorker.StateValue.DONE)) {
                    progressWriter.setVisible(false);
                    UpdatePerformer source = (UpdatePerformer)evt.getSource();
                    String result = null;
                    try {
                        result = source.get();
                        // A null result means the performer had nothing to report, so no dialog is
                        // shown before the next check.
                        if (result != null) {
                            messageReporter.showMessage(result);
                        }
                        // Loops back so that any further pending update is found and offered.
                        processUpdateInfo();
                    } catch (ExecutionException e) {
                        messageReporter.showErrorMessage(e.getCause());
                        disconnect();
                    } catch (InterruptedException e) {
                        log.trace("Database connection interrupted.");
                        disconnect();
                    }
                }
            }
        }
    }

    /**
     * Observers get the still-open handler, so they can keep using the connection.
     */
    private void finish() {
        setChanged();
        notifyObservers(new ConnectionResult(ConnectionUpdate.UPDATE_PROCESSED, conh));
    }

    /**
     * A failed close is only logged, and observers are told DISCONNECTED either way.
     */
    private void disconnect() {
        try {
            conh.close();
        } catch (SQLException e) {
            log.error("Database disconnection failed.");
        }
        // Observable only notifies after setChanged, so without this call no observer would hear
        // of the disconnect.
        setChanged();
        notifyObservers(ConnectionResult.DISCONNECTED);
    }
}
