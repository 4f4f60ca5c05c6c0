/*
 * JChemCache for Markush structures, built by passing true and the Markush descriptor table names
 * as the superclass's last two arguments. It reports Markush data as the only cached structure
 * form, never SMILES or SMARTS. Tautomer hashes and screen descriptor are always cached, while
 * hash, original structure, MD data and other fields are cached only when the updater keeps all
 * data in memory.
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

/**
 * A JChemCache implementation to search and cache Markush structures.
 */
public class MarkushCache extends JChemCache {

    public MarkushCache(ConnectionHandler conh, TargetCollectionMetaData metaData,
            int fingerprintColumnsToCache, CachePool cachePool,
            String[] markushDescriptorTables, Boolean pinned,
            String indexedTableName, String indexedColumnName,
            boolean registrationNeeded)
            throws SQLException, DatabaseSearchException, PersistenceException, IOException, StructureRecordMakerException {

        super(conh,metaData,cachePool, fingerprintColumnsToCache,
                pinned, indexedTableName, indexedColumnName, registrationNeeded,
                true, markushDescriptorTables);


    }

    @Override
    public boolean isSmilesCached() {
        return false;
    }

    @Override
    public boolean isSmartsCached() {
        return false;
    }

    @Override
    public boolean isMarkushCached() {
        return true;
    }

    @Override
    public boolean isHashCached() {
        return cacheUpdater.isAllDataStoredInCache();
    }

    @Override
    public boolean isOriginalStructureCached() {
        return cacheUpdater.isAllDataStoredInCache();
    }

    /**
     * Unlike GeneralCache, which never caches MD data, this follows the updater's all-data
     * setting.
     */
    @Override
    public boolean isMdDataCached() {
        return cacheUpdater.isAllDataStoredInCache();
    }

    @Override
    public boolean isCached(CdTableField cdTableField) {
        if(cdTableField==CdTableField.TAUTOMER_FRAGMENT_HASH_FIELD ||
                cdTableField==CdTableField.TAUTOMER_HASH_FIELD ||
                cdTableField==CdTableField.SCREEN_DESCRIPTOR_FIELD) {
            return true;
        } else {
            return cacheUpdater.isAllDataStoredInCache();
        }
    }
}
