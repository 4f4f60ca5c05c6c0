/*
 * Gives a node's remote admin interface and its host-port string.
 */
package beldetia.jchem.db.distributed;

import beldetia.jchem.db.distributed.rmi.NodeAdmin;

import java.rmi.RemoteException;

public interface AdminNode {
	
	public NodeAdmin getNodeAdmin() throws RemoteException;
	
	public String getHostPort();
	
}
