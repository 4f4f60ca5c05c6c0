package beldetia.jchem.db.distributed;

import beldetia.common.util.IntVector;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.search.MolSetSearchFactory;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureRecordRetriever;
import beldetia.jchem.base.storage.StructureRecordRetrieverHelper;
import beldetia.jchem.base.storage.acceptor.ModuloAcceptor;
import beldetia.jchem.base.storage.cache.CacheChanges;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.base.storage.cache.impl.CacheDirectUpdater;
import beldetia.jchem.base.storage.cache.impl.CacheUpdaterLogTable;
import beldetia.jchem.base.storage.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.storage.impl.sql.SqlStructureRecordRetriever;
import beldetia.jchem.base.storage.impl.sql.search.SqlOnlyTargetCollection;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.base.storage.update.StructureCollectionHandler;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.SearchCoreReturnedValue;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.JChemCache;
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
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Implementation of DistributedNodes interface where all of the search
 * nodes are kept in the same JVM.
 * 
 */
public class DistributedNodesInSameJvm
        implements DistributedNodes {

    private final int nodeCount;

    /**
     * Records the search ids against the returned list of the started
     * JChemSearch objects.
     */
    private final Map<Integer, List<JChemSearch>> jchemSearchMap;

    private final List<TargetCollectionAndCacheWrapper> targetCollectionsWithCache;

    private final DistributedTableInfo distributedTableInfo;

    private final String jchemPropertiesTableName;

    private List<String> fieldNameList;

    private int nextOneNodeSearchId;

    public DistributedNodesInSameJvm(int nodeCount,
            DistributedTableInfo distributedTableInfo,
            String jchemPropertiesTableName) {
        this.nodeCount = nodeCount;
        jchemSearchMap = new HashMap<>();
        targetCollectionsWithCache = new ArrayList<>();
        nextOneNodeSearchId = 0;

        this.distributedTableInfo = distributedTableInfo;
        this.jchemPropertiesTableName = jchemPropertiesTableName;
    }

    /**
     * Recreates the cache on the nodes.
     *
     * @param connectionHandlerFactory the factory that creates the connections to database
     * @param userInfo the database table user specifying info
     * @throws Exception could be thrown if any part of the cache rebuild fails
     */
    @Override
    public void createCacheOnNodes(ConnectionHandlerFactory connectionHandlerFactory,
            UserInfo userInfo) throws Exception {
        // Any earlier caches are reset and closed first, so a repeated call never leaves old node
        // caches in targetCollectionsWithCache beside the new ones.
        deleteCacheOnNodes();
        ConnectionHandler ch =
                connectionHandlerFactory.createConnectionHandler(userInfo,
                        jchemPropertiesTableName,
                        DistributedNodesInSameJvm.class,
                        "refreshCacheOnNodes-" + distributedTableInfo.getTableName());
        try {
            CachedTargetCollectionMetaData metaData;
            if (distributedTableInfo.isCartridgeMode()) {
                metaData =
                        new CachedTargetCollectionMetaData(
                                PersistenceObjectFactory.createStructureCollectionMetaData(ch, true,
                                    distributedTableInfo.getTableName()));
            } else {
                metaData =
                        new CachedTargetCollectionMetaData(
                                PersistenceObjectFactory.createStructureCollectionMetaData(ch, false,
                                    distributedTableInfo.getTableName()));
            }
            // The table's own updater type is kept so the update log can be cleared for it at the
            // end, while every node cache built below uses the node default updater instead.
            final CacheUpdaterType mainCacheUpdaterType = metaData.getCacheUpdaterType();
            metaData.setCacheUpdaterType(CacheUpdaterType.getDefaultTypeOnNode());

            fieldNameList =
                    SqlOnlyTargetCollection.getFullFieldNameList(ch,
                        distributedTableInfo.getTableName(),
                        distributedTableInfo.getIndexedTable(),
                        distributedTableInfo.getIndexedColumn());

            // Each node gets its own cache and target collection over the same table; the
            // ModuloAcceptor splits ids so that, with 3 nodes, node 0 holds ids 0, 3, 6 and node 1
            // holds ids 1, 4, 7.
            for (int i = 0; i < nodeCount; i++) {
                // node i accepts only the ids falling into its modulo class
                metaData.setIdAcceptor(new ModuloAcceptor(nodeCount, i));

                CachePool cachePool = new CachePool();

                JChemCache cache =
                        MolSetSearchFactory.createJChemCache(ch,
                            metaData,
                            cachePool,
                            distributedTableInfo.getIndexedTable(),
                            distributedTableInfo.getIndexedColumn(),
                            false);
                CurrentTargetCollection targetCollection;
                if (distributedTableInfo.isCartridgeMode()) {
                    targetCollection =
                            MolSetSearchFactory.createTargetCollectionOnCartridgeTable(ch,
                                    PersistenceObjectFactory.createStructureCollection(ch,
                                            distributedTableInfo.getTableName(),
                                            distributedTableInfo.getIndexedTable(),
                                            distributedTableInfo.getIndexedColumn()),
                                    distributedTableInfo.getIndexedTable(),
                                    distributedTableInfo.getIndexedColumn());
                } else {
                    targetCollection =
                            MolSetSearchFactory.createTargetCollection(ch,
                                    PersistenceObjectFactory.createStructureCollection(ch,
                                            distributedTableInfo.getTableName()));
                }
                targetCollection.setJChemCache(cache);
                ((CacheDirectUpdater) cache.getCacheUpdater()).setCachePreferred(true);
                // Loading and switching to read-only happen under the cache lock, which is the
                // same lock addNewRecords and refreshCacheOnNodes take before editing the cache.
                synchronized (cache) {
                    cache.loadCache(ch);
                    cache.setReadOnly(true);
                }

                TargetCollectionAndCacheWrapper targetCollectionWithCache;
                // With a per-search connection the wrapper is given the factory and user info so
                // each search can reach the database; otherwise the wrapper holds only the
                // collection and cache, and the records are pushed into memory below.
                if (DistributedParameters.INSTANCE.isSearchUseConnection()) {
                    targetCollectionWithCache =
                            new TargetCollectionAndCacheWrapper(targetCollection,
                                    cache,
                                    connectionHandlerFactory,
                                    userInfo,
                                    jchemPropertiesTableName);
                } else {
                    targetCollectionWithCache =
                            new TargetCollectionAndCacheWrapper(targetCollection, cache);
                }
                targetCollectionsWithCache.add(targetCollectionWithCache);
            }
            // Without per-search connections every record is read once and handed to
            // addNewRecords, which gives the same full list to every node cache; each node's
            // ModuloAcceptor decides which of them it keeps.
            if (!DistributedParameters.INSTANCE.isSearchUseConnection()) {
                StructureRecordRetriever structureRecordRetriever;
                structureRecordRetriever =
                        new SqlStructureRecordRetriever(ch,
                                distributedTableInfo.getTableName(),
                                distributedTableInfo.getIndexedTable());
                List<StructureRecord> structureRecords = new ArrayList<>();
                CloseableExIterator<StructureRecord, PersistenceException> recordIterator =
                        StructureCollectionHandler.getAllRecords(structureRecordRetriever,
                                fieldNameList);
                try {
                    while (recordIterator.hasNext()) {
                        structureRecords.add(recordIterator.next());
                    }
                } finally {
                    recordIterator.close();
                }

                // Only inserts are passed; a null update list and a null delete array mean the
                // caches only gain records here.
                addNewRecords(structureRecords, null, null);
            }
            // The update log is cleared after the load, so changes made before this rebuild are
            // not applied a second time by refreshCacheOnNodes.
            NodeServices.INSTANCE.clearUpdateLogTable(ch, distributedTableInfo, mainCacheUpdaterType);
        } finally {
            connectionHandlerFactory.closeConnectionHandler(ch);
        }
    }

    /**
     * Synchronizes the cache.
     * 
     * @param insertRecords the inserted records
     * @param updateRecords the updated records
     * @param deleteRecords the list of indexes that should be deleted
     * @throws Exception can be thrown if the cache fails to update
     */
    @Override
    public synchronized void addNewRecords(List<StructureRecord> insertRecords,
            List<StructureRecord> updateRecords,
            int[] deleteRecords) throws Exception {
        // An empty list means createCacheOnNodes has not run or deleteCacheOnNodes cleared it;
        // with no caches the changes would be silently lost.
        if (targetCollectionsWithCache.size() == 0) {
            throw new IllegalArgumentException("Cache was not loaded");
        }
        for (TargetCollectionAndCacheWrapper targetCollectionWithCache : targetCollectionsWithCache) {
            JChemCache cache = targetCollectionWithCache.getCache();
            synchronized (cache) {
                cache.editStructureRecords(insertRecords, updateRecords, deleteRecords);
            }
        }
    }

    /**
     * Starts the JChemSearch objects on the search nodes.
     *
     * @param id the id of the started search
     * @param searchParameters all of the parameters needed for the search
     * @throws SQLException if the search fails
     * @throws MolFormatException if the search query can not be loaded
     * @throws IOException if an I/O error occurs
     * @throws DatabaseSearchException if the search initialization fails
     */
    @Override
    public void startSearchOnNodes(int id,
            DistributedSearchParameters searchParameters) throws SQLException,
            MolFormatException,
            IOException,
            DatabaseSearchException {
        List<JChemSearch> jchemSearchList = new ArrayList<>();
        jchemSearchMap.put(id, jchemSearchList);

        for (int i = 0; i < targetCollectionsWithCache.size(); i++) {
            TargetCollectionAndCacheWrapper targetCollectionWithCache =
                    targetCollectionsWithCache.get(i);
            // The use count is raised on every node, even those that run no search here, so
            // dispose can lower it on every node without knowing which ones ran.
            targetCollectionWithCache.incUseCnt();
            // A search that needs only one node is sent to the node picked by the round-robin
            // counter; any other search runs on every node.
            if (!searchParameters.isOnlyOneNodeNeeded() || nextOneNodeSearchId == i) {
                JChemSearch jchemSearch =
                        NodeServices.INSTANCE.startSearchOnNodes(targetCollectionWithCache.getTargetCollection(),
                                searchParameters);
                if (targetCollectionWithCache.getConnectionHandler() != null) {
                    jchemSearch.setConnectionHandler(
                            targetCollectionWithCache.getConnectionHandler());
                }
                jchemSearchList.add(jchemSearch);
            }
        }
        if (searchParameters.isOnlyOneNodeNeeded()) {
            // The counter advances round-robin, so with 3 nodes one-node searches go to nodes 0,
            // 1, 2, 0 in turn.
            nextOneNodeSearchId = (nextOneNodeSearchId + 1) % nodeCount;
        }
    }

    /**
     * Disposes the JChemSearch objects on the search nodes so all of the
     * internal search will be aborted.
     *
     * @param id the id of the disposed search
     * @throws MolFormatException if the query structure can not be handled
     * @throws SQLException if a database error occurs
     * @throws IOException if an I/O error occurs
     * @throws DatabaseSearchException can be thrown when the disposal of the JChemSearch object fails
     */
    @Override
    public void dispose(int id) throws MolFormatException,
            SQLException,
            IOException,
            DatabaseSearchException {
        // The entry is removed before the searches are disposed, so a second dispose for the same
        // id returns at once and does not lower the use counts again.
        List<JChemSearch> jchemSearchList = jchemSearchMap.remove(id);
        if (jchemSearchList == null) {
            return;
        }

        for (int i = 0; i < jchemSearchList.size(); i++) {
            JChemSearch jChemSearch = jchemSearchList.get(i);
            NodeServices.INSTANCE.dispose(jChemSearch);
        }
        // This mirrors incUseCnt in startSearchOnNodes, where every node was counted whether or
        // not it ran a search.
        for (TargetCollectionAndCacheWrapper targetCollectionWithCache
                : targetCollectionsWithCache) {
            targetCollectionWithCache.decUseCnt();
        }
    }

    /**
     * Returns the results returned by all of the nodes.
     *
     * @param id the id of the search
     * @return the result that can be retrieved by the nodes
     */
    @Override
    public SearchCoreReturnedValue getResults(int id) {
        // An unknown or disposed id gives an empty result instead of failing.
        List<JChemSearch> jchemSearchList = jchemSearchMap.get(id);
        if (jchemSearchList == null) {
            return new SearchCoreReturnedValue(Collections.emptyList(), null);
        }

        List<ResultOnNode> resultOnNodeList = new ArrayList<>();

        for (int i = 0; i < jchemSearchList.size(); i++) {
            JChemSearch jChemSearch = jchemSearchList.get(i);
            resultOnNodeList.add(NodeServices.INSTANCE.getResults(jChemSearch));
        }

        return NodeServices.INSTANCE.reduceResults(resultOnNodeList);
    }

    /**
     * Returns the sum of the number of processing threads used by the nodes.
     *
     * @param id the id of the search
     * @return the search's number of processing threads
     */
    @Override
    public int getNumberOfProcessingThreads(int id) {
        List<JChemSearch> jchemSearchList = jchemSearchMap.get(id);
        if (jchemSearchList == null) {
            return 0;
        }

        int numberOfProcessingThreads = 0;

        for (JChemSearch jChemSearch : jchemSearchList) {
            numberOfProcessingThreads += jChemSearch.getNumberOfProcessingThreads();
        }

        return numberOfProcessingThreads;
    }

    /**
     * Sets the number of processing threads used by the searches on the nodes.
     *
     * @param id the id of the search
     * @param threads the new number of processing threads
     */
    @Override
    public void setNumberOfProcessingThreads(int id, int threads) {
        List<JChemSearch> jchemSearchList = jchemSearchMap.get(id);
        if (jchemSearchList == null) {
            return;
        }

        for (JChemSearch jChemSearch : jchemSearchList) {
            jChemSearch.setNumberOfProcessingThreads(threads);
        }
    }

    /**
     * Returns the number of compounds attributed to the actual hitlist.
     *
     * @param id the id of the search
     * @return the number of targets that were screened by the search
     */
    @Override
    public int getScreenedCount(int id) {
        List<JChemSearch> jchemSearchList = jchemSearchMap.get(id);
        if (jchemSearchList == null) {
            return 0;
        }

        int screenedCount = 0;

        for (JChemSearch jChemSearch : jchemSearchList) {
            screenedCount += jChemSearch.getScreenedCount();
        }

        return screenedCount;
    }

    /**
     * Returns the unique number of compounds attributed to the actual hitlist.
     *
     * @param id the id of the search
     * @return the number of unique targets that were screened by the search
     */
    @Override
    public int getScreenedCountUnique(int id) {
        List<JChemSearch> jchemSearchList = jchemSearchMap.get(id);
        if (jchemSearchList == null) {
            return 0;
        }

        int screenedCountUnique = 0;

        for (JChemSearch jChemSearch : jchemSearchList) {
            screenedCountUnique += jChemSearch.getScreenedCountUnique();
        }

        return screenedCountUnique;
    }

    /**
     * Returns the total number of compounds attributed to the actual search.
     *
     * @param id the id of the search
     * @return the total screened count summed over the nodes
     */
    @Override
    public int getScreenedCountTotal(int id) {
        List<JChemSearch> jchemSearchList = jchemSearchMap.get(id);
        if (jchemSearchList == null) {
            return 0;
        }

        int screenedCountTotal = 0;

        for (JChemSearch jChemSearch : jchemSearchList) {
            screenedCountTotal += jChemSearch.getScreenedCountTotal();
        }

        return screenedCountTotal;
    }

    /**
     * Returns the smallest screening time reported by the nodes
     * in milliseconds.
     *
     * @param id the id of the search
     * @return the screening time in milliseconds
     */
    @Override
    public long getScreeningTime(int id) {
        List<JChemSearch> jchemSearchList = jchemSearchMap.get(id);
        if (jchemSearchList == null) {
            return 0;
        }

        // Integer.MAX_VALUE is the starting value for the minimum, so with an empty search list
        // that value is returned, not 0.
        long screeningTime = Integer.MAX_VALUE;

        for (JChemSearch jChemSearch : jchemSearchList) {
            long newScreeningTime = jChemSearch.getScreeningTime();
            if (screeningTime > newScreeningTime) {
                screeningTime = newScreeningTime;
            }
        }
        return screeningTime;
    }

    /**
     * Returns the smallest search time reported by the nodes
     * in milliseconds.
     *
     * @param id the id of the search
     * @return the search time in milliseconds
     */
    @Override
    public long getSearchTime(int id) {
        List<JChemSearch> jchemSearchList = jchemSearchMap.get(id);
        if (jchemSearchList == null) {
            return 0;
        }

        // Integer.MAX_VALUE is the starting value, as in getScreeningTime; the smallest node time
        // wins.
        long searchTime = Integer.MAX_VALUE;

        for (JChemSearch jChemSearch : jchemSearchList) {
            long newSearchTime = jChemSearch.getSearchTime();
            if (searchTime > newSearchTime) {
                searchTime = newSearchTime;
            }
        }

        return searchTime;
    }

    /**
     * Returns the hit molecules.
     *
     * @param id the id of the search
     * @param idList the ids of the searched hits
     * @param options the HitColoringAndAlignmentOptions object containing
     *        the display options, NULL for no coloring and atom mapping
     * @param dataFieldNames the name of the data fields returned
     * @param dataFieldValues the list receiving the data field values
     * @return the hits as Molecule array
     * @throws SQLException if the retrieval of the hits fails
     * @throws IOException if an I/O error occurs
     * @throws SearchException if the alignment fails
     * @throws SupergraphException if the generating parameters are invalid
     * @throws DatabaseSearchException if the hit retrieval fails
     */
    @Override
    public Molecule[] getHitsAsMolecules(int id, int[] idList,
            HitColoringAndAlignmentOptions options, List<String> dataFieldNames,
            List<Object[]> dataFieldValues) throws SQLException,
            IOException,
            SearchException,
            SupergraphException,
            DatabaseSearchException {
        // An unknown id returns null, not an empty array.
        List<JChemSearch> jchemSearchList = jchemSearchMap.get(id);
        if (jchemSearchList == null) {
            return null;
        }

        List<HitDisplayResultOnNode> hitDisplayResultOnNodeList = new ArrayList<>();

        for (JChemSearch jChemSearch : jchemSearchList) {
            hitDisplayResultOnNodeList.add(NodeServices.INSTANCE.getHitsAsMolecules(jChemSearch,
                    idList,
                    options,
                    dataFieldNames));
        }

        return NodeServices.INSTANCE.reduceHitsAsMolecules(hitDisplayResultOnNodeList,
                idList,
                options,
                dataFieldNames,
                dataFieldValues);
    }

    /**
     * Stops the performing search on the nodes.
     * 
     * @param id the id of the search
     * @throws MolFormatException if the query structure can not be handled
     * @throws SQLException if a database error occurs
     * @throws IOException if an I/O error occurs
     * @throws DatabaseSearchException can be thrown when stopping the JChemSearch object fails
     */
    @Override
    public void stopSearch(int id) throws MolFormatException,
            SQLException,
            IOException,
            DatabaseSearchException {
        List<JChemSearch> jchemSearchList = jchemSearchMap.get(id);
        if (jchemSearchList == null) {
            return;
        }

        for (int i = 0; i < jchemSearchList.size(); i++) {
            JChemSearch jChemSearch = jchemSearchList.get(i);
            NodeServices.INSTANCE.stopSearch(jChemSearch);
        }
    }

    /**
     * Returns the next hit of the search.
     *
     * @param id the id of the search
     * @return the next hit of the search
     * @throws InterruptedException if the search stopped or interrupted externally
     */
    @Override
    public int getNextHit(int id) throws InterruptedException {
        List<JChemSearch> jchemSearchList = jchemSearchMap.get(id);
        if (jchemSearchList == null) {
            throw new NoSuchElementException();
        }

        // Nodes are asked in list order; a node that has no hit left throws
        // NoSuchElementException, and the next node is asked.
        for (JChemSearch jChemSearch : jchemSearchList) {
            try {
                return jChemSearch.getNextHit();
            } catch (NoSuchElementException ex) {
            }
        }
        // Reached only when every node has run out of hits.
        throw new NoSuchElementException();
    }

    /**
     * Returns true if there is at least one more hit.
     *
     * @param id the id of the search
     * @return true if there is at least one more hit
     * @throws InterruptedException if the search stopped or interrupted externally
     */
    @Override
    public boolean hasMoreHits(int id) throws InterruptedException {
        List<JChemSearch> jchemSearchList = jchemSearchMap.get(id);
        if (jchemSearchList == null) {
            return false;
        }

        for (JChemSearch jChemSearch : jchemSearchList) {
            if (jChemSearch.hasMoreHits()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the array of the available new hits up to the maximum defined
     * by arraySize.
     *
     * @param id the id of the search
     * @param arraySize the maximum size of the return values
     * @return the array of the new hits to of the search up to arraySize
     * @throws DatabaseSearchException if the result retrieval is not possible
     * @throws InterruptedException if the search stopped or interrupted externally
     */
    @Override
    public int[] getAvailableNewHits(int id, int arraySize) throws DatabaseSearchException,
            InterruptedException {
        List<JChemSearch> jchemSearchList = jchemSearchMap.get(id);
        if (jchemSearchList == null) {
            return new int[0];
        }

        IntVector hits = new IntVector();
        AvailableHitsOnNode[] availableHitsOnNodes;
        // The flags are sized by nodeCount, while the search list is shorter for a one-node
        // search; only the first list-size entries are read here.
        boolean[] isRunningReturned = new boolean[nodeCount];
        for (int i = 0; i < isRunningReturned.length; i++) {
            isRunningReturned[i] = true;
        }

        boolean isRunning = true;

        // Polling goes on until arraySize hits are gathered or the reduce step reports that no
        // node is running, so more than arraySize hits can be returned in one call.
        while (isRunning && hits.size() < arraySize) {
            availableHitsOnNodes = new AvailableHitsOnNode[jchemSearchList.size()];

            for (int i = 0; i < jchemSearchList.size(); i++) {
                // A node whose flag the reduce step cleared is no longer polled; its slot is
                // passed as null.
                if (isRunningReturned[i]) {
                    JChemSearch jChemSearch = jchemSearchList.get(i);
                    AvailableHitsOnNode availableHitsOnNode =
                            NodeServices.INSTANCE.getAvailableNewHits(jChemSearch);
                    availableHitsOnNodes[i] = availableHitsOnNode;
                } else {
                    availableHitsOnNodes[i] = null;
                }
            }

            isRunning =
                    NodeServices.INSTANCE.reduceAvailableNewHits(isRunningReturned,
                            hits,
                            availableHitsOnNodes);
        }
        return hits.toArray();
    }

    /**
     * Synchronizes cache on the search nodes with the changes in the database.
     * 
     * @param connectionHandlerFactory the factory that creates the connections to database
     * @param userInfo the database table user specifying info
     * @throws Exception can be thrown if any sub-exception is thrown during the process
     */
    @Override
    public void refreshCacheOnNodes(ConnectionHandlerFactory connectionHandlerFactory,
            UserInfo userInfo) throws Exception {
        if (targetCollectionsWithCache.size() == 0) {
            throw new IllegalArgumentException("Cache was not loaded");
        }
        ConnectionHandler ch =
                connectionHandlerFactory.createConnectionHandler(userInfo,
                        jchemPropertiesTableName,
                        DistributedNodesInSameJvm.class,
                        "refreshCacheOnNodes-" + distributedTableInfo.getTableName());
        try {
            // The log-table updater is used only to read and mark pending changes; the node caches
            // are edited directly through their own updaters below.
            CacheUpdaterLogTable cult =
                    (CacheUpdaterLogTable) CacheUpdaterType.UPDATE_LOG_TABLE_ALL_IN_CACHE.createCacheUpdater(ch,
                            CacheRegistrationUtil.getCacheID(),
                            distributedTableInfo.getTableName(),
                            distributedTableInfo.getIndexedTable());
            StructureRecordRetriever sr = cult.getStructureRecordRetriever(ch);
            // Changes are marked and committed before they are read, so rows logged while this
            // refresh runs stay unmarked for the next refresh.
            cult.markChanges(ch);
            ch.getConnection().commit();
            try {
                // All records are fetched before any cache is locked, so the database reads do not
                // hold up searches on the caches.
                CacheChanges cacheChanges = cult.getChanges(ch);
                List<StructureRecord> insertRecords = new ArrayList<>();
                CloseableExIterator<StructureRecord, PersistenceException> insertIterator =
                        StructureRecordRetrieverHelper.INSTANCE.getRecordIterator(sr,
                                cacheChanges.getInserts(), fieldNameList);
                while (insertIterator.hasNext()) {
                    insertRecords.add(insertIterator.next());
                }
                insertIterator.close();
                List<StructureRecord> updateRecords = new ArrayList<>();
                CloseableExIterator<StructureRecord, PersistenceException> updateIterator =
                        StructureRecordRetrieverHelper.INSTANCE.getRecordIterator(sr,
                                cacheChanges.getUpdates(), fieldNameList);
                while (updateIterator.hasNext()) {
                    updateRecords.add(updateIterator.next());
                }
                updateIterator.close();
                IntVector deleteRecords = cacheChanges.getDeletes();
                for (TargetCollectionAndCacheWrapper targetCollectionWithCache
                        : targetCollectionsWithCache) {
                    JChemCache cache = targetCollectionWithCache.getCache();
                    synchronized (cache) {
                        CacheDirectUpdater cdu = (CacheDirectUpdater) cache.getCacheUpdater();
                        // Deletes go first, then inserts and updates, so a delete never removes a
                        // record inserted by the same batch.
                        for (int i = 0; i < deleteRecords.size(); i++) {
                            cdu.deleteRecord(deleteRecords.get(i));
                        }
                        for (StructureRecord insertRecord : insertRecords) {
                            cdu.insertRecord(insertRecord);
                        }
                        for (StructureRecord updateRecord : updateRecords) {
                            cdu.updateRecord(updateRecord);
                        }
                        // Every cache gets the full change list; its ModuloAcceptor keeps only the
                        // ids of its own node.
                        cache.loadCache(ch);
                    }
                }
            } finally {
                // The marked changes are deleted and committed even when applying them fails, so a
                // failed batch is not applied again.
                cult.deleteMarkedChanges(ch);
                ch.getConnection().commit();
            }
        } finally {
            connectionHandlerFactory.closeConnectionHandler(ch);
        }
    }

    /**
     * Deletes cache on the nodes.
     * 
     * @throws Exception can be thrown if any sub-exception is thrown during the process
     */
    @Override
    public void deleteCacheOnNodes() throws Exception {
        // Each cache is reset under its lock before its collection is closed; the list is then
        // cleared, so addNewRecords and refreshCacheOnNodes reject calls until a new
        // createCacheOnNodes.
        for (TargetCollectionAndCacheWrapper targetCollectionWithCache
                : targetCollectionsWithCache) {
            synchronized (targetCollectionWithCache.getCache()) {
                targetCollectionWithCache.getCache().resetCache();
            }
            targetCollectionWithCache.getTargetCollection().close();
        }
        targetCollectionsWithCache.clear();
    }

    /**
     * Returns true when any of the hit requesting threads are running.
     *
     * @param id the id of the search
     * @return true when any of the hit requesting threads are running
     */
    @Override
    public boolean isRunning(int id) {
        List<JChemSearch> jchemSearchList = jchemSearchMap.get(id);
        if (jchemSearchList == null) {
            return false;
        }

        // Each node's running state is gathered and the reduce step combines them into one answer.
        List<Boolean> nodeIsRunningList = new ArrayList<>();
        for (JChemSearch jChemSearch : jchemSearchList) {
            nodeIsRunningList.add(NodeServices.INSTANCE.isRunning(jChemSearch));
        }
        return NodeServices.INSTANCE.reduceIsRunning(nodeIsRunningList);
    }

    /**
     * Waits for the search completion.
     *
     * @param id the id of the search
     * @throws InterruptedException if the search stopped or interrupted externally
     */
    @Override
    public void waitUntilSearchComplete(int id) throws InterruptedException {
        List<JChemSearch> jchemSearchList = jchemSearchMap.get(id);
        if (jchemSearchList == null) {
            return;
        }

        for (JChemSearch jChemSearch : jchemSearchList) {
            jChemSearch.waitUntilSearchComplete();
        }
    }

    /**
     * Nodes in the same JVM cannot be restarted one by one; createCacheOnNodes rebuilds them all
     * instead.
     */
    @Override
    public void restartNodes(ConnectionHandlerFactory connectionHandlerFactory,
            UserInfo userInfo, List<? extends SearchNode> newSearchNodes) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Works like getAvailableNewHits, but gathers each hit's extra information as a byte array
     * instead of its id.
     */
    @Override
    public List<byte[]> getAvailableExtraInformation(int id, int arraySize)
            throws DatabaseSearchException, InterruptedException {
        List<JChemSearch> jchemSearchList = jchemSearchMap.get(id);
        if (jchemSearchList == null) {
            return Collections.emptyList();
        }

        List<byte[]> hits = new ArrayList<>();
        AvailableHitsOnNode[] availableHitsOnNodes;
        // As in getAvailableNewHits, the flags are sized by nodeCount and only the first list-size
        // entries are used.
        boolean[] isRunningReturned = new boolean[nodeCount];
        for (int i = 0; i < isRunningReturned.length; i++) {
            isRunningReturned[i] = true;
        }

        boolean isRunning = true;

        while (isRunning && hits.size() < arraySize) {
            availableHitsOnNodes = new AvailableHitsOnNode[jchemSearchList.size()];

            for (int i = 0; i < jchemSearchList.size(); i++) {
                if (isRunningReturned[i]) {
                    JChemSearch jChemSearch = jchemSearchList.get(i);
                    AvailableHitsOnNode availableHitsOnNode =
                            NodeServices.INSTANCE.getAvailableNewHits(jChemSearch);
                    availableHitsOnNodes[i] = availableHitsOnNode;
                } else {
                    availableHitsOnNodes[i] = null;
                }
            }

            isRunning =
                    NodeServices.INSTANCE.reduceAvailableExtraInformation(isRunningReturned,
                            hits,
                            availableHitsOnNodes);
        }
        return hits;
    }
}
