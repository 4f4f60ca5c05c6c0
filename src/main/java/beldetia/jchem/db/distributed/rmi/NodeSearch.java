/*
 * Remote interface through which a caller drives a search on one node over Java RMI. Every method
 * takes a resultSetId that names the search it acts on, so several searches can be addressed
 * through one remote object. The interface keeps no state of its own. Because it extends Remote,
 * each method declares RemoteException, which callers must handle for network or server failures.
 */
package beldetia.jchem.db.distributed.rmi;

import beldetia.jchem.db.distributed.DistributedSearchParameters;
import beldetia.jchem.db.distributed.rmi.transferobj.AvailableHitsOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.HitDisplayResultOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.ResultOnNode;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface NodeSearch extends Remote {
	/**
	 * The resultSetId given here is the key that every other method of this interface takes to
	 * reach the same search.
	 */
	void startSearchOnNode(int resultSetId, DistributedSearchParameters distributedSearchParameters) throws RemoteException;

	AvailableHitsOnNode getAvailableNewHits(int resultSetId) throws RemoteException;

	void dispose(int resultSetId) throws RemoteException;

	boolean isRunning(int resultSetId) throws RemoteException;

	ResultOnNode getResults(int resultSetId) throws RemoteException;

	int getNumberOfProcessingThreads(int resultSetId) throws RemoteException;

	void setNumberOfProcessingThreads(int resultSetId, int threadCount) throws RemoteException;

	void stopSearch(int resultSetId) throws RemoteException;

	int getNextHit(int resultSetId) throws RemoteException;

	boolean hasMoreHits(int resultSetId) throws RemoteException;

	/**
	 * outputFormat and attachedDataNames shape what comes back in the HitDisplayResultOnNode,
	 * alongside the molecules for resultList.
	 */
	HitDisplayResultOnNode getHitsAsMolecules(int resultSetId, int[] resultList, String outputFormat, List<String> attachedDataNames) throws RemoteException;

	int getScreenedCount(int resultSetId) throws RemoteException;
	
	int getScreenedCountUnique(int resultSetId) throws RemoteException;

	int getScreenedCountTotal(int resultSetId) throws RemoteException;

	/**
	 * @return Screening time in milliseconds.
	 * @throws RemoteException
	 */
	long getScreeningTime(int resultSetId) throws RemoteException;

	/**
	 * @return Search time in milliseconds.
	 * @throws RemoteException
	 */
	long getSearchTime(int resultSetId) throws RemoteException;

	void waitUntilSearchComplete(int resultSetId) throws RemoteException;
}
