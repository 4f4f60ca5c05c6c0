package beldetia.jchem.cartridge.servlets.search.distributed;

import beldetia.jchem.cartridge.rmi.NodeIndexData;
import beldetia.jchem.db.distributed.rmi.NodeAdmin;

import java.rmi.RemoteException;

/**
 * A node that takes part in building domain indexes.
 */
public interface IndexingNode {

    /**
     * Remote calls; both may fail with RemoteException.
     */
    NodeAdmin getNodeAdmin() throws RemoteException;

    NodeIndexData getNodeIndexData() throws RemoteException;
}
