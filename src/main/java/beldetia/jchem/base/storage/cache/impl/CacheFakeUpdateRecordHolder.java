/*
 * Implements the cache update record holder contract with no effect. Every store, flush and close
 * method returns without doing anything, and needsReturnIdOnInsert reports that inserts need no
 * returned id.
 */
package beldetia.jchem.base.storage.cache.impl;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.cache.CacheUpdateRecordHolder;
import beldetia.jchem.base.storage.update.StructureRecord;

import java.util.List;

/**
 * Fake Cache update records holder. Does nothing.
 *
 */
public class CacheFakeUpdateRecordHolder implements CacheUpdateRecordHolder{
    // Doesn't need a test, because doesn't do anything.
    @Override
    public void storeUpdate(StructureRecord structureRecord, CacheUpdateRecordHolder.CacheProvider newCacherGetter) throws PersistenceException {
        //Nothing
    }

    @Override
    public void close() throws PersistenceException {
       //Nothing
    }
    
    @Override
    public void storeInsert(StructureRecord structureRecord, CacheUpdateRecordHolder.CacheProvider newCacherGetter) throws PersistenceException {
       //Nothing
    }
    
    @Override
    public void storeDelete(long structureRecordId, List<String> caches) throws PersistenceException {
       //Nothing
    }
    
    @Override
    public void storeMultipleDeletes(List<String> caches) throws PersistenceException {
       //Nothing
    }
    
    /**
     * Always false, because nothing in this holder reads the id of an inserted record.
     */
    @Override
    public boolean needsReturnIdOnInsert() {
        return false;
    }
    
    @Override
    public void flush(CacheUpdateRecordHolder.CacheProvider newCacherGetter) throws PersistenceException {
        //Nothing
    }
}
