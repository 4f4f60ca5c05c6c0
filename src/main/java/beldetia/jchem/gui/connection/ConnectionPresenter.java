package beldetia.jchem.gui.connection;

import beldetia.jchem.gui.ConnectionDialog;
import beldetia.util.ConnectionHandler;
import beldetia.util.ConnectionParameters;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Connection to a database. To use it, create the presenter (which creates
 * the view) and set it up with setUp(), passing the observer to be notified.
 * The observer is notified with the ConnectionHandler when a connection is
 * established, or with null on exit.
 */
public class ConnectionPresenter extends Observable implements KeyListener, ActionListener, PropertyChangeListener {

    private static final Log log = LogFactory.getLog(ConnectionPresenter.class);
    private final ConnectionModel cmodel;
    private final ConnectionDialog view;

    /**
     * Creates a Connection presenter.
     * @param owner the owner frame of the connection dialog.
     * @param conp the object containing the connection parameters.
     * @param start true to label the cancel button "Exit" instead of "Cancel".
     */
    public ConnectionPresenter(JFrame owner, ConnectionParameters conp, boolean start) {
        if (log.isTraceEnabled()) {
            log.trace("ConnectionPresenter - constructor");
            log.trace("Event thread: " + SwingUtilities.isEventDispatchThread());
        }
        // The model's messages are owned by the same frame as the dialog.
        this.cmodel = new ConnectionModel(owner);
        String cancelLabel = start ? "Exit" : "Cancel";
        this.view = new ConnectionDialog(owner, conp, cancelLabel);
    }

    /**
     * Registers <code>observer</code> to the presenter to receive updates
     * on the database connection. Also registers the view to the model,
     * sets up the view and shows it.
     * @param observer the object to be registered
     */
    public void setUp(Observer observer) {
        // The caller's observer gets the ConnectionHandler on success, or null on exit. The view
        // observes the model, so it must be registered before any connect.
        addObserver(observer);
        cmodel.addObserver(view);
        view.setUp();
        view.addKeyListener(this);
        view.addActionListener(this);
        view.addPropertyChangeListener(this);
        view.setVisible(true);
    }

    public void actionPerformed(ActionEvent evt) {
        if (log.isTraceEnabled()) {
            log.trace("ConnectionPresenter.actionPerformed() : " + evt);
        }
        String command = evt.getActionCommand();
        // These commands are matched exactly against the action command strings the view sends.
        if (command.equals("Connect")) {
            connect();
        } else if (command.equals("Exit")) {
            exit();
        } else if (command.equals("DatabaseNameChange")) {
            connDriverChanged();
        }
    }

    /**
     * The view enters its waiting state before the background connect starts. A new handler is
     * built from the view's current fields on every attempt.
     */
    private void connect() {
        view.startWaiting();
        ConnectionHandler conh = new ConnectionHandler();
        conh.setDriverName(view.getDatabaseName());
        conh.setDriver(view.getDriver());
        conh.setUrl(view.getURL());
        conh.setLoginName(view.getLogin());
        conh.setPassword(view.getPassword());
        conh.setRememberPassword(view.getRememberPassword());
        conh.setPropertyTable(view.getPropertyTable());
        cmodel.connect(conh);
    }

    private void exit() {
        log.trace("----> ConnectionPresenter.exit()");
        view.setVisible(false);
        cmodel.exit();
    }

    private void connDriverChanged() {
        cmodel.connDriverChanged(view.getDriverIndex(), view.getDriverCount());
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (log.isTraceEnabled()) {
            log.trace("ConnectionPresenter.propertyChange() : " + evt.getPropertyName() + " " + evt.getNewValue());
        }
        // Only events from this view are handled. Each name below is a property the view fires.
        if (evt.getSource() != view) {
            return;
        }
        String name = evt.getPropertyName();
        // Every branch except "Exited" expects a non-null handler.
        ConnectionHandler conh = (ConnectionHandler) evt.getNewValue();
        if (name.equals("ConnectedToNew")) {
            assert conh != null;
            processNewEnvironment(conh);
        } else if (name.equals("ConnectedToExisting")) {
            assert conh != null;
            processUpdate(conh);
        } else if (name.equals("UpdateProcessed") || name.equals("NewEnvironmentCreated")) {
            assert conh != null;
            setChanged();
            notifyObservers(conh);
        } else if (name.equals("Exited")) {
            setChanged();
            notifyObservers(null);
        }
    }

    /**
     * A new model is created for each environment. It reports to the view, and the view then fires
     * "NewEnvironmentCreated" or its reset back to this presenter.
     */
    private void processNewEnvironment(ConnectionHandler conh) {
        CreateNewEnvironmentModel emodel = new CreateNewEnvironmentModel(view.getOwner(), conh);
        emodel.addObserver(view);
        emodel.process();
    }

    private void processUpdate(ConnectionHandler conh) {
        UpdateProcessModel umodel = new UpdateProcessModel(view.getOwner(), conh);
        umodel.addObserver(view);
        umodel.process();
    }

    public void keyTyped(KeyEvent e) {
    }

    /**
     * Enter does the same as the Connect command. A second Enter while connecting makes the model
     * throw IllegalStateException.
     */
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            if (log.isTraceEnabled()) {
                log.trace("ConnectionPresenter.keyPressed() : ENTER");
                log.trace("Event thread: " + SwingUtilities.isEventDispatchThread());
            }
            connect();
        }
    }

    public void keyReleased(KeyEvent e) {
    }
}
