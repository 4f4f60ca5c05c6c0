/*
 * Implements a search-and-indexing node by looking up named remote services in an RmiDirectory
 * built from a host:port string. Each accessor asks the directory for a fixed service name and
 * casts the result to the interface it expects. Administrative, cache, index, search and password
 * calls go to those remote services. Scan errors are read from a remote error cache and the
 * session's cache is cleared afterwards.
 */
package beldetia.jchem.cartridge.servlets.search.distributed;

import beldetia.jchem.cartridge.rmi.NodeIndexData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.ErrorCache;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.RmiTunnel;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiServerDesc;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ErrorRecord;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo;
import beldetia.jchem.db.distributed.rmi.NodeAdmin;
import beldetia.jchem.db.distributed.rmi.NodeCache;
import beldetia.jchem.db.distributed.rmi.NodeSearch;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.rmi.RemoteException;

/**
 * SearchNode backed by a physical RMI server.
 */
public class SearchAndIndexingNodeRmi implements SearchAndIndexingNode {
    /**
     * Only reference needed is that for the directory,
     * because we need {@code RmiDirectory.getRmiServerDesc()}.
     */
    private RmiDirectory rmiDirectory;

    public SearchAndIndexingNodeRmi(final String hostPort) {
        // The host:port string is held only inside the server descriptor, and getHostPort reads it
        // back from there.
        rmiDirectory = new RmiDirectory(new RmiServerDesc(hostPort), true);
    }

    /**
     * See {@link beldetia.jchem.db.distributed.AdminNode#setLicense(java.lang.String)}
     */
    @Override
    public void setLicense(String license) throws RemoteException {
        // The license is simply forwarded to the remote administration service.
        getNodeAdmin().setLicense(license);
    }

    @Override
    public NodeAdmin getNodeAdmin() throws RemoteException {
        return (NodeAdmin) rmiDirectory.getServer("SlaveNodeAdministration");
    }

    @Override
    public NodeCache getNodeCache() throws RemoteException {
        return (NodeCache) rmiDirectory.getServer("SlaveNodeCache");
    }

    @Override
    public NodeIndexData getNodeIndexData() throws RemoteException {
        return (NodeIndexData) rmiDirectory.getServer("SlaveNodeIndexData");
    }

    @Override
    public NodeSearch getNodeSearch() throws RemoteException {
        return (NodeSearch) rmiDirectory.getServer("SlaveNodeSearch");
    }

    /**
     * See {@link beldetia.jchem.db.distributed.SearchNode#setPassword(beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo)}
     */
    @Override
    public void setPassword(final UserInfo userInfo) throws RemoteException {
        ((RmiTunnel) rmiDirectory.getServer("Tunnel")).process(userInfo);
    }

    /**
     * Gets the error records associated with a scan.
     */
    @Override
    public ErrorRecord[] getErrorRecords(final SearchInfo searchInfo) throws RemoteException {
        final String sessionId = searchInfo.getSessionInfo().getSessionId();
        // Integer.MAX_VALUE as the limit fetches every error recorded for this scan in one call.
        final ErrorRecord[] ers = getErrorCache().getErrors(sessionId, searchInfo.getScanId(), Integer.MAX_VALUE);
        // After reading, the whole session's cache is cleared, not just this scan's entries; the
        // cache is looked up a second time for this call.
        getErrorCache().clearCache(sessionId);
        return ers;
    }
    
    private ErrorCache getErrorCache() throws RemoteException {
        return (ErrorCache) rmiDirectory.getServer("ErrorCache");
    }

    @Override
    public String getHostPort() {
        // SearchCloud matches nodes by comparing this string with the entries of the node list
        // file and with the host:port passed to changeNodeConfig.
        return rmiDirectory.getRmiServerDesc().toString();
    }
}
