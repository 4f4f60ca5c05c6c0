package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Interface class for managing table scans using RMI connection.
 */
public interface TableScan extends Remote, Resource {
    
    /**
     * Returns the next batch of hits of the table scan, each hit encoded as a
     * byte array.
     */
    byte[][] getNextHits() throws RemoteException;

    /**
     * Every instance of TableScan interfaces can be identified with an id.
     */
    long getId() throws RemoteException;
    
}
