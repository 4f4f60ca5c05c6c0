/*
 * JChemCache for any structure collection, built by passing false and null as the superclass's
 * last two arguments, where MarkushCache passes true and its descriptor tables. The overrides
 * declare what the cache holds: SMILES for non-query collections and SMARTS for query collections,
 * never Markush or MD data, and always the tautomer hashes and screen descriptor. Hash, original
 * structure and every other field are held only when the cache updater keeps all data in memory.
 */
package beldetia.jchem.db.cache;

import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * General implementation of JChemCache that can be used with any kind of
 * structure collection. Special handling is not provided for any specific
 * database feature or use cases.
 */
public final class GeneralCache extends JChemCache{

    private static final Logger LOGGER = Logger.getLogger(GeneralCache.class.getName());

    public GeneralCache(ConnectionHandler conh, TargetCollectionMetaData metaData,  int cachedFpColumnCount,
            CachePool cachePool, Boolean pinned, String indexedTableName,
            String indexedColumnName, boolean registrationNeeded)
            throws SQLException, DatabaseSearchException, PersistenceException, IOException, StructureRecordMakerException {

        super(conh,metaData,cachePool, cachedFpColumnCount,
                pinned, indexedTableName, indexedColumnName, registrationNeeded, false, null);

        // The guard skips building the long multi-line message unless FINER logging is enabled.
        if(LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("\nStructure cache created."+
                         "\n** Cache ID: "+cacheID+
                         "\n** Table name: "+tableName+
                         "\n** Logtable name: "+logTableName+
                         "\n** Cache hash key: "+getCollectionUUID()+
                         "\n** FP columns: "+cachedFpColumnCount);
        }
    }

    @Override
    public boolean isSmilesCached() {
        // Query collections keep SMARTS instead of SMILES, so exactly one of isSmilesCached and
        // isSmartsCached returns true for a given collection.
        return collectionType.isQuery() ? false : true;
    }

    @Override
    public boolean isSmartsCached() {
        return collectionType.isQuery() ? true : false;
    }

    @Override
    public boolean isMarkushCached() {
        return false;
    }

    @Override
    public boolean isHashCached() {
        return cacheUpdater.isAllDataStoredInCache();
    }

    @Override
    public boolean isOriginalStructureCached() {
        return cacheUpdater.isAllDataStoredInCache();
    }

    @Override
    public boolean isMdDataCached() {
        return false;
    }

    @Override
    public boolean isCached(CdTableField cdTableField) {
        // These three fields are cached whatever the updater's setting; any other field depends on
        // isAllDataStoredInCache.
        if(cdTableField==CdTableField.TAUTOMER_FRAGMENT_HASH_FIELD ||
                cdTableField==CdTableField.TAUTOMER_HASH_FIELD ||
                cdTableField==CdTableField.SCREEN_DESCRIPTOR_FIELD) {
            return true;
        } else {
            return cacheUpdater.isAllDataStoredInCache();
        }
    }

}
