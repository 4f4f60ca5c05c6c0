/*
 * Keeps one DistributedNodes per table, keyed by DistributedTableInfo, together with the validity
 * timestamp read when that node set was built. getDistributedNodes opens a connection from the
 * connection factory and reads the table's current timestamp. If the table is not cached it builds
 * the node set and its cache. If it is cached and still valid it refreshes the cache, and
 * otherwise it deletes the entry and rebuilds it. Both factories must be set before the first
 * lookup. The two maps always gain and lose entries together.
 */
package beldetia.jchem.db.distributed;

import beldetia.jchem.base.persist.PersistenceSupport;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.util.ConnectionHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton cache of distributed nodes per table.
 */
public enum DistributedNodeCache {
	INSTANCE;

	private static final Logger logger = Logger.getLogger(DistributedNodeCache.class.getName());

	/**
	 * Both maps are plain HashMaps read and replaced without synchronisation.
	 */
	private Map<DistributedTableInfo, DistributedNodes> distributedNodeCache = new HashMap<DistributedTableInfo, DistributedNodes>();
	private Map<DistributedTableInfo, String> timeStamps = new HashMap<DistributedTableInfo, String>();
	private DistributedNodeFactory distributedNodeFactory;
	private ConnectionHandlerFactory connectionHandlerFactory; 

	private DistributedNodeCache() {}

	public void setDistributedNodeFactory(DistributedNodeFactory distributedNodeFactory) {
		this.distributedNodeFactory = distributedNodeFactory;
	}

	public void setConnectionHandlerFactory(ConnectionHandlerFactory connectionHandlerFactory) {
		this.connectionHandlerFactory = connectionHandlerFactory;
	}

	public DistributedNodes getDistributedNodes(DistributedTableInfo distributedTableInfo, UserInfo userInfo, String jchemPropertiesTableName) throws Exception {
		if (distributedNodeFactory == null) {
			throw new IllegalStateException("Distributed node factory not set.");
		}
		DistributedNodes dn = distributedNodeCache.get(distributedTableInfo);
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("getDistributedNodes:" + distributedTableInfo);
		}
		// The connection is closed in the finally block whichever branch returns or throws.
		ConnectionHandler conh = connectionHandlerFactory.createConnectionHandler(userInfo, jchemPropertiesTableName, DistributedNodeCache.class, "getDistributedNodes-" + distributedTableInfo);
		try {
			String timeStamp;
			try {
				timeStamp = getTimeStamp(conh, distributedTableInfo);
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("timeStamp:" + timeStamp);
				}
			} catch (PersistenceException pe) {
				pe.printStackTrace();
				// Any PersistenceException while reading the timestamp is reported as a missing
				// table; its stack trace is printed and the cause is not attached.
				throw new IllegalArgumentException("Table " + distributedTableInfo.getTableName() + " does not exist.");
			}
			if (dn == null) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("getDistributedNodes not found, created:" + distributedTableInfo);
				}
				dn = distributedNodeFactory.createDistributedNode(distributedTableInfo, jchemPropertiesTableName);
				// The node cache is created before the maps are updated, so if creation fails
				// nothing is cached for the table.
				dn.createCacheOnNodes(connectionHandlerFactory, userInfo);
				distributedNodeCache.put(distributedTableInfo, dn);
				timeStamps.put(distributedTableInfo, timeStamp);
				return dn;
			} else {
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("getDistributedNodes found, refreshed:" + distributedTableInfo);
				}
				// The timestamp stored at build time is compared with the current one. If it
				// passes, the existing node set is refreshed and reused; otherwise the node set is
				// rebuilt.
				if (PersistenceSupport.checkTimeStamp(timeStamps.get(distributedTableInfo), timeStamp)) {
					dn.refreshCacheOnNodes(connectionHandlerFactory, userInfo);
					return dn;
				} else {
					deleteDistributedNodes(distributedTableInfo);
					if (logger.isLoggable(Level.FINEST)) {
						logger.finest("getDistributedNodes validity expired, reloaded:" + distributedTableInfo);
					}
					// The entry was just removed, so the recursive call builds a new node set over
					// its own connection while this one is still open.
					return getDistributedNodes(distributedTableInfo, userInfo, jchemPropertiesTableName);
				}
			}
		} finally {
			connectionHandlerFactory.closeConnectionHandler(conh);
		}
	}

	private String getTimeStamp(ConnectionHandler connectionHandler, DistributedTableInfo distributedTableInfo) throws PersistenceException {
		return PersistenceObjectFactory.createStructureCollectionMetaData(connectionHandler, distributedTableInfo.isCartridgeMode(), distributedTableInfo.getTableName()).getValidityTimestamp();
	}

	public void deleteDistributedNodes(DistributedTableInfo distributedTableInfo) throws Exception {
		// An unknown table gives null here, so deleting it removes nothing and contacts no node.
		DistributedNodes dn = distributedNodeCache.remove(distributedTableInfo);
		timeStamps.remove(distributedTableInfo);
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("deleteDistributedNodes:" + distributedTableInfo);
		}
		if (dn != null) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("deleteDistributedNodes, node found:" + distributedTableInfo);
			}
			dn.deleteCacheOnNodes();
		}
	}

	public void clear() {
		// The maps are only replaced; deleteCacheOnNodes is not called, so the node-side caches
		// are left as they are.
		distributedNodeCache = new HashMap<DistributedTableInfo, DistributedNodes>();
		timeStamps = new HashMap<DistributedTableInfo, String>();
	}

	public void restartChangedNodes(UserInfo userInfo, List<? extends SearchNode> newSearchNodes) throws Exception {
		for (DistributedNodes distributedNodes: distributedNodeCache.values()) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("restarting " + distributedNodes);
			}
			// Every cached node set is restarted with the same new node list and the user's
			// connections.
			distributedNodes.restartNodes(connectionHandlerFactory, userInfo, newSearchNodes);
		}
	}

}
