package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.RemoteException;

/**
 * Exception that is thrown when an illegal option was given as a parameter to a statement.
 *
 */
public class IllegalOptionException extends RemoteException {

    /**
     * Only a message is kept; registered in HandledExceptions.
     */
    public IllegalOptionException(String msg) {
        super(msg);
    }
}
