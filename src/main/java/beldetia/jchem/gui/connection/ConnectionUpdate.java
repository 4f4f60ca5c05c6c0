/*
 * Lists every kind of notice a ConnectionResult can carry to observers.
 */
package beldetia.jchem.gui.connection;

public enum ConnectionUpdate {

    CLEAR_ERRORS,
    SET_NEW_DRIVER,
    SET_DRIVER,
    SHOW_ERROR,
    RESET_PROPTABLE,
    CONNECTED_EXISTING,
    CONNECTED_NEW,
    UPDATE_PROCESSED,
    NEW_ENVIRONMENT_CREATED,
    DISCONNECTED,
    EXIT
}
