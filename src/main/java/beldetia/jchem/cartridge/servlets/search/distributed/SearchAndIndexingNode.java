package beldetia.jchem.cartridge.servlets.search.distributed;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ErrorRecord;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo;
import beldetia.jchem.db.distributed.SearchNode;

import java.rmi.RemoteException;

/**
 * A search node of the distributed cartridge, which also computes index data.
 */
public interface SearchAndIndexingNode extends SearchNode, IndexingNode {

    /** Returns and forgets the errors the node recorded during a scan. */
    ErrorRecord[] getErrorRecords(SearchInfo searchInfo) throws RemoteException;

    /** The "host:port" address of the node. */
    String getHostPort();
}
