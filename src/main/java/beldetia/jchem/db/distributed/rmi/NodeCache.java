package beldetia.jchem.db.distributed.rmi;

import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.distributed.ConnectionHandlerFactory;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Interface to control caches on the nodes
 *
 */
public interface NodeCache extends Remote {
	/**
	 * Create and load cache on node, and maximum modification time of cached data 
	 * @param idAcceptor
	 * @param tableInfo
	 * @param connectionHandlerFactory
	 * @param userInfo
	 * @param password (encrypted)
	 * @return true if maximum modification time should be set after index creation succeeds.
	 * @throws RemoteException
	 */
	boolean createAndLoadCacheOnNode(IdAcceptor idAcceptor, DistributedTableInfo tableInfo, ConnectionHandlerFactory connectionHandlerFactory, UserInfo userInfo, String password) throws RemoteException;
	
	/**
	 * Create empty cache that is not connected to the database table
	 * @param idAcceptor
	 * @param tableInfo 
	 * @param storedCacheMetadata 
	 * @return true if maximum modification time should be set after index loading succeeds.
	 * @throws RemoteException
	 */
	boolean createEmptyUnconnectedCacheOnNode(IdAcceptor idAcceptor, DistributedTableInfo tableInfo, CachedTargetCollectionMetaData storedCacheMetadata) throws RemoteException;
	
	/**
	 * Create empty cache that is connected to the database table
	 * @param idAcceptor
	 * @param tableInfo 
	 * @param storedCacheMetadata
	 * @param connectionHandlerFactory
	 * @param userInfo
	 * @param password
	 * @return true if maximum modification time should be set after index loading succeeds.
	 * @throws RemoteException
	 */
	boolean createEmptyConnectedCacheOnNode(IdAcceptor idAcceptor, DistributedTableInfo tableInfo, CachedTargetCollectionMetaData storedCacheMetadata, ConnectionHandlerFactory connectionHandlerFactory, UserInfo userInfo, String password) throws RemoteException;
	
	/**
	 * Refresh given cd_ids on node.
	 * @param tableInfo
	 * @param addedRecordList
	 * @param removedRecordList
	 * @param cdIdsWithTooLongUpdate
	 * @throws RemoteException
	 */
	void refreshCacheOnNode(DistributedTableInfo tableInfo, List<StructureRecord> addedRecordList, List<StructureRecord> removedRecordList, int[] cdIdsWithTooLongUpdate) throws RemoteException;

	/**
	 * Removes the cache of the given table; tables are matched through
	 * DistributedTableInfo.equals, which ignores case.
	 */
	void deleteCacheOnNode(DistributedTableInfo tableInfo) throws RemoteException;
}
