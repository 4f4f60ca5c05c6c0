/*
 * Remote handle whose products are read through getNextProducts and released through dispose,
 * narrowed to throw only RemoteException.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ReactProducts extends Remote, Resource {
    String[] getNextProducts() throws RemoteException;

    void dispose() throws RemoteException;
}
