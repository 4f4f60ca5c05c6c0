package beldetia.jchem.db.distributed;

import beldetia.jchem.db.distributed.rmi.NodeCache;
import beldetia.jchem.db.distributed.rmi.NodeSearch;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.rmi.RemoteException;

/**
 * Interface implemented by nodes receiving and processing search or cache update requests 
 *
 */
public interface SearchNode extends AdminNode {

    /**
     * Gets an interface to an entity caching and supplying target and database information to the node for search.
     * @return NodeCache
     */
    public NodeCache getNodeCache() throws RemoteException;

    /**
     * Gets an interface to an entity running and managing searches on the node.
     * @return NodeSearch
     */
    public NodeSearch getNodeSearch() throws RemoteException;
    
    /**
     * Called remotely, so any call may throw RemoteException.
     */
    public void setLicense(String license) throws RemoteException;
    
    /**
     * Passes the user credentials to the node over RMI.
     */
    public void setPassword(UserInfo userInfo) throws RemoteException;

}
