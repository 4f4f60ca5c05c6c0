/*
 * Fans cache maintenance and search calls for one distributed structure table out to a fixed,
 * ordered list of remote search nodes over RMI, and merges their replies into single results. Each
 * node slot keeps an id acceptor for its whole life, and record changes pass through it so every
 * node caches only the records its acceptor takes. Cache work runs in a set order: push the
 * distributed flags, create the caches, send records or log-table changes, then clear the update
 * log table. Searches are registered in runningSearches when started, and every later call for the
 * same id looks that entry up to choose which nodes to ask. All remote calls run as tasks on a
 * shared executor, and the caller blocks until the replies come back in node order.
 */
package beldetia.jchem.db.distributed;

import beldetia.common.util.IntVector;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureRecordRetriever;
import beldetia.jchem.base.storage.StructureRecordRetrieverHelper;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.acceptor.ModuloAcceptor;
import beldetia.jchem.base.storage.cache.CacheChanges;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.base.storage.cache.impl.CacheUpdaterLogTable;
import beldetia.jchem.base.storage.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.storage.impl.sql.SqlStructureRecordRetriever;
import beldetia.jchem.base.storage.impl.sql.search.SqlOnlyTargetCollection;
import beldetia.jchem.base.storage.update.StructureCollectionHandler;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.SearchCoreReturnedValue;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.jchem.db.distributed.rmi.transferobj.AvailableHitsOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.HitDisplayResultOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.ResultOnNode;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.io.IOException;
import java.lang.reflect.Array;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Position in allNodes is the node id everywhere in this class: it fixes the node's id acceptor
 * and indexes the per-node flag arrays kept in each RunningSearch.
 */
public class DistributedUsingRmiConnection implements DistributedNodes {

    private static final Logger logger = Logger.getLogger(DistributedUsingRmiConnection.class.getName());

    // consts
    private final DistributedTableInfo distributedTableInfo;
    /**
     * Properties table used to open database connections in refreshCacheOnNodes and restartNodes;
     * only the public createCacheOnNodes overload lets a caller pass a different one.
     */
    private final String jchemPropertiesTableName;

    // constructor (info)
    private final List<AvailableNode> allNodes;
    /**
     * Runs every per-node remote call; a task is submitted for each node and the caller then waits
     * on all of the futures.
     */
    private final ExecutorService executor;

    // runtime info
    private int nextOneNodeSearchId;

    // Map contains meta-info about currently running searches
    private final Map<Integer, RunningSearch> runningSearches;

    // Hits already fetched from the nodes but not yet returned by getNextHit, per search
    private final Map<Integer, List<Integer>> pendingHits = new HashMap<Integer, List<Integer>>();

    /**
     * Field list computed on first use by createOrGetFieldNameList and never reset, so every later
     * cache load and refresh sends the same columns.
     */
    private List<String> fieldNameList;

    /**
     * Builds one AvailableNode per search node in the given order, so the order of searchNodes
     * decides which records each node will cache.
     */
    public DistributedUsingRmiConnection(List<? extends SearchNode> searchNodes, DistributedTableInfo distributedTableInfo, String jchemPropertiesTableName, ExecutorService executor) throws Exception {
        // An empty node list is rejected here, which means the modulo in startSearchOnNodes and
        // the per-node loops always have at least one node.
        if (searchNodes == null || searchNodes.size() <= 0) {
            throw new IllegalArgumentException("No connections were set.");
        }

        this.allNodes = new ArrayList<AvailableNode>();
        int nodeCount = searchNodes.size();
        for (int nodeId = 0; nodeId < nodeCount; nodeId++) {            
            SearchNode searchNode = searchNodes.get(nodeId);
            // Each acceptor is built from the total node count and this node's position;
            // sendCacheChangesToNodes uses it to filter record ids per node.
            IdAcceptor idAcceptor = new ModuloAcceptor(nodeCount, nodeId);
            allNodes.add(new AvailableNode(searchNode, idAcceptor));
        }

        // With no executor given, a cached thread pool is used, which creates threads as needed,
        // so all nodes of one call can be served at the same time.
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        this.executor = executor;

        // Round-robin cursor for searches that need only one node; it starts at the first node.
        this.nextOneNodeSearchId = 0;
        runningSearches = new HashMap<Integer, RunningSearch>();

        this.distributedTableInfo = distributedTableInfo;
        this.jchemPropertiesTableName = jchemPropertiesTableName;
    }

    /**
     * Sends the two global DistributedParameters flags to every node in the list in parallel and
     * waits for all of them; createCacheOnNodes calls it first, before any cache is created on
     * those nodes.
     */
    private void setDistributedParametersOnNode(List<AvailableNode> nodeList) throws Exception {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "set distributed parameters on node called, tableName= " + distributedTableInfo.getTableName());
        }

        List<Callable<Object>> callables = new ArrayList<Callable<Object>>();
        for(final AvailableNode node : nodeList) {
            callables.add(new Callable<Object>() {

                @Override
                public Object call() throws RemoteException {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "set distributed parameters on node called, node= " + node + ", tableName= " + distributedTableInfo.getTableName());
                    }

                    // The flags are read here inside each task, so every node in this call gets
                    // the values current when its task runs.
                    node.getNodeAdmin().setDistributedParameters(DistributedParameters.INSTANCE.isLoadCacheUsesConnectionOnNodes(), DistributedParameters.INSTANCE.isSearchUseConnection());

                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "set distributed parameters on node returned, node= " + node + ", tableName= " + distributedTableInfo.getTableName());
                    }

                    return null;
                }
            });
        }
        // The result list is discarded; only the wait and the rethrow of the first failure matter
        // here.
        executeAndWait(callables);

        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "set distributed parameters on node finished, tableName= " + distributedTableInfo.getTableName());
        }
    }

    private <T> List<T> executeAndWait(List<Callable<T>> callables) throws Exception {
        return executeAndWait(callables, false);
    }

    /**
     * Executes the given list of callables and waits for their results in order. A {@code null}
     * callable yields a {@code null} result. If {@code forceFinishAll} is {@code true}, exceptions
     * are caught and the failed callable yields a {@code null} result, so all of the tasks are waited for.
     * Otherwise the first exception met while collecting the results is rethrown.
     *
     * @param callables {@code Callable}s to be executed in a thread pool
     * @param forceFinishAll if {@code true}, all callables must finish before the method returns
     * @return the results of the callables, in the order of the input list
     * @throws Exception if any exception was thrown during the execution of one of the given callables and
     *  {@code forceFinishAll==false}
     */
    private <T> List<T> executeAndWait(List<Callable<T>> callables, boolean forceFinishAll) throws Exception {
        // All tasks are submitted before any result is awaited, so the nodes work at the same time
        // and the total wait is about the slowest node rather than the sum. A null callable is
        // kept as a null future so that result positions still match the input positions.
        List<Future<T>> executedResults = new ArrayList<Future<T>>();
        for(Callable<T> callable : callables) {
            if (callable == null) {
                executedResults.add(null);
            } else {
                executedResults.add(executor.submit(callable));
            }
        }

        List<T> returnedValue = new ArrayList<T>();
        // Results are collected in list order, not in order of completion; when forceFinishAll is
        // false and an early future fails, later futures are not awaited or cancelled and keep
        // running on the executor.
        for(Future<T> future : executedResults) {
            if (future == null) {
                returnedValue.add(null);
            } else {
                T value = null;
                try {
                    // Future.get wraps the task's own exception in an ExecutionException, so
                    // callers see that wrapper; with forceFinishAll an interrupt while waiting is
                    // swallowed too and the slot becomes null.
                    value = future.get();
                } catch(Exception e) {
                    if (!forceFinishAll) {
                        throw e;
                    }
                }
                returnedValue.add(value);
            }
        }

        return returnedValue;
    }

    /**
     * Works on every node and opens its connection with the configured properties table.
     */
    @Override
    public void createCacheOnNodes(final ConnectionHandlerFactory connectionHandlerFactory, final UserInfo userInfo) throws Exception {
        createCacheOnNodes(allNodes, connectionHandlerFactory, userInfo, jchemPropertiesTableName);
    }

    /**
     * Order matters: flags are pushed first, then each node creates its cache, then records are
     * sent, then the log table is cleared. Clearing last keeps changes logged during the load so
     * refreshCacheOnNodes can still deliver them to nodes that asked for a refresh.
     */
    public void createCacheOnNodes(List<AvailableNode> nodeList, final ConnectionHandlerFactory connectionHandlerFactory, final UserInfo userInfo, final String propTableName) throws Exception {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "create and load cache on node called, tableName= " + distributedTableInfo.getTableName());
        }

        // sets distributed parameters on node, e.g, using connection or not
        setDistributedParametersOnNode(nodeList);
        
        // create a connection
        ConnectionHandler conh = connectionHandlerFactory.createConnectionHandler(userInfo, propTableName, DistributedUsingRmiConnection.class, "createCacheOnNodes-" + distributedTableInfo.getTableName());
        // The connection opened above is closed in the finally below on every path, including a
        // failure on any node.
        try {

            CachedTargetCollectionMetaData metaData;
            // The cartridge flag from the table info is the only difference between the two
            // branches; both wrap the created metadata the same way.
            if (distributedTableInfo.isCartridgeMode()) {
                metaData = new CachedTargetCollectionMetaData(PersistenceObjectFactory.createStructureCollectionMetaData(conh, true, distributedTableInfo.getTableName()));
            } else {
                metaData = new CachedTargetCollectionMetaData(PersistenceObjectFactory.createStructureCollectionMetaData(conh, false, distributedTableInfo.getTableName()));
            }

            // Loaded before any node is called so the same field list is used for the full load
            // below and for the refresh path.
            List<String> fields = createOrGetFieldNameList(conh);

            // call the nodes asynchronously
            List<Callable<Boolean>> callables = new ArrayList<Callable<Boolean>>();
            for(final AvailableNode node : nodeList) {
                callables.add(new Callable<Boolean>() {

                    @Override
                    public Boolean call() throws RemoteException {
                        // Three cache-creation modes, chosen by the global flags: nodes load their
                        // own data over their own connection; or they create an empty connected
                        // cache; or an empty unconnected cache that gets its data only from this
                        // class. The empty modes receive the metadata built above.
                        boolean isLoaded;
                        if (DistributedParameters.INSTANCE.isLoadCacheUsesConnectionOnNodes()) {
                            if (logger.isLoggable(Level.FINEST)) {
                                logger.log(Level.FINEST, "create and load cache on node called, node= " + node + ", tableName= " + distributedTableInfo.getTableName());
                            }

                            isLoaded = node.getNodeCache().createAndLoadCacheOnNode(node.getIdAcceptor(), distributedTableInfo, connectionHandlerFactory, userInfo, propTableName);
                            
                            if (logger.isLoggable(Level.FINEST)) {
                                logger.log(Level.FINEST, "create and load cache on node returned, node= " + node + ", tableName= " + distributedTableInfo.getTableName() + ", returned value=" + isLoaded);
                            }
                        } else {
                            if (DistributedParameters.INSTANCE.isSearchUseConnection()) {
                                if (logger.isLoggable(Level.FINEST)) {
                                    logger.log(Level.FINEST, "create empty connected cache on node called, node= " + node + ", tableName= " + distributedTableInfo.getTableName());
                                }

                                isLoaded = node.getNodeCache().createEmptyConnectedCacheOnNode(node.getIdAcceptor(), distributedTableInfo, metaData, connectionHandlerFactory, userInfo, propTableName);

                                if (logger.isLoggable(Level.FINEST)) {
                                    logger.log(Level.FINEST, "create empty connected cache on node returned, node= " + node + ", tableName= " + distributedTableInfo.getTableName() + ", returned value=" + isLoaded);
                                }
                            } else {
                                if (logger.isLoggable(Level.FINEST)) {
                                    logger.log(Level.FINEST, "create empty unconnected cache on node called, node= " + node + ", tableName= " + distributedTableInfo.getTableName());
                                }

                                isLoaded = node.getNodeCache().createEmptyUnconnectedCacheOnNode(node.getIdAcceptor(), distributedTableInfo, metaData);
                                
                                if (logger.isLoggable(Level.FINEST)) {
                                    logger.log(Level.FINEST, "create empty unconnected cache on node returned, node= " + node + ", tableName= " + distributedTableInfo.getTableName() + ", returned value=" + isLoaded);
                                }
                            }
                        }
                        return isLoaded;
                    }
                });
            }
            // Results line up with nodeList by index because one callable was added per node; a
            // node failure is rethrown here before any data is sent.
            List<Boolean> results = executeAndWait(callables);
            // nodes returning true get the full cache data (unless they load it themselves),
            // the other nodes only get the pending changes

            if (!DistributedParameters.INSTANCE.isLoadCacheUsesConnectionOnNodes()) {
                // When nodes load the data themselves this block is skipped, so a node that
                // returned true gets nothing more from here.
                final List<AvailableNode> fullLoadNodes = new ArrayList<AvailableNode>();
                for(int i = 0; i < nodeList.size(); i++) {
                    // Unboxing is safe here: each entry comes from a completed task, since a
                    // failed task would have thrown in executeAndWait.
                    if (results.get(i)) {
                        fullLoadNodes.add(nodeList.get(i));
                    }
                }
                if (fullLoadNodes.size() > 0) {
                    // send cache data to nodes: fullLoadNodes
                    StructureRecordRetriever structureRecordRetriever = new SqlStructureRecordRetriever(conh, distributedTableInfo.getTableName(), distributedTableInfo.getIndexedTable());
                    // Records are sent in batches of up to 100. For 250 records the loop sends 100
                    // and 100, and the call after the loop sends the last 50.
                    List<StructureRecord> insertRecords = new ArrayList<StructureRecord>();
                    // Every record of the table is read with the cached field list, and each batch
                    // goes to all full-load nodes; sendCacheChangesToNodes then keeps only the
                    // records each node's acceptor takes.
                    CloseableExIterator<StructureRecord, PersistenceException> recordIterator = StructureCollectionHandler.getAllRecords(structureRecordRetriever, fields);
                    try {
                        while(recordIterator.hasNext()) {
                            insertRecords.add(recordIterator.next());

                            // The check follows each add, so a batch never grows past 100 records.
                            if (insertRecords.size() >= 100) {
                                sendCacheChangesToNodes(fullLoadNodes, insertRecords, null, null);
                                insertRecords.clear();
                            }
                        }
                    } finally {
                        // The iterator is closed even if sending a batch fails, before the failure
                        // leaves this method.
                        recordIterator.close();
                    }
                    // Sends the remainder; with zero records the list is empty and no node is
                    // called remotely, since each task finds nothing accepted.
                    sendCacheChangesToNodes(fullLoadNodes, insertRecords, null, null);
                }
            }

            // refresh cache on the nodes that returned false
            final List<AvailableNode> refreshNodes = new ArrayList<AvailableNode>();
            // Nodes that answered false, in either load mode, only get the pending log-table
            // changes from refreshCacheOnNodes.
            for(int i = 0; i < nodeList.size(); i++) {
                if (!results.get(i)) {
                    refreshNodes.add(nodeList.get(i));
                }
            }
            if (refreshNodes.size() > 0) {
                // refreshCacheOnNodes opens its own connection with the configured properties
                // table, not with propTableName.
                refreshCacheOnNodes(refreshNodes, connectionHandlerFactory, userInfo);
            }

            // at the end, the log table should be cleared
            NodeServices.INSTANCE.clearUpdateLogTable(conh, distributedTableInfo, metaData.getCacheUpdaterType());

            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "create and load cache on node finished, tableName= " + distributedTableInfo.getTableName());
            }

        } finally {
            // Closing goes back through the factory that created the handler.
            connectionHandlerFactory.closeConnectionHandler(conh);
        }
    }

    /**
     * Reads the full field list of the table, including the indexed table and column, only on the
     * first call; later calls return the stored list whatever connection is passed.
     */
    private List<String> createOrGetFieldNameList(ConnectionHandler conh) throws PersistenceException {
        if (fieldNameList == null) {
            fieldNameList = SqlOnlyTargetCollection.getFullFieldNameList(conh, distributedTableInfo.getTableName(), distributedTableInfo.getIndexedTable(), distributedTableInfo.getIndexedColumn());
        }

        return fieldNameList;
    }

    @Override
    public void refreshCacheOnNodes(final ConnectionHandlerFactory connectionHandlerFactory, final UserInfo userInfo) throws Exception {
        refreshCacheOnNodes(allNodes, connectionHandlerFactory, userInfo);
    }

    /**
     * Delivers the changes recorded in the update log table to the given nodes. The changes are
     * first marked and committed, then read and sent, and the marked entries are always deleted
     * and committed at the end. Entries logged after the marking are left for a later refresh.
     */
    public void refreshCacheOnNodes(final List<AvailableNode> nodeList, final ConnectionHandlerFactory connectionHandlerFactory, final UserInfo userInfo) throws Exception {
        // Uses the configured properties table name, even when called from createCacheOnNodes with
        // another one.
        ConnectionHandler conh = connectionHandlerFactory.createConnectionHandler(userInfo, jchemPropertiesTableName, DistributedUsingRmiConnection.class, "refreshCacheOnNodes-" + distributedTableInfo.getTableName());

        try {
            // create cache updater
            CacheUpdaterLogTable cult = ((CacheUpdaterLogTable) CacheUpdaterType.UPDATE_LOG_TABLE_ALL_IN_CACHE.createCacheUpdater(conh, CacheRegistrationUtil.getCacheID(), distributedTableInfo.getTableName(), distributedTableInfo.getIndexedTable()));
            // The record retriever is taken from the same updater that reads the log, so changed
            // ids and record contents come from the same table.
            StructureRecordRetriever sr = cult.getStructureRecordRetriever(conh);
            // Marking and then committing makes the set of changes to send fixed before they are
            // read.
            cult.markChanges(conh);
            // The commit makes the marks lasting before any node is contacted.
            conh.getConnection().commit();
            try {
                // Splits the marked changes into inserted, updated and deleted id sets.
                CacheChanges cacheChanges = cult.getChanges(conh);

                List<String> fields = createOrGetFieldNameList(conh);

                // Inserts are sent in batches of 100 with null update and delete lists, which
                // sendCacheChangesToNodes treats as empty.
                CloseableExIterator<StructureRecord, PersistenceException> insertIterator = StructureRecordRetrieverHelper.INSTANCE.getRecordIterator(sr, cacheChanges.getInserts(), fields);
                List<StructureRecord> insertRecords = new ArrayList<StructureRecord>();
                while(insertIterator.hasNext()) {
                    insertRecords.add(insertIterator.next());

                    // Only full batches are sent here; up to 99 inserts are left over and travel
                    // with the updates below.
                    if (insertRecords.size() >= 100) {
                        sendCacheChangesToNodes(nodeList, insertRecords, null, null);
                        insertRecords.clear();
                    }
                }
                insertIterator.close();

                // Leftover inserts share batches with updates, so a batch counts both. Example:
                // 130 inserts, 80 updates, 5 deletes give sends of 100 inserts, then 30 inserts
                // with 70 updates, then the final 10 updates with the 5 deletes.
                CloseableExIterator<StructureRecord, PersistenceException> updateIterator = StructureRecordRetrieverHelper.INSTANCE.getRecordIterator(sr, cacheChanges.getUpdates(), fields);
                List<StructureRecord> updateRecords = new ArrayList<StructureRecord>();
                while(updateIterator.hasNext()) {
                    updateRecords.add(updateIterator.next());

                    // An empty delete array is sent with these mixed batches; all deletes are kept
                    // for the final send.
                    if (insertRecords.size() + updateRecords.size() >= 100) {
                        sendCacheChangesToNodes(nodeList, insertRecords, updateRecords, new int[0]);
                        insertRecords.clear();
                        updateRecords.clear();
                    }
                }
                updateIterator.close();

                // Deletes are only ids, so they are sent all at once with whatever inserts and
                // updates remain.
                int[] deleteRecords = cacheChanges.getDeletes().toArray();
                // When nothing is left and there are no deletes, no final call is made.
                if (insertRecords.size() + updateRecords.size() + deleteRecords.length > 0) {
                    sendCacheChangesToNodes(nodeList, insertRecords, updateRecords, deleteRecords);
                }
            
            } finally {
                // Runs even if sending fails, so the marked entries are removed from the log
                // whether or not every node got them.
                cult.deleteMarkedChanges(conh);
                conh.getConnection().commit();
            }
        } finally {
            connectionHandlerFactory.closeConnectionHandler(conh);
        }
    }

    /**
     * Sends records supplied by the caller to every node; each node keeps only the ids its
     * acceptor takes, and any of the three arguments may be null.
     */
    @Override
    public void addNewRecords(final List<StructureRecord> insertRecords, final List<StructureRecord> updateRecords, final int[] deleteRecords) throws Exception {
        sendCacheChangesToNodes(allNodes, insertRecords, updateRecords, deleteRecords);
    }

    /**
     * Sends one set of changes to the given nodes in parallel, each node getting only the records
     * and ids its own acceptor takes. Null lists count as empty. A node whose filtered set is
     * empty is not called at all. The first node failure is rethrown after the others are started.
     */
    private void sendCacheChangesToNodes(List<AvailableNode> nodeList, final List<StructureRecord> insertRecords, final List<StructureRecord> updateRecords, final int[] deleteRecords) throws Exception {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "send cache changes to node called, tableName= " + distributedTableInfo.getTableName());
        }

        List<Callable<Object>> callables = new ArrayList<Callable<Object>>();
        for(final AvailableNode node : nodeList) {
            callables.add(new Callable<Object>() {

                @Override
                public Object call() throws RemoteException {
                    // Filtering runs inside each task, so the full lists are scanned once per
                    // node; an id that no acceptor takes goes to no node.
                    IdAcceptor acceptor = node.getIdAcceptor();

                    List<StructureRecord> acceptedInsertRecords = new ArrayList<StructureRecord>();
                    if (insertRecords != null) {
                        for(StructureRecord insertRecord : insertRecords) {
                            if (acceptor.isAccepted(insertRecord.getId())) {
                                acceptedInsertRecords.add(insertRecord);
                            }
                        }
                    }

                    List<StructureRecord> acceptedUpdateRecords = new ArrayList<StructureRecord>();
                    if (updateRecords != null) {
                        for(StructureRecord updateRecord : updateRecords) {
                            if (acceptor.isAccepted(updateRecord.getId())) {
                                acceptedUpdateRecords.add(updateRecord);
                            }
                        }
                    }

                    IntVector acceptedDeleteRecords = new IntVector();
                    if (deleteRecords != null) {
                        for(int j = 0; j < deleteRecords.length; j++) {
                            int deletedId = deleteRecords[j];
                            if (acceptor.isAccepted(deletedId)) {
                                acceptedDeleteRecords.add(deletedId);
                            }
                        }
                    }

                    // Skipping here is what makes an empty batch, such as the final send after a
                    // load of zero records, cost no remote call.
                    if (acceptedInsertRecords.size() == 0 && acceptedUpdateRecords.size() == 0 && acceptedDeleteRecords.size() == 0) {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.log(Level.FINEST, "refresh cache on node not called, empty change list, node= " + node + ", tableName= " + distributedTableInfo.getTableName());
                        }
                        return null;
                    }

                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "refresh cache on node called, node= " + node + ", tableName= " + distributedTableInfo.getTableName() + ", insertRecord count: " + acceptedInsertRecords.size() + ", updateRecord count: " + acceptedUpdateRecords.size() + ", deleteRecord count: " + acceptedDeleteRecords.size());
                    }

                    // The filtered deletes are turned into an int array because the node call
                    // takes one.
                    node.getNodeCache().refreshCacheOnNode(distributedTableInfo, acceptedInsertRecords, acceptedUpdateRecords, acceptedDeleteRecords.toArray());

                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "refresh cache on node returned, node= " + node + ", tableName= " + distributedTableInfo.getTableName());
                    }

                    return null;
                }
            });
        }
        // Waits for every node; one failure is rethrown and the remaining nodes may still be
        // applying their share.
        executeAndWait(callables);

        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "send cache changes to node finished, tableName= " + distributedTableInfo.getTableName());
        }
    }

    /**
     * Deletes the cache of this table on every node.
     */
    @Override
    public void deleteCacheOnNodes() throws Exception {
        deleteCacheOnNodes(allNodes);
    }

    /**
     * Runs the delete on each given node in parallel and waits; restartNodes calls it for a single
     * replaced node before rebuilding its cache.
     */
    private void deleteCacheOnNodes(List<AvailableNode> nodeList) throws Exception {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "delete cache on node called, tableName= " + distributedTableInfo.getTableName());
        }

        List<Callable<Object>> callables = new ArrayList<Callable<Object>>();
        for(final AvailableNode node : nodeList) {
            callables.add(new Callable<Object>() {

                @Override
                public Object call() throws RemoteException {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "delete cache on node called, node= " + node + ", tableName= " + distributedTableInfo.getTableName());
                    }

                    node.getNodeCache().deleteCacheOnNode(distributedTableInfo);

                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "delete cache on node returned, node= " + node + ", tableName= " + distributedTableInfo.getTableName());
                    }

                    return null;
                }
            });
        }
        executeAndWait(callables);

        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "delete cache on node finished, tableName= " + distributedTableInfo.getTableName());
        }
    }

    /**
     * Starts search id on every node, or on just one node when the search needs one node and the
     * nodes search over a connection. The RunningSearch built here records that choice, and all
     * later calls for this id reach only those nodes.
     */
    @Override
    public void startSearchOnNodes(final int id, final DistributedSearchParameters searchParameters) throws MolFormatException, IOException, DatabaseSearchException, SQLException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "startSearchOnNodes called, search id= " + id + ", searchParameters= " + searchParameters);
        }

        // if connection should be used, only one node should be searched
        List<Callable<Object>> callables = new ArrayList<Callable<Object>>();
        // Both conditions are needed; with searches that do not use a connection, every node is
        // searched even if the parameters ask for one node.
        boolean onlyOneNodeNeeded = searchParameters.isOnlyOneNodeNeeded() && DistributedParameters.INSTANCE.isSearchUseConnection();
        for(int i = 0; i < allNodes.size(); i++) {
            // In single-node mode only the node at the round-robin cursor gets a task, so the
            // callable list then has exactly one entry.
            if (!onlyOneNodeNeeded || (nextOneNodeSearchId == i)) {
                final AvailableNode node = allNodes.get(i);
                callables.add(new Callable<Object>() {

                    @Override
                    public Object call() throws RemoteException {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.log(Level.FINEST, "startSearchOnNodes called, node= " + node + ", search id= " + id);
                        }

                        node.getNodeSearch().startSearchOnNode(id, searchParameters);

                        if (logger.isLoggable(Level.FINEST)) {
                            logger.log(Level.FINEST, "startSearchOnNodes returned, node= " + node + ", search id= " + id);
                        }

                        return null;
                    }
                });
            }
        }

        // usedNode is the single node's index, or -1 for all nodes; isNodeUsed reads it for every
        // later call on this search.
        int usedNode;
        if (onlyOneNodeNeeded) {
            usedNode = nextOneNodeSearchId;
            // Advances the cursor with wrap-around: with 3 nodes, single-node searches go to nodes
            // 0, 1, 2, 0 and so on.
            nextOneNodeSearchId = (nextOneNodeSearchId + 1) % allNodes.size();
        } else {
            usedNode = -1;
        }
        // Sized by the node count so its per-node flag arrays line up with allNodes positions.
        RunningSearch runningSearch = new RunningSearch(allNodes.size(), usedNode);

        // store the search
        runningSearches.put(id, runningSearch);

        // The entry is registered before the nodes are called, so it stays even when a node fails
        // to start, until dispose removes it.
        try {
            executeAndWait(callables);
        } catch(Exception e) {
            throw new DatabaseSearchException(e);
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "startSearchOnNodes finished, search id= " + id);
        }

    }

    /**
     * Collects each used node's result for the search and merges them with NodeServices; any node
     * failure is wrapped in a DatabaseSearchException.
     */
    @Override
    public SearchCoreReturnedValue getResults(final int id) throws DatabaseSearchException {
        DistributedNodeCall<ResultOnNode> distributedNodeCall = new DistributedNodeCall<ResultOnNode>() {

            @Override
            public ResultOnNode callOnNode(AvailableNode node) throws RemoteException {
                return node.getNodeSearch().getResults(id);
            }

            @Override
            public String getMethodName() {
                return "getResults";
            }
        };

        try {
            // For an unknown id no node is used, so an empty list is passed to the merge.
            List<ResultOnNode> results = runMethodOnNodes(id, distributedNodeCall);
            return NodeServices.INSTANCE.reduceResults(results);
        } catch(Exception e) {
            throw new DatabaseSearchException(e);
        }
    }

    /**
     * A missing search uses no node at all; a used node of -1 means every node takes part,
     * otherwise only the matching index does.
     */
    private boolean isNodeUsed(RunningSearch runningSearch, int nodeId) {
        return runningSearch != null && (runningSearch.getUsedNode() == nodeId || runningSearch.getUsedNode() == -1);
    }

    /**
     * Disposes the search on its used nodes; only after all of them succeed are its RunningSearch
     * entry and any pending hits dropped, so on failure the entry stays.
     */
    @Override
    public void dispose(final int id) throws MolFormatException, SQLException, IOException, DatabaseSearchException {
        DistributedNodeCall<Object> distributedNodeCall = new DistributedNodeCall<Object>() {

            @Override
            public Object callOnNode(AvailableNode node) throws RemoteException {
                node.getNodeSearch().dispose(id);
                return null;
            }

            @Override
            public String getMethodName() {
                return "dispose";
            }
        };
        
        try {
            runMethodOnNodes(id, distributedNodeCall);
            runningSearches.remove(id);
            pendingHits.remove(id);
        } catch(Exception e) {
            throw new DatabaseSearchException(e);
        }

    }

    /**
     * Sums the thread counts reported by the used nodes; for example nodes reporting 4 and 4 give
     * 8. Any failure is printed and 0 is returned.
     */
    @Override
    public int getNumberOfProcessingThreads(final int id) {
        DistributedNodeCall<Integer> distributedNodeCall = new DistributedNodeCall<Integer>() {

            @Override
            public Integer callOnNode(AvailableNode node) throws RemoteException {
                return node.getNodeSearch().getNumberOfProcessingThreads(id);
            }

            @Override
            public String getMethodName() {
                return "getNumberOfProcessingThreads";
            }
        };
        try {
            int numberOfProcessingThreads = 0;
            List<Integer> results = runMethodOnNodes(id, distributedNodeCall);
            // An unknown id gives an empty list and so a sum of 0.
            for(int result : results) {
                numberOfProcessingThreads += result;
            }
            return numberOfProcessingThreads;
        } catch(Exception e) {
            e.printStackTrace();

            return 0;
        }
    }

    /**
     * Sends the same thread count to every used node, so each node uses that many; failures are
     * printed and not rethrown.
     */
    @Override
    public void setNumberOfProcessingThreads(final int id, final int threads) {
        DistributedNodeCall<Object> distributedNodeCall = new DistributedNodeCall<Object>() {

            @Override
            public Object callOnNode(AvailableNode node) throws RemoteException {
                node.getNodeSearch().setNumberOfProcessingThreads(id, threads);
                return null;
            }

            @Override
            public String getMethodName() {
                return "setNumberOfProcessingThreads";
            }
        };

        try {
            runMethodOnNodes(id, distributedNodeCall);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums the screened counts of the used nodes; a failure prints the stack trace and gives 0,
     * and an unknown id gives 0.
     */
    @Override
    public int getScreenedCount(final int id) {
        DistributedNodeCall<Integer> distributedNodeCall = new DistributedNodeCall<Integer>() {

            @Override
            public Integer callOnNode(AvailableNode node) throws RemoteException {
                return node.getNodeSearch().getScreenedCount(id);
            }

            @Override
            public String getMethodName() {
                return "getScreenedCount";
            }
        };
        try {
            int screenedCount = 0;
            List<Integer> results = runMethodOnNodes(id, distributedNodeCall);
            for(int result : results) {
                screenedCount += result;
            }
            return screenedCount;
        } catch(Exception e) {
            e.printStackTrace();

            return 0;
        }
    }

    /**
     * Sums the per-node unique screened counts; a failure prints the stack trace and gives 0, and
     * an unknown id gives 0.
     */
    @Override
    public int getScreenedCountUnique(final int id) {
        DistributedNodeCall<Integer> distributedNodeCall = new DistributedNodeCall<Integer>() {

            @Override
            public Integer callOnNode(AvailableNode node) throws RemoteException {
                return node.getNodeSearch().getScreenedCountUnique(id);
            }

            @Override
            public String getMethodName() {
                return "getScreenedCountUnique";
            }
        };

        try {
            int screenedCountUnique = 0;
            List<Integer> results = runMethodOnNodes(id, distributedNodeCall);
            for(int result : results) {
                screenedCountUnique += result;
            }
            return screenedCountUnique;
        } catch(Exception e) {
            e.printStackTrace();

            return 0;
        }
    }

    /**
     * Sums the per-node total screened counts; a failure prints the stack trace and gives 0, and
     * an unknown id gives 0.
     */
    @Override
    public int getScreenedCountTotal(final int id) {
        DistributedNodeCall<Integer> distributedNodeCall = new DistributedNodeCall<Integer>() {

            @Override
            public Integer callOnNode(AvailableNode node) throws RemoteException {
                return node.getNodeSearch().getScreenedCountTotal(id);
            }

            @Override
            public String getMethodName() {
                return "getScreenedCountTotal";
            }
        };
        try {
            int screenedCountTotal = 0;
            List<Integer> results = runMethodOnNodes(id, distributedNodeCall);
            for(int result : results) {
                screenedCountTotal += result;
            }
            return screenedCountTotal;
        } catch(Exception e) {
            e.printStackTrace();

            return 0;
        }
    }

    /**
     * Returns the smallest screening time reported by the used nodes; for example 120 and 80 give
     * 80. A failure gives 0.
     */
    @Override
    public long getScreeningTime(final int id) {
        DistributedNodeCall<Long> distributedNodeCall = new DistributedNodeCall<Long>() {

            @Override
            public Long callOnNode(AvailableNode node) throws RemoteException {
                return node.getNodeSearch().getScreeningTime(id);
            }

            @Override
            public String getMethodName() {
                return "getScreeningTime";
            }
        };

        try {
            // The start value is only returned when no node is asked, as for an unknown id, which
            // gives Integer.MAX_VALUE.
            long screeningTime = Integer.MAX_VALUE;
            List<Long> results = runMethodOnNodes(id, distributedNodeCall);
            for(long result : results) {
                if (screeningTime > result) {
                    screeningTime = result;
                }
            }
            return screeningTime;
        } catch(Exception e) {
            e.printStackTrace();

            return 0;
        }
    }

    /**
     * Returns the smallest search time of the used nodes in the same way as getScreeningTime, with
     * Integer.MAX_VALUE for an unknown id and 0 on failure.
     */
    @Override
    public long getSearchTime(final int id) {
        DistributedNodeCall<Long> distributedNodeCall = new DistributedNodeCall<Long>() {

            @Override
            public Long callOnNode(AvailableNode node) throws RemoteException {
                return node.getNodeSearch().getSearchTime(id);
            }

            @Override
            public String getMethodName() {
                return "getSearchTime";
            }
        };

        try {
            long searchTime = Integer.MAX_VALUE; // it is only a very big number for comparing
            List<Long> results = runMethodOnNodes(id, distributedNodeCall);
            for(long result : results) {
                if (searchTime > result) {
                    searchTime = result;
                }
            }
            return searchTime;
        } catch(Exception e) {
            e.printStackTrace();

            return 0;
        }
    }

    /**
     * Asks every used node for the same id list and merges the per-node answers with NodeServices,
     * which also receives the hit ids, the options and the data field lists.
     */
    @Override
    public Molecule[] getHitsAsMolecules(final int id, final int[] idList, final HitColoringAndAlignmentOptions options, final List<String> dataFieldNames, final List<Object[]> dataFieldValues) throws IOException, SearchException, SupergraphException, DatabaseSearchException, SQLException {
        DistributedNodeCall<HitDisplayResultOnNode> distributedNodeCall = new DistributedNodeCall<HitDisplayResultOnNode>() {

            @Override
            public HitDisplayResultOnNode callOnNode(AvailableNode node) throws RemoteException {
                // Only the string form of the options is sent to the nodes; the options object
                // itself goes to the local merge.
                return node.getNodeSearch().getHitsAsMolecules(id, idList, options.toString(), dataFieldNames);
            }

            @Override
            public String getMethodName() {
                return "getHitsAsMolecules";
            }
        };

        try {
            List<HitDisplayResultOnNode> hitDisplayResultOnNodeList = runMethodOnNodes(id, distributedNodeCall);
            // dataFieldValues is passed only to the merge, never to the nodes.
            return NodeServices.INSTANCE.reduceHitsAsMolecules(hitDisplayResultOnNodeList, idList, options, dataFieldNames, dataFieldValues);
        } catch(Exception e) {
            throw new DatabaseSearchException(e);
        }
    }

    /**
     * Stops the search on its used nodes but keeps its RunningSearch entry, so result and count
     * calls still reach the same nodes until dispose.
     */
    @Override
    public void stopSearch(final int id) throws MolFormatException, SQLException, IOException, DatabaseSearchException {
        DistributedNodeCall<Object> distributedNodeCall = new DistributedNodeCall<Object>() {

            @Override
            public Object callOnNode(AvailableNode node) throws RemoteException {
                node.getNodeSearch().stopSearch(id);

                return null;
            }

            @Override
            public String getMethodName() {
                return "stopSearch";
            }
        };

        try {
            runMethodOnNodes(id, distributedNodeCall);
        } catch(Exception e) {
            throw new DatabaseSearchException(e);
        }

    }

    /**
     * Returns one hit id per call. Hits left over from an earlier fetch are served first;
     * otherwise every used node is asked for its next hit at once. With no hit from any node, or
     * after a failure, NoSuchElementException is thrown.
     */
    @Override
    public int getNextHit(final int id) throws InterruptedException {
        DistributedNodeCall<Integer> distributedNodeCall = new DistributedNodeCall<Integer>() {

            @Override
            public Integer callOnNode(AvailableNode node) throws RemoteException {
                return node.getNodeSearch().getNextHit(id);
            }

            @Override
            public String getMethodName() {
                return "getNextHit";
            }
        };
        
        try {
            // Served hits are removed from the front, so pending hits come back in node order.
            List<Integer> pending = pendingHits.get(id);
            if (pending != null && !pending.isEmpty()) {
                return pending.remove(0);
            }
            // forceFinishAll is true so a failing node gives null instead of losing the hits
            // already taken from the other nodes in this round.
            List<Integer> results = runMethodOnNodes(id, distributedNodeCall, true);
            // The first non-null hit in node order is returned. Hits from the other nodes are kept
            // for the next calls.
            Integer firstHit = null;
            List<Integer> otherHits = new ArrayList<Integer>();
            // Example: nodes answering 7, null and 12 return 7 now and store [12], so the next
            // call returns 12 without any remote call.
            for(Integer result : results) {
                if (result != null) {
                    if (firstHit == null) {
                        firstHit = result;
                    } else {
                        otherHits.add(result);
                    }
                }
            }
            if (firstHit != null) {
                if (!otherHits.isEmpty()) {
                    // Replaces the list for this id, which is empty at this point since the fetch
                    // only runs then.
                    pendingHits.put(id, otherHits);
                }
                return firstHit;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Reached when every node gave null, after an exception, or for an unknown id where no
        // node is asked.
        throw new NoSuchElementException();
    }

    /**
     * True when hits are pending locally or any used node reports more; a failure prints the stack
     * trace and gives false.
     */
    @Override
    public boolean hasMoreHits(final int id) throws InterruptedException {
        DistributedNodeCall<Boolean> distributedNodeCall = new DistributedNodeCall<Boolean>() {

            @Override
            public Boolean callOnNode(AvailableNode node) throws RemoteException {
                return node.getNodeSearch().hasMoreHits(id);
            }

            @Override
            public String getMethodName() {
                return "hasMoreHits";
            }
        };
        
        try {
            // Checked first because hits already taken from the nodes would not be reported by
            // them any more.
            List<Integer> pending = pendingHits.get(id);
            if (pending != null && !pending.isEmpty()) {
                return true;
            }
            // An unknown id asks no node and so gives false.
            List<Boolean> hasMoreHitsList = runMethodOnNodes(id, distributedNodeCall);
            for(boolean nodeHasMoreHits : hasMoreHitsList) {
                if (nodeHasMoreHits) {
                    return true;
                }
            }

            return false;
        } catch(Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Gathers newly available hits from the nodes in rounds until at least arraySize hits are
     * collected or no node still has hits to give. Each round asks only the nodes whose flag in
     * the shared per-node array is set, and the merge updates those flags.
     */
    @Override
    public int[] getAvailableNewHits(final int id, final int arraySize) throws DatabaseSearchException, InterruptedException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getAvailableNewHits called, search id= " + id + ", array size= " + arraySize);
        }

        IntVector hits = new IntVector();
        RunningSearch runningSearch = runningSearches.get(id);
        // With no RunningSearch, or with arraySize of 0 or less, the loop does not run and an
        // empty array is returned.
        boolean hasRunningNode = runningSearch != null;
        try {
            // The size is checked only before a round, so one round adds whatever the merge takes
            // from every asked node.
            while(hasRunningNode && hits.size() < arraySize) {
                // get available hits from every node -> query the result arrays asynchronously
                List<Callable<AvailableHitsOnNode>> callables = new ArrayList<Callable<AvailableHitsOnNode>>();
                for(int i = 0; i < allNodes.size(); i++) {
                    final AvailableNode node = allNodes.get(i);
                    // Flags line up with allNodes positions because the RunningSearch was sized by
                    // the node count.
                    if (runningSearch.getAvailableNewHitsArray()[i]) {
                        callables.add(new Callable<AvailableHitsOnNode>() {

                            @Override
                            public AvailableHitsOnNode call() throws RemoteException {
                                if (logger.isLoggable(Level.FINEST)) {
                                    logger.log(Level.FINEST, "getAvailableNewHits called, node= " + node + ", search id= " + id);
                                }

                                AvailableHitsOnNode availableHitsOnNode = node.getNodeSearch().getAvailableNewHits(id);

                                if (logger.isLoggable(Level.FINEST)) {
                                    logger.log(Level.FINEST, "getAvailableNewHits returned, node= " + node + ", search id= " + id + ", result= " + availableHitsOnNode);
                                }

                                return availableHitsOnNode;
                            }
                        });
                    } else {
                        // A null placeholder keeps this node's slot, so the returned list and the
                        // flag array stay aligned by index.
                        callables.add(null);
                    }
                }
                // One failing node aborts the whole call as a DatabaseSearchException, and hits
                // merged in earlier rounds are not returned.
                List<AvailableHitsOnNode> returnedValues = executeAndWait(callables);

                AvailableHitsOnNode[] availableHitsOnNodes = new AvailableHitsOnNode[returnedValues.size()];
                returnedValues.toArray(availableHitsOnNodes);

                // The merge gets null for nodes that were not asked this round; its return value
                // decides whether another round runs.
                hasRunningNode = NodeServices.INSTANCE.reduceAvailableNewHits(runningSearch.getAvailableNewHitsArray(), hits, availableHitsOnNodes);
            }
        } catch(Exception e) {
            throw new DatabaseSearchException(e);
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getAvailableNewHits finished, search id= " + id + ", result size= " + hits.size());
        }

        return hits.toArray();
    }

    /**
     * Asks only the nodes still marked running for this search and clears the mark of each node
     * that now reports not running, so later calls skip it. The merged answer comes from
     * NodeServices.
     */
    @Override
    public boolean isRunning(final int id) throws DatabaseSearchException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "isRunning called, search id= " + id);
        }

        List<Callable<Boolean>> callables = new ArrayList<Callable<Boolean>>();
        RunningSearch runningSearch = runningSearches.get(id);
        // For an unknown id no callables are built and the merge gets an empty list.
        if (runningSearch != null) {
            boolean[] isRunning = runningSearch.getIsRunningArray();
            for(int i = 0; i < allNodes.size(); i++) {
                // Nodes already marked not running get a null placeholder, so their slot in the
                // result list is null.
                if (isRunning[i]) {
                    final AvailableNode node = allNodes.get(i);
                    callables.add(new Callable<Boolean>() {

                        @Override
                        public Boolean call() throws RemoteException {
                            if (logger.isLoggable(Level.FINEST)) {
                                logger.log(Level.FINEST, "isRunning called, node= " + node + ", search id= " + id);
                            }

                            boolean isNodeRunning = node.getNodeSearch().isRunning(id);

                            if (logger.isLoggable(Level.FINEST)) {
                                logger.log(Level.FINEST, "isRunning returned, node= " + node + ", search id= " + id + ", result= " + isNodeRunning);
                            }

                            return isNodeRunning;
                        }
                    });
                } else {
                    callables.add(null);
                }
            }
        }

        try {
            List<Boolean> isRunningList = executeAndWait(callables);
            if (runningSearch != null) {
                boolean[] isRunning = runningSearch.getIsRunningArray();
                // Only entries for nodes that were asked are copied back; this unboxing is safe
                // since those tasks completed or already threw.
                for(int i = 0; i < isRunningList.size(); i++) {
                    if (isRunning[i]) {
                        isRunning[i] = isRunningList.get(i);
                    }
                }
            }

            // The list passed on holds null for nodes that were not asked.
            boolean reducedIsRunning = NodeServices.INSTANCE.reduceIsRunning(isRunningList);

            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "isRunning finished, search id= " + id + ", result= " + reducedIsRunning);
            }

            return reducedIsRunning;
        } catch(Exception e) {
            throw new DatabaseSearchException(e);
        }
    }

    /**
     * Blocks until every used node reports the search complete; failures are printed and not
     * rethrown.
     */
    @Override
    public void waitUntilSearchComplete(final int id) throws InterruptedException {
        DistributedNodeCall<Object> distributedNodeCall = new DistributedNodeCall<Object>() {

            @Override
            public Callable<Object> callOnNode(AvailableNode node) throws RemoteException {
                node.getNodeSearch().waitUntilSearchComplete(id);

                return null;
            }

            @Override
            public String getMethodName() {
                return "waitUntilSearchComplete";
            }
        };

        try {
            // The nodes are waited for in parallel, so the wait ends with the slowest node.
            runMethodOnNodes(id, distributedNodeCall);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fails on the first node error instead of waiting for every node.
     */
    private <T> List<T> runMethodOnNodes(final int id, DistributedNodeCall<T> distributedNodeCall) throws Exception {
        return runMethodOnNodes(id, distributedNodeCall, false);
    }

    /**
     * Runs one call on every node used by the search and returns their answers. The list has one
     * entry per used node only, with no placeholders, so in single-node mode it holds one element
     * whatever that node's index is.
     */
    private <T> List<T> runMethodOnNodes(final int id, final DistributedNodeCall<T> distributedNodeCall, boolean forceFinishAll) throws Exception {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, distributedNodeCall.getMethodName() + " called, search id= " + id);
        }

        List<Callable<T>> callables = new ArrayList<Callable<T>>();
        // With no RunningSearch no node is used and the returned list is empty.
        RunningSearch runningSearch = runningSearches.get(id);
        for(int i = 0; i < allNodes.size(); i++) {
            if (isNodeUsed(runningSearch, i)) {
                final AvailableNode node = allNodes.get(i);
                callables.add(new Callable<T>() {

                    @Override
                    public T call() throws Exception {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.log(Level.FINEST, distributedNodeCall.getMethodName() + " called, node= " + node + ", search id= " + id);
                        }

                        try {
                            T value = distributedNodeCall.callOnNode(node);

                            if (logger.isLoggable(Level.FINEST)) {
                                // Collections and arrays are logged by size only, so large hit
                                // lists are not written out.
                                String valueString;
                                if (value == null) {
                                    valueString = null;
                                } else if (value instanceof Collection) {
                                    valueString = "size: " + String.valueOf(((Collection) value).size());
                                } else if (value.getClass().isArray()) {
                                    valueString = "size: " + String.valueOf(Array.getLength(value));
                                } else {
                                    valueString = value.toString();
                                }
                                logger.log(Level.FINEST, distributedNodeCall.getMethodName() + " returned, node= " + node + ", search id= " + id + ", result= " + valueString);
                            }

                            return value;
                        } catch(Exception e) {
                            if (logger.isLoggable(Level.FINEST)) {
                                logger.log(Level.FINEST, distributedNodeCall.getMethodName() + " returned with exception, node= " + node + ", search id= " + id + " class= " + e.getClass().getName() + ", message= " + e.getMessage());
                                e.printStackTrace();
                            }

                            // The exception is logged and rethrown unchanged so executeAndWait can
                            // handle it by its forceFinishAll setting.
                            throw e;
                        }
                    }
                });
            }
        }

        // forceFinishAll decides whether a failed node aborts the call or just leaves a null
        // entry.
        List<T> result = executeAndWait(callables, forceFinishAll);

        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, distributedNodeCall.getMethodName() + " finished, search id= " + id + ", result= " + result);
        }

        return result;
    }

    /**
     * Replaces the nodes whose connection info differs from the new search nodes,
     * and recreates the cache on the replaced nodes.
     *
     * @param connectionHandlerFactory
     * @param userInfo
     * @param newSearchNodes
     * @throws Exception
     */
    @Override
    public synchronized void restartNodes(ConnectionHandlerFactory connectionHandlerFactory, UserInfo userInfo, List<? extends SearchNode> newSearchNodes) throws Exception {
        // stop all running searches on the nodes - no matter what nodes will be restarted
        try {
            // Every search is disposed first, because node indices and search state would no
            // longer match once nodes are swapped.
            stopAllRunningSearches();
        } catch(Exception e) {
            // exceptions during the stopping do not prevent the node restart
            e.printStackTrace();
        }

        // Restart only those nodes that should restart
        for(int i = 0; i < allNodes.size(); i++) {
            // newSearchNodes must have at least as many entries as allNodes, since it is read by
            // the same index.
            AvailableNode oldAvailableNode = allNodes.get(i);
            SearchNode newSearchNode = newSearchNodes.get(i);
            // Only nodes whose connection info changed are replaced; unchanged nodes keep their
            // object and their cache.
            if (!oldAvailableNode.isSame(newSearchNode)) {
                // create AvailableNode with the same id acceptor
                AvailableNode newAvailableNode = getNewNode(oldAvailableNode, newSearchNode);
                // The replacement keeps the old acceptor, so it takes exactly the record ids the
                // old node held.
                allNodes.set(i, newAvailableNode);

                // recreate the cache on the new node
                deleteCacheOnNodes(Arrays.asList(new AvailableNode[] { newAvailableNode }));

                // The other live nodes take the pending changes before the log table is cleared.
                List<AvailableNode> otherNodes = new ArrayList<AvailableNode>();
                // Nodes before i are already final, and later nodes count only if they will not be
                // replaced. Example with 4 nodes where 1 and 3 change: at i=1 nodes 0 and 2 are
                // refreshed, at i=3 nodes 0, 1 and 2.
                for(int j = 0; j < allNodes.size(); j++) {
                    if (j < i || (j > i && allNodes.get(j).isSame(newSearchNodes.get(j)))) {
                        otherNodes.add(allNodes.get(j));
                    }
                }
                if (!otherNodes.isEmpty()) {
                    refreshCacheOnNodes(otherNodes, connectionHandlerFactory, userInfo);
                }

                // createCacheOnNodes clears the log table at its end, which is why the other nodes
                // were refreshed just before it.
                createCacheOnNodes(Arrays.asList(new AvailableNode[] { newAvailableNode }), connectionHandlerFactory, userInfo, jchemPropertiesTableName);
            }
        }
    }

    /**
     * Pairs the new search node with the acceptor of the node it replaces, keeping that slot's
     * share of record ids.
     */
    private synchronized AvailableNode getNewNode(AvailableNode oldAvailableNode, SearchNode newNode) throws RemoteException {
        IdAcceptor idAcceptor = oldAvailableNode.getIdAcceptor();
        return new AvailableNode(newNode, idAcceptor);
    }

    /**
     * Iterates over a copy of the keys because dispose removes entries from runningSearches while
     * the loop runs.
     */
    private void stopAllRunningSearches() throws Exception {
        for(Integer id : new ArrayList<Integer>(runningSearches.keySet())) {
            dispose(id);
        }
    }

    /**
     * One remote operation for runMethodOnNodes: the call made on each used node, plus a name used
     * only in log messages.
     */
    private interface DistributedNodeCall<T> {

        public T callOnNode(AvailableNode node) throws RemoteException;

        public String getMethodName();
    }

    /**
     * Same rounds as getAvailableNewHits and the same remote call, but the merge collects byte
     * arrays. Both methods read and update the same per-node flag array, so calling one moves on
     * the state the other sees.
     */
    @Override
    public List<byte[]> getAvailableExtraInformation(int id, int arraySize) throws DatabaseSearchException, InterruptedException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getAvailableExtraInformation called, search id= " + id + ", array size= " + arraySize);
        }

        List<byte[]> hits = new ArrayList<byte[]>();
        RunningSearch runningSearch = runningSearches.get(id);
        boolean hasRunningNode = runningSearch != null;
        try {
            while(hasRunningNode && hits.size() < arraySize) {
                // get available hits from every node -> query the result arrays asynchronously
                List<Callable<AvailableHitsOnNode>> callables = new ArrayList<Callable<AvailableHitsOnNode>>();
                for(int i = 0; i < allNodes.size(); i++) {
                    final AvailableNode node = allNodes.get(i);
                    // A null placeholder is added below for each node whose flag is off, keeping
                    // indices aligned with allNodes.
                    if (runningSearch.getAvailableNewHitsArray()[i]) {
                        callables.add(new Callable<AvailableHitsOnNode>() {

                            @Override
                            public AvailableHitsOnNode call() throws RemoteException {
                                if (logger.isLoggable(Level.FINEST)) {
                                    logger.log(Level.FINEST, "getAvailableNewHits called, node= " + node + ", search id= " + id);
                                }

                                AvailableHitsOnNode availableHitsOnNode = node.getNodeSearch().getAvailableNewHits(id);

                                if (logger.isLoggable(Level.FINEST)) {
                                    logger.log(Level.FINEST, "getAvailableNewHits returned, node= " + node + ", search id= " + id + ", result= " + availableHitsOnNode);
                                }

                                return availableHitsOnNode;
                            }
                        });
                    } else {
                        callables.add(null);
                    }
                }
                List<AvailableHitsOnNode> returnedValues = executeAndWait(callables);

                AvailableHitsOnNode[] availableHitsOnNodes = new AvailableHitsOnNode[returnedValues.size()];
                returnedValues.toArray(availableHitsOnNodes);

                // Collected items are appended to the shared list, and the result tells whether
                // another round is needed.
                hasRunningNode = NodeServices.INSTANCE.reduceAvailableExtraInformation(runningSearch.getAvailableNewHitsArray(), hits, availableHitsOnNodes);
            }
        } catch (Exception e) {
            throw new DatabaseSearchException(e);
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getAvailableExtraInformation finished, search id= " + id + ", result size= " + hits.size());
        }

        // The list may be empty for an unknown id or when arraySize is 0 or less.
        return hits;
    }
}
