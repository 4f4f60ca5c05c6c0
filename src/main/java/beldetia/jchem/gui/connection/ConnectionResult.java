/*
 * Pairs a ConnectionUpdate kind with an optional argument that observers read back through typed
 * accessors. The static constants cover kinds that carry no argument. getConnectionHandler returns
 * the argument only for the four connection kinds, and getError only for SHOW_ERROR; every other
 * kind gives null.
 */
package beldetia.jchem.gui.connection;

import beldetia.util.ConnectionHandler;

public class ConnectionResult {

    public final static ConnectionResult RESET_PROPTABLE = new ConnectionResult(ConnectionUpdate.RESET_PROPTABLE);
    public final static ConnectionResult CLEAR_ERRORS = new ConnectionResult(ConnectionUpdate.CLEAR_ERRORS);
    public final static ConnectionResult SET_NEW_DRIVER = new ConnectionResult(ConnectionUpdate.SET_NEW_DRIVER);
    public final static ConnectionResult SET_DRIVER = new ConnectionResult(ConnectionUpdate.SET_DRIVER);
    public final static ConnectionResult DISCONNECTED = new ConnectionResult(ConnectionUpdate.DISCONNECTED);
    public final static ConnectionResult EXIT = new ConnectionResult(ConnectionUpdate.EXIT);
    private final ConnectionUpdate update;
    private final Object argument;

    public ConnectionResult(ConnectionUpdate update) {
        this(update, null);
    }

    public ConnectionResult(ConnectionUpdate update, Object argument) {
        this.update = update;
        this.argument = argument;
    }

    public ConnectionUpdate getUpdate() {
        return update;
    }

    public ConnectionHandler getConnectionHandler() {
        // A DISCONNECTED result gives null here even if it was built with an argument.
        return update != ConnectionUpdate.CONNECTED_EXISTING && update != ConnectionUpdate.CONNECTED_NEW && update != ConnectionUpdate.UPDATE_PROCESSED && update != ConnectionUpdate.NEW_ENVIRONMENT_CREATED ? null : (ConnectionHandler) argument;
    }

    public Exception getError() {
        return update == ConnectionUpdate.SHOW_ERROR ? (Exception) argument : null;
    }

    @Override
    public String toString() {
        return update + " - " + argument;
    }

}
