/*
 * Builds JChem search caches for a structure collection. DefaultJChemCacheFactory works out the
 * fingerprint column count from the collection metadata, then builds a MarkushCache for Markush
 * libraries or a GeneralCache for any other collection type. The static createCache passes a
 * factory to CachePool.getOrCreateCache along with the repository UUID, qualified collection name
 * and validity timestamp, so the pool can call it when it needs a new cache. Two helpers turn
 * Markush descriptor names into table names and descriptor parameters.
 */
package beldetia.jchem.db;

import beldetia.descriptors.MDParametersException;
import beldetia.descriptors.MarkushDescriptorParameters;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMdMetaData;
import beldetia.jchem.base.storage.search.JChemCacheFactory;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.base.storage.util.PersistenceUtil;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.GeneralCache;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.cache.MarkushCache;
import beldetia.util.ConnectionHandler;

import com.beldetia.util.BinaryDataUtil;

import java.sql.SQLException;

/**
 * Creates JChemCaches and obtains them through a <tt>CachePool</tt>.
 */
public class ComposingCacheFactory {

    /** Default cache factory creating Markush or general caches. */
    public static class DefaultJChemCacheFactory implements JChemCacheFactory {

        /**
         * Each field is set once in the constructor and passed unchanged into every cache that
         * createCache builds.
         */
        private final CachePool cachePool;
        private final ConnectionHandler connectionHandler;
        private final TargetCollectionMetaData metaData;
        private final String[] mdDescriptors;
        private final Boolean pinned;
        /** Only used by createCache*/
        private final String indexedTableName;
        /** Only used by createCache*/
        private final String indexedColumnName;
        private final boolean registrationNeeded;

        /**
         * @param cachePool
         * @param connectionHandler
         * @param metaData
         * @param mdDescriptors
         * @param pinned
         * @param indexedTableName Only used by createCache.
         * @param indexedColumnName Only used by createCache.
         * @param registrationNeeded
         */
        public DefaultJChemCacheFactory(CachePool cachePool, ConnectionHandler connectionHandler,
                TargetCollectionMetaData metaData, String[] mdDescriptors, Boolean pinned,
                String indexedTableName, String indexedColumnName, boolean registrationNeeded) {
            this.cachePool = cachePool;
            this.connectionHandler = connectionHandler;
            this.metaData = metaData;
            this.mdDescriptors = mdDescriptors;
            this.pinned = pinned;
            this.indexedTableName = indexedTableName;
            this.indexedColumnName = indexedColumnName;
            this.registrationNeeded = registrationNeeded;
        }

        @Override
        public JChemCache createCache() throws PersistenceException {
            try {
                // Throws DatabaseSearchException when the collection has no fingerprint
                // information; the catch below wraps it in a PersistenceException.
                int cfpColumnCount = getCfpColumnCount();

                // Adds the structural fingerprint columns to the chemical fingerprint int columns;
                // for example, 16 chemical columns plus 2 structural columns gives 18.
                int fpColumnCount = calculateTableFPColumnCount(cfpColumnCount);

                // The default branch covers every collection type except MARKUSH_LIBRARIES, and
                // only the Markush branch also receives the descriptor table names.
                switch (metaData.getCollectionType()) {
                    case MARKUSH_LIBRARIES:
                        return new MarkushCache(
                                connectionHandler, metaData, fpColumnCount, cachePool,
                                getMarkushDescriptorTables(metaData.getQualifiedCollectionName(), mdDescriptors),
                                pinned, indexedTableName, indexedColumnName, registrationNeeded);
                    default:
                        return new GeneralCache(
                                connectionHandler, metaData, fpColumnCount, cachePool,
                                pinned, indexedTableName, indexedColumnName, registrationNeeded);
                }
            } catch (PersistenceException pe) {
                // A PersistenceException is rethrown as is so it is not wrapped twice; any other
                // exception, such as SQLException, is wrapped below.
                throw pe;
            } catch (Exception e) {
                throw new PersistenceException(e);
            }
        }

        private int calculateTableFPColumnCount(int cfpColumnCount) throws SQLException, DatabaseSearchException {
            return cfpColumnCount + metaData.getNumberOfStructuralFPColumns();
        }

        private int getCfpColumnCount() throws SQLException, DatabaseSearchException {
            int numberOfBits = metaData.getNumberOfBits();
            // The code treats Integer.MIN_VALUE as the marker for a collection that has no stored
            // fingerprint bit count.
            if (numberOfBits == Integer.MIN_VALUE) {
                throw new DatabaseSearchException("No fingerprint information for "
                        + metaData.getQualifiedCollectionName() + "\n"
                        + " Run \"jcman -t\" or check the JChemProperties table for structure tables");
            }
            // Converts the fingerprint bit count into the number of int columns needed to hold
            // those bits.
            return BinaryDataUtil.translateBitCountToIntCount(numberOfBits);
        }
    }

    public static JChemCache createCache(CachePool cachePool, TargetCollectionMetaData metaData, final JChemCacheFactory jchemCacheFactory) throws PersistenceException, SQLException, DatabaseSearchException {

        // The repository UUID, collection name and validity timestamp are all passed as lookup
        // arguments, so each of them affects which cache the pool returns or creates.
        return cachePool.getOrCreateCache(metaData.getRepositoryMetaDataUUID(),
                metaData.getQualifiedCollectionName(),
                metaData.getValidityTimestamp(),
                new JChemCacheFactory() {

                    // The anonymous factory only forwards each createCache call to the factory
                    // given by the caller.
                    @Override
                    public JChemCache createCache() throws PersistenceException {
                        return jchemCacheFactory.createCache();
                    }
                });
    }

    public static String[] getMarkushDescriptorTables(String strucTableName, String[] mdDescriptors) {
        // Returns one md table name per descriptor, in the same order as the input; an empty
        // descriptor array gives an empty result.
        String[] tables = new String[mdDescriptors.length];
        for (int ix = 0; ix < mdDescriptors.length; ix++) {
            tables[ix] = PersistenceUtil.getMdTableName(strucTableName, mdDescriptors[ix]);
        }
        return tables;
    }

    public static MarkushDescriptorParameters[] getMarkushDescriptorParameters(TargetCollectionMetaData metaData) throws MDParametersException, PersistenceException {
        String[] markushDescriptorNames = MarkushTableInfo.getMarkushDescriptorNames();
        int descLength = markushDescriptorNames.length;
        MarkushDescriptorParameters[] markushDescriptorParameters = new MarkushDescriptorParameters[descLength];
        // Entry i of the result is built from the md settings of descriptor name i, so the result
        // follows the order of MarkushTableInfo.getMarkushDescriptorNames.
        for (int descIndex = 0; descIndex < descLength; descIndex++) {
            StructureCollectionMdMetaData mdMetaData = metaData.getMdMetaData(markushDescriptorNames[descIndex]);
            markushDescriptorParameters[descIndex] = new MarkushDescriptorParameters(mdMetaData.getMDSettings());
        }
        return markushDescriptorParameters;
    }
}
