/*
 * Keeps structures in an in-memory cache inherited from AbstractMemoryTargetCollection and changes
 * them through that cache or its updater. Molecules arrive as arguments, as records read from a
 * file, or as strings from createInsertString, which writes a StructureRecord with the persistency
 * method; insertStructure(String) reads such a string back and inserts the record. Both string
 * methods cast the cache updater to CacheDirectUpdater, so they work only when the cache uses that
 * updater.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.persister.method.PersistencyMethod;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.cache.impl.CacheDirectUpdater;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.file.ImportFileHandler;
import beldetia.jchem.file.MolRecord;
import beldetia.struc.Molecule;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.List;

/**
 * The {@link MemoryTargetCollection} is used as a repository of structures in memory. In an abstract sense a MemoryTargetCollection instance is a
 * substitute of a database to store structure. Structures are fetched from files and from encoded strings.
 */
public class MemoryTargetCollection extends AbstractMemoryTargetCollection {

    /**
     * Turns StructureRecords into Strings and back; callers unwrap the result of both write and
     * read with get().
     */
    private final PersistencyMethod<StructureRecord, String> structureRecordPersitencyMethod;

    MemoryTargetCollection(StructureCollectionMetaData structureCollectionMetaData, PersistencyMethod<StructureRecord, String> structureRecordPersistencyMethod,
            JChemCache cache) throws Exception {
        super(structureCollectionMetaData, cache);
        this.structureRecordPersitencyMethod = structureRecordPersistencyMethod;
    }
    
    public void editStructureRecords(List<StructureRecord> insertRecords, List<StructureRecord> updateRecords, int[] deleteRecords)
            throws PersistenceException {
    	getCache().editStructureRecords(insertRecords, updateRecords, deleteRecords);    	
    }

    public boolean insertStructure(Molecule mol) throws Exception {
        // Delegates to the inherited two-argument insertStructure with a null first argument.
        return insertStructure(null, mol);
    }

    /**
     * Returns false and leaves the cache unchanged when isNotAllowedDuplicate rejects the molecule
     * for this ID.
     */
    public boolean updateStructure(long id, Molecule mol) throws Exception {
        if (isNotAllowedDuplicate(mol, id)) {
            return false;
        }
        // Stores a clone, so later changes to the caller's molecule do not reach the cached
        // record.
        getCacheUpdater().updateRecord(id, mol.clone());
        return true;
    }

    public void deleteStructure(long id) throws Exception {
        getCacheUpdater().deleteRecord(id);
    }

    /**
     * Inserts records one by one until getRecord returns null; the stream is closed in finally
     * even if an insert fails midway, but records inserted before the failure stay in the cache.
     */
    public void importMolecules(String fileName) throws Exception {
        FileInputStream is = new FileInputStream(fileName);
        ImportFileHandler importFileHandler = new ImportFileHandler(is, Collections.<String>emptyList(), fileName);
        try {
            MolRecord record = null;
            while ((record = importFileHandler.getRecord()) != null) {
                insertMolRecord(record);
            }
        } finally {
            is.close();
        }
    }
    
    public void clear() {
        // Drops every structure in the cache at once, unlike deleteStructure, which removes one
        // ID.
        getCache().resetCache();
    }

    public String createInsertString(long id, Molecule molecule) throws Exception {
        // Builds the record the direct updater would insert for this ID and molecule but does not
        // insert it; only the serialized form is returned.
        StructureRecord sr = ((CacheDirectUpdater) (getCache().getCacheUpdater())).getInsertStructureRecord(id, molecule);
        return structureRecordPersitencyMethod.write(sr).get();
    }

    public void insertStructure(String createdInsertString) throws Exception {
        ((CacheDirectUpdater) (getCache().getCacheUpdater())).insertRecord(structureRecordPersitencyMethod.read(createdInsertString)
                .get());
    }
}
