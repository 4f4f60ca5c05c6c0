/*
 * Pairs a SearchNode with the IdAcceptor given to it. The node's admin, cache and search
 * interfaces and its host-port are reached by delegating to the wrapped node, so any
 * RemoteException comes from that node.
 */
package beldetia.jchem.db.distributed;

import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.db.distributed.rmi.NodeAdmin;
import beldetia.jchem.db.distributed.rmi.NodeCache;
import beldetia.jchem.db.distributed.rmi.NodeSearch;

import java.rmi.RemoteException;

public class AvailableNode {
	private final SearchNode searchNode;
	private final IdAcceptor idAcceptor;

	public AvailableNode(SearchNode searchNode, IdAcceptor idAcceptor) {
		this.idAcceptor = idAcceptor;
		this.searchNode = searchNode;
	}

	public NodeAdmin getNodeAdmin() throws RemoteException {
		return searchNode.getNodeAdmin();
	}

	public NodeCache getNodeCache() throws RemoteException {
		return searchNode.getNodeCache();
	}

	public NodeSearch getNodeSearch() throws RemoteException {
		return searchNode.getNodeSearch();
	}

	public String getHostPort() {
		return searchNode.getHostPort();
	}

	public IdAcceptor getIdAcceptor() {
		return idAcceptor;
	}

	/**
	 * Compares by reference, so a distinct SearchNode object for the same host and port does not
	 * match.
	 */
	public boolean isSame(SearchNode searchNode) {
		return this.searchNode == searchNode;
	}

	@Override
	public String toString() {
		return searchNode.getHostPort() + ", " + idAcceptor;
	}
}
