package beldetia.jchem.base.search;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollection;
import beldetia.jchem.base.storage.StructureLoadErrorHandler;
import beldetia.jchem.base.storage.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.storage.impl.sql.search.MixedTargetCollection;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.db.ComposingCacheFactory;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.MarkushTableInfo;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.util.DefaultTimer;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.logging.Logger;

public class MolSetSearchFactory {
    /**
     * Unused constant; every factory method here builds a MixedTargetCollection regardless of it.
     */
    private static final boolean createSqlOnlyTargetCollections = false;

    /**
     * Creates a CurrentTargetCollection on the given ConnectionHandler.
     * @param conh the ConnectionHandler where the returned CurrentTargetCollection should work on
     * @param metaData the meta data of the target collection
     * @param indexedTable the indexed table, will be queried for the molecules
     * @param indexedColumn the indexed column
     * @param structureLoadErrorHandler handles errors while loading structures
     * @return the created target collection
     */
    public static CurrentTargetCollection createTargetCollectionWithErrorHandler(
            final ConnectionHandler conh, final TargetCollectionMetaData metaData,
            final String indexedTable, final String indexedColumn,
            final StructureLoadErrorHandler structureLoadErrorHandler)
            throws SQLException, PersistenceException, DatabaseSearchException {
        // Same as the cartridge-table variant, except that structure load errors are routed to the
        // given handler.
        return new MixedTargetCollection(
                    conh, metaData, indexedTable, indexedColumn, structureLoadErrorHandler);
    }

    /**
     * Creates a CurrentTargetCollection for the given conh, based on the meta data of the given
     * structure collection.
     * @param conh the ConnectionHandler where the returned CurrentTargetCollection should work on
     * @param structureCollection the StructureCollection which represents the state of the indexedTable
     * @param indexedTable the indexed table, will be queried for the molecules.
     * @param indexedColumn the indexed column
     * @return the created target collection
     */
    public static CurrentTargetCollection createTargetCollectionOnCartridgeTable(
            final ConnectionHandler conh, final StructureCollection structureCollection,
            final String indexedTable, final String indexedColumn)
            throws SQLException, PersistenceException, DatabaseSearchException {
        // The structure collection's meta data is wrapped in a cached copy so the target
        // collection does not query it repeatedly.
        final TargetCollectionMetaData targetCollectionMetaData =
            new CachedTargetCollectionMetaData(
                    structureCollection.getStructureCollectionMetaData() );
        return createTargetCollectionOnCartridgeTable(
                conh, targetCollectionMetaData, indexedTable, indexedColumn);
    }

    /**
     * Creates a CurrentTargetCollection for the given conh.
     * @param conh the ConnectionHandler where the returned CurrentTargetCollection should work on
     * @param targetCollectionMetaData the meta data which corresponds to the target collection of the indexedTable
     * @param indexedTable the indexed table, will be queried for the molecules.
     * @param indexedColumn the indexed column
     * @return the created target collection
     */
    public static CurrentTargetCollection createTargetCollectionOnCartridgeTable(
            final ConnectionHandler conh, final TargetCollectionMetaData targetCollectionMetaData,
            final String indexedTable, final String indexedColumn)
            throws SQLException, PersistenceException, DatabaseSearchException {
        return new MixedTargetCollection(conh, targetCollectionMetaData, indexedTable, indexedColumn);
    }

    /**
     * Factory function for creating a MolSetSearch instance.
     *
     * @param connectionHandler the connection handler where the created search should work on
     * @param targetCollection The target collection to be searched.
     * @param searchOptions a JChemSearchOptions object influencing the behaviour of the search.
     * @param compressedTargetTable the indexed table name passed to the cache
     * @param compressedTargetTableSourceColumn the indexed column name passed to the cache
     * @return the created search
     */
    public static <T> MolSetSearch
            createSearch(ConnectionHandler connectionHandler,
                            CurrentTargetCollection targetCollection,
                            JChemSearchOptions searchOptions,
                            String compressedTargetTable,
                            String compressedTargetTableSourceColumn)
                                    throws SQLException, PersistenceException, DatabaseSearchException {
        // The cache is built from the target collection's own meta data, so the two always
        // describe the same collection.
        return createMolSetSearchImpl(connectionHandler, searchOptions, targetCollection.getMetaData(),
                 targetCollection, compressedTargetTable, compressedTargetTableSourceColumn);
    }

    /**
     * Creates a target collection with the given structure collection on the given connection handler.
     * @param connectionHandler the connection handler to work on
     * @param structureCollection the structure collection providing the meta data
     * @return the created target collection
     */
    public static CurrentTargetCollection createTargetCollection(
                                        ConnectionHandler connectionHandler,
                                        StructureCollection structureCollection)
                                                throws PersistenceException, SQLException {
        final CachedTargetCollectionMetaData cachedTargetCollectionMetaData =
                    new CachedTargetCollectionMetaData(
                            structureCollection.getStructureCollectionMetaData());
        return createTargetCollection(connectionHandler,
                                      cachedTargetCollectionMetaData);
    }

    /**
     * Creates a target collection based on the given meta data on the given connection handler,
     * without an indexed table and column.
     *
     * @param connectionHandler the connection handler to work on
     * @param targetCollectionMetaData the meta data of the target collection
     * @return the created target collection
     */
    public static CurrentTargetCollection createTargetCollection(
                                        final ConnectionHandler connectionHandler,
                                        final TargetCollectionMetaData targetCollectionMetaData)
                                                throws PersistenceException, SQLException {
        // Null table and column mean the collection is not bound to an indexed table; the cache
        // built for it receives those nulls too.
        return new MixedTargetCollection(
                connectionHandler,
                targetCollectionMetaData,
                null, null);
    }

    /**
     * Order matters: the cache must be attached to the target collection before the search is
     * configured, and the collection is updated last with the data the chosen options need.
     */
    private static MolSetSearch createMolSetSearchImpl(
                final ConnectionHandler      conh,
                final JChemSearchOptions     searchOptions,
                final TargetCollectionMetaData fromMetaData,
                final CurrentTargetCollection targetCollection,
                final String                 indexedTableName,
                final String                 indexedColumnName)
                        throws PersistenceException, SQLException, DatabaseSearchException {

        final JChemCache cache =
            createJChemCache(
                    conh, fromMetaData, indexedTableName,
                    indexedColumnName, searchOptions.isCacheRegistrationNeeded());
        targetCollection.setJChemCache(cache);
        // The search logs through the root logger.
        final MolSetSearch molSetSearch = new MolSetSearch(Logger.getLogger(""));
        molSetSearch.setTargetCollection(targetCollection);
        // A timer with zero is attached to the search.
        molSetSearch.setTimer(new DefaultTimer(0L));
        molSetSearch.setSearchOptions(searchOptions);
        // Brings the target collection up to date with whatever data these search options require
        // before any search runs.
        targetCollection.updateBeforeSearchIfNeeded(MolSetSearch.getNeededData(searchOptions));

        return molSetSearch;
    }

    /**
     * Convenience overload that uses the shared singleton cache pool.
     */
    public static JChemCache createJChemCache(
            final ConnectionHandler connectionHandler,
            final TargetCollectionMetaData fromMetaData,
            final String compressedTargetTable,
            final String compressedTargetTableSourceColumn,
            final boolean isCacheRegistrationNeeded)
                throws PersistenceException, SQLException,
                DatabaseSearchException {
        return createJChemCache(
                connectionHandler, fromMetaData,
                CachePool.getInstance(), compressedTargetTable,
                compressedTargetTableSourceColumn, isCacheRegistrationNeeded);
    }

    /**
     * Creates a JChemCache for the given meta data in the given cache pool.
     * @param connectionHandler the connection handler to work this JChemCache
     * @param fromMetaData corresponds to the underlying TargetCollection of the JChemCache
     * @param cachePool the cache pool to create the cache in
     * @param compressedTargetTable the indexed table name
     * @param compressedTargetTableSourceColumn the indexed column name
     * @param isCacheRegistrationNeeded whether the cache has to be registered
     * @return the created cache
     */
    public static JChemCache createJChemCache(
            final ConnectionHandler connectionHandler,
            final TargetCollectionMetaData fromMetaData,
            final CachePool cachePool,
            final String compressedTargetTable,
            final String compressedTargetTableSourceColumn,
            final boolean isCacheRegistrationNeeded)
                throws PersistenceException, SQLException, DatabaseSearchException {

        // The factory receives all Markush descriptor names, so the composed cache can serve
        // Markush screening for this collection.
        return ComposingCacheFactory.createCache(
                cachePool, fromMetaData,
                new ComposingCacheFactory.DefaultJChemCacheFactory(
                        cachePool,
                        connectionHandler,
                        fromMetaData,
                        MarkushTableInfo.getMarkushDescriptorNames(),
                        null,
                        compressedTargetTable,
                        compressedTargetTableSourceColumn,
                        isCacheRegistrationNeeded));
    }

}
