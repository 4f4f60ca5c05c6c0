package beldetia.jchem.cartridge.rmi.impl.distributed;

import beldetia.jchem.base.search.MolSetSearchFactory;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.base.storage.cache.impl.CacheDirectUpdater;
import beldetia.jchem.base.storage.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.cartridge.rmi.impl.RmiExceptionHandler;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.distributed.ConnectionHandlerFactory;
import beldetia.jchem.db.distributed.DistributedParameters;
import beldetia.jchem.db.distributed.TargetCollectionAndCacheWrapper;
import beldetia.jchem.db.distributed.rmi.NodeCache;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.util.ConnectionHandler;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The search cache service of a search node: the node keeps, per table, a cache of its share of
 * the structures (the ids its {@link IdAcceptor} accepts), loaded from the database or filled by
 * the master, and the searches of {@link NodeSearchImpl} run on it.
 */
public class NodeCacheImpl implements NodeCache {
    private static final Logger logger = Logger.getLogger(NodeCacheImpl.class.getName());

    /**
     * Shared by all instances, so every remote call on this node sees the same caches. It is
     * concurrent because create, refresh, delete and searches arrive on different RMI threads
     * without a common lock. Equal table infos find the same entry.
     */
    private static final Map<DistributedTableInfo, TargetCollectionAndCacheWrapper> cachedTargetCollection =
            new ConcurrentHashMap<DistributedTableInfo, TargetCollectionAndCacheWrapper>();

    /** The caches of this node by table. */
    public static Map<DistributedTableInfo, TargetCollectionAndCacheWrapper> getCachedTargetCollection() {
        // Returns the live map, not a copy: changes made through it change the node's caches.
        return cachedTargetCollection;
    }

    /**
     * The connection serves only to read the metadata and load the cache, and is closed whether or
     * not that succeeds. Any failure, Error included, goes to RmiExceptionHandler; if that
     * returns, the result is false.
     */
    @Override
    public boolean createAndLoadCacheOnNode(IdAcceptor idAcceptor, DistributedTableInfo tableInfo,
            ConnectionHandlerFactory connectionHandlerFactory, UserInfo userInfo, String password)
            throws RemoteException {
        try {
            UserInfo user = withPassword(userInfo, password);
            ConnectionHandler ch = connectionHandlerFactory.createConnectionHandler(user, null,
                    NodeCacheImpl.class, "createAndLoadCacheOnNode-" + tableInfo.getTableName());
            try {
                CachedTargetCollectionMetaData metaData = new CachedTargetCollectionMetaData(
                        PersistenceObjectFactory.createStructureCollectionMetaData(ch,
                                tableInfo.isCartridgeMode(), tableInfo.getTableName()));
                createCache(ch, idAcceptor, tableInfo, metaData, true, connectionHandlerFactory, user);
                return true;
            } finally {
                connectionHandlerFactory.closeConnectionHandler(ch);
            }
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return false;
        }
    }

    @Override
    public boolean createEmptyUnconnectedCacheOnNode(IdAcceptor idAcceptor, DistributedTableInfo tableInfo,
            CachedTargetCollectionMetaData storedCacheMetadata) throws RemoteException {
        try {
            // Without a connection the cache cannot be loaded, and without a factory the wrapper
            // never searches through a connection.
            createCache(null, idAcceptor, tableInfo, storedCacheMetadata, false, null, null);
            return true;
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return false;
        }
    }

    @Override
    public boolean createEmptyConnectedCacheOnNode(IdAcceptor idAcceptor, DistributedTableInfo tableInfo,
            CachedTargetCollectionMetaData storedCacheMetadata, ConnectionHandlerFactory connectionHandlerFactory,
            UserInfo userInfo, String password) throws RemoteException {
        try {
            UserInfo user = withPassword(userInfo, password);
            ConnectionHandler ch = connectionHandlerFactory.createConnectionHandler(user, null,
                    NodeCacheImpl.class, "createEmptyConnectedCacheOnNode-" + tableInfo.getTableName());
            try {
                createCache(ch, idAcceptor, tableInfo, storedCacheMetadata, false, connectionHandlerFactory, user);
                return true;
            } finally {
                connectionHandlerFactory.closeConnectionHandler(ch);
            }
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return false;
        }
    }

    /**
     * A null password keeps the given UserInfo; otherwise only its user name is taken into a new
     * one with the password.
     */
    private static UserInfo withPassword(UserInfo userInfo, String password) {
        return password == null ? userInfo : new UserInfo(userInfo.getUserName(), password);
    }

    /**
     * Builds the node's cache and target collection of the table, loads it from the database if
     * asked, and replaces the node's former cache of the table.
     */
    private static void createCache(ConnectionHandler ch, IdAcceptor idAcceptor, DistributedTableInfo tableInfo,
            CachedTargetCollectionMetaData metaData, boolean load, ConnectionHandlerFactory factory,
            UserInfo userInfo) throws Exception {
        // This modifies the caller's metadata object in place. Both settings come before the cache
        // and the target collection are built from it.
        metaData.setCacheUpdaterType(CacheUpdaterType.getDefaultTypeOnNode());
        metaData.setIdAcceptor(idAcceptor);
        JChemCache cache = MolSetSearchFactory.createJChemCache(ch, metaData, new CachePool(),
                tableInfo.getIndexedTable(), tableInfo.getIndexedColumn(), false);
        CurrentTargetCollection targetCollection = tableInfo.isCartridgeMode()
                ? MolSetSearchFactory.createTargetCollectionOnCartridgeTable(ch, metaData,
                        tableInfo.getIndexedTable(), tableInfo.getIndexedColumn())
                : MolSetSearchFactory.createTargetCollection(ch, metaData);
        targetCollection.setJChemCache(cache);
        ((CacheDirectUpdater) cache.getCacheUpdater()).setCachePreferred(true);
        // Loading and switching to read-only hold the cache's monitor, the same lock refresh and
        // dispose take, so neither can run on a half-loaded cache.
        synchronized (cache) {
            if (load) {
                cache.loadCache(ch);
            }
            cache.setReadOnly(true);
        }
        // A wrapper with its own connections only when a factory was given and the parameters ask
        // for searches through a connection. Unconnected caches always get the plain wrapper.
        TargetCollectionAndCacheWrapper wrapper =
                factory != null && DistributedParameters.INSTANCE.isSearchUseConnection()
                ? new TargetCollectionAndCacheWrapper(targetCollection, cache, factory, userInfo, null)
                : new TargetCollectionAndCacheWrapper(targetCollection, cache);
        // The new cache is published before the former one is disposed, so a search arriving
        // meanwhile finds the new one, never an empty slot.
        TargetCollectionAndCacheWrapper old = cachedTargetCollection.put(tableInfo, wrapper);
        if (old != null) {
            dispose(old);
        }
    }

    /**
     * Applies changes of the table: the added records are inserted, the removed ones and those
     * whose update was too large to send are deleted.
     */
    @Override
    public void refreshCacheOnNode(DistributedTableInfo tableInfo, List<StructureRecord> addedRecordList,
            List<StructureRecord> removedRecordList, int[] cdIdsWithTooLongUpdate) throws RemoteException {
        // A table with no cache fails through the catch below like any other error. Null lists
        // count as empty. No records go in as updates: a change arrives as a delete plus an add.
        // Records too long to send are only deleted; the node does not hold them afterwards.
        try {
            TargetCollectionAndCacheWrapper wrapper = cachedTargetCollection.get(tableInfo);
            if (wrapper == null) {
                throw new IllegalArgumentException("Cache was not loaded: " + tableInfo);
            }
            List<Integer> deletes = new ArrayList<Integer>();
            if (removedRecordList != null) {
                for (StructureRecord r : removedRecordList) {
                    deletes.add(r.getId().intValue());
                }
            }
            if (cdIdsWithTooLongUpdate != null) {
                for (int id : cdIdsWithTooLongUpdate) {
                    deletes.add(id);
                }
            }
            // Removed record ids first, then the too-long ones, duplicates kept. Example: removed
            // ids 5 and 7 with too-long [9] give [5, 7, 9].
            int[] deleteIds = new int[deletes.size()];
            for (int i = 0; i < deleteIds.length; i++) {
                deleteIds[i] = deletes.get(i);
            }
            JChemCache cache = wrapper.getCache();
            synchronized (cache) {
                cache.editStructureRecords(addedRecordList == null ? new ArrayList<StructureRecord>() : addedRecordList,
                        new ArrayList<StructureRecord>(), deleteIds);
            }
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
        }
    }

    @Override
    public void deleteCacheOnNode(DistributedTableInfo tableInfo) throws RemoteException {
        try {
            // Removed from the map first, so no new search finds the cache while it is reset. An
            // unknown table does nothing.
            TargetCollectionAndCacheWrapper wrapper = cachedTargetCollection.remove(tableInfo);
            if (wrapper != null) {
                dispose(wrapper);
            }
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
        }
    }

    /**
     * The reset holds the cache's lock; the target collection is closed after the lock is
     * released.
     */
    private static void dispose(TargetCollectionAndCacheWrapper wrapper) throws Exception {
        synchronized (wrapper.getCache()) {
            wrapper.getCache().resetCache();
        }
        wrapper.getTargetCollection().close();
    }
}
