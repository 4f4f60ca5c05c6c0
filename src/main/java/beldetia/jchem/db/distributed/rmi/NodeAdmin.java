package beldetia.jchem.db.distributed.rmi;

import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.GlobalMemoryInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote administration of an agent node; every call crosses RMI, so arguments and results must be
 * serializable or remote, and any call may throw RemoteException.
 */
public interface NodeAdmin extends Remote {
	
	void setLicense(String license) throws RemoteException;
	
	void purgeCache(String tablename, boolean all) throws RemoteException;
	
	
	/**
     * Sets the password for the given <code>userID</code>.
     * @param userID
     * @param password
     * @throws RemoteException
     */
	void setUserPassword(String userID, String password) throws RemoteException;

	/**
	 * Removes the user and password information from the agent.
	 * @throws RemoteException
	 */
	void removeUserPassword() throws RemoteException;
	
	/**
	 * Sets the distributed parameters of JChemSearch
	 * @param usePersistentIndexes if <code>true</code>, the indexes will be
	 *        used as cache, otherwise, no cache will be used.
	 * @param createIndexesOnStartup if <code>true</code>, then in JChemSearch 
	 *        built from this agent, indexes will be created for all registered tables.
	 * 
	 */
	void setDistributedParameters(boolean usePersistentIndexes, boolean createIndexesOnStartup) throws RemoteException;
	
	/**
	 * Returns JVM memory figures and cached-table details of the node the agent runs on.
	 */
	GlobalMemoryInfo getGlobalMemoryInfo() throws RemoteException;

	int getIndexingThreadsPerCall() throws RemoteException;
	
	/**
	 * Returns the dump as a single string so it can travel back over RMI.
	 */
	String threadDump() throws RemoteException;
	
}
