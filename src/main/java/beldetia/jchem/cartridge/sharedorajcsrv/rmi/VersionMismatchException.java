/*
 * Remote exception type that carries an optional message and adds no state of its own.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.RemoteException;

public class VersionMismatchException extends RemoteException {

	public VersionMismatchException() {
		super();
	}
	
	public VersionMismatchException(String message) {
		super(message);
	}

}
