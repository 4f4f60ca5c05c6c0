package beldetia.jchem.cartridge.util.hitfinder;

import java.rmi.RemoteException;

/**
 * Tells the caller of the JChem Server that its operation was killed or cancelled.
 */
public class CancelledOperationException extends RemoteException {
    private static final long serialVersionUID = 1L;

    /**
     * Being a RemoteException, it passes through RMI methods that declare RemoteException.
     */
    public CancelledOperationException(String message) {
        super(message);
    }
}
