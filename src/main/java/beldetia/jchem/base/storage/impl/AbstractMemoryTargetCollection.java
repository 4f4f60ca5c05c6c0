/*
 * Builds an in-memory target collection over a JChemCache that is loaded through a shared
 * ConnectionHandler with no database or file behind it, and is then filled with structures
 * directly. The constructor locks and loads the cache, takes a reference to it through
 * setJChemCache, optionally creates a DuplicateSearcher, and prepares the direct updater's
 * structure record maker, adding the MSCR descriptor for Markush libraries. Each insert method
 * first asks isNotAllowedDuplicate, which is false whenever duplicate filtering is off. Only then
 * does it hand the molecule or record to the CacheDirectUpdater.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.formats.MolFormatException;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.base.storage.cache.impl.CacheDirectUpdater;
import beldetia.jchem.db.DuplicateSearcher;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.file.MolRecord;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AbstractMemoryTargetCollection extends CacheTargetCollection {

    /**
     * Static, so every instance shares one handler, which is also the one passed to
     * cache.loadCache in the constructor.
     */
    protected static ConnectionHandler fakeConnectionHandler = new ConnectionHandler();//input is neither a database nor a file
    

    /**
     * Null when duplicate filtering is off, which makes isNotAllowedDuplicate return false for
     * every molecule.
     */
    protected final DuplicateSearcher duplicateSearcher;
    
    AbstractMemoryTargetCollection(StructureCollectionMetaData structureCollectionMetaData, JChemCache cache) throws Exception {
        // No load error handler is given, so CacheTargetCollection.loadCache has no handler to
        // pass structure load failures to.
        super(fakeConnectionHandler,structureCollectionMetaData,
                null);
        // Checked only with assertions enabled; the casts to CacheDirectUpdater below also require
        // the cache's updater to be of that type.
        assert structureCollectionMetaData.getCacheUpdaterType() == CacheUpdaterType.DIRECT_UPDATER_UNSTORED;
        
        ((CacheDirectUpdater) cache.getCacheUpdater()).setCachePreferred(true);
        
        synchronized (cache) {//this is a basic lock
            // Read-only is set before loading, both under the same lock on the cache object.
            cache.setReadOnly(true);

            cache.loadCache(fakeConnectionHandler);
        }

        // Takes a reference on the cache; releaseCache or close gives it back.
        setJChemCache(cache);

        boolean duplicateFiltering = structureCollectionMetaData.isDuplicateFiltering();

        if (duplicateFiltering) {
            duplicateSearcher = new DuplicateSearcher(this, null, null, false);
            duplicateSearcher.setJChemCache(cache);
        } else {
            duplicateSearcher = null;
        }
        
        
        
        List<String> insertDescriptorNames = new ArrayList<String>();
        List<String> updateDescriptorNames = new ArrayList<String>();
        Map<String, String> descriptorTypes = new HashMap<String, String>();
        Map<String, String> descriptorSettings = new HashMap<String, String>();
        // Markush libraries need the MSCR descriptor on both insert and update, with its type and
        // settings read from the collection metadata; other collection types pass empty lists and
        // maps to the record maker.
        if (structureCollectionMetaData.getCollectionType() == StructureCollectionType.MARKUSH_LIBRARIES){
            insertDescriptorNames.add("MSCR");
            updateDescriptorNames.add("MSCR");
            descriptorTypes.put("MSCR",
                    getMetaData().getMdMetaData("MSCR").getMDType()
            );
            descriptorSettings.put("MSCR",
                    getMetaData().getMdMetaData("MSCR").getMDSettings()
            );
        }
        ((CacheDirectUpdater) cache.getCacheUpdater())
                .createStructureRecordMaker(
                structureCollectionMetaData, insertDescriptorNames, updateDescriptorNames,
                descriptorTypes, descriptorSettings
        );        
    }
    
    public boolean insertStructure(Long id, Molecule mol) throws Exception {
        if (isNotAllowedDuplicate(mol, id)) {
            return false;
        } else {
            // A clone is inserted rather than the caller's molecule instance.
            insertMoleculeToCache(mol.clone(), id);
            return true;
        }        
    }    
    
    
    protected CacheDirectUpdater getCacheUpdater() {
        return (CacheDirectUpdater) getCache().getCacheUpdater();
    }
    
    protected boolean isNotAllowedDuplicate(Molecule mol, Long id) throws Exception {
        return duplicateSearcher != null && duplicateSearcher.hasDuplicate(mol, id);
    }    
    
    void insertMoleculeToCache(Molecule mol, Long id) throws PersistenceException, StructureRecordMakerException {
        // Without an id the updater gets the molecule alone; with one, the id is passed as a
        // primitive long.
        if (id == null) {
            getCacheUpdater().insertRecord(mol);
        } else {
            getCacheUpdater().insertRecord(id.longValue(), mol);
        }
    }

    protected boolean insertMolRecord(MolRecord record) throws Exception {
        try {
            // The mol file is parsed only for the duplicate check, as a query when the collection
            // type is a query type; the record itself is what gets inserted.
            Molecule molecule = new MolHandler(record.getMolFile(), 
                    getMetaData().getCollectionType().isQuery()
            ).getMolecule();
            if (isNotAllowedDuplicate(molecule, null)) {
                return false;
            } else {
                getCacheUpdater().insertRecord(record);
                return true;
            }
        } catch (MolFormatException e) {
            // Parse errors reach the caller as PersistenceException.
            throw new PersistenceException(e);
        }
    } 
    
}
