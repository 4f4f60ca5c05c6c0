/*
 * Single enum instance that turns index entries of a target collection into searchable structures
 * and lists all IDs of a collection. Markush collections parse the stored search structure through
 * one shared handler cache and return its supergraph. For other collections, getMolecule uses the
 * persisted search structure when present. Otherwise it imports the original structure, applies
 * the chiral flag and standardizes it as a target. getAllIDsAsVector drains the collection's ID
 * iterator into an IntVector.
 */
package beldetia.jchem.base.search;

import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persister.MoleculePersister;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.OriginalStructure;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.db.cdmarkush.CDMarkushFromDB;
import beldetia.jchem.db.cdmarkush.CDMarkushHandlerCache;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.struc.Molecule;
import beldetia.util.standardizer.QueryTargetStandardizer;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.beldetia.search.model.SuperGraphWrapper;

import java.util.logging.Level;
import java.util.logging.Logger;

public enum TargetCollectionHelper {

    INSTANCE;

    private static final Logger logger = Logger.getLogger(
            TargetCollectionHelper.class.getName());

    /**
     * Static and shared by every caller, so it is built with synchronized thread safety; it is
     * created with the cache-first behaviour.
     */
    private static CDMarkushHandlerCache markushHandlerCache =
            new CDMarkushHandlerCache(CDMarkushHandlerCache.ThreadSafety.
                    SYNCHRONIZED, CDMarkushHandlerCache.CacheBehavior.CACHEFIRST);



    /** No external instances allowed! */
    private TargetCollectionHelper() {
    }

    /**
     * Creates a chemical structure for the given index entry, either from the
     * persisted search structure or from the original structure.
     *
     * @param targetCollection the target collection
     * @param idxEntry the index entry of the structure
     * @param qtStandardizer standardizer applied to targets read from the original structure
     * @return The structure object
     *
     * @throws PersistenceException if the structure cannot be read
     */
    public ChemicalStructure getMolecule(TargetCollection targetCollection, MolIndexEntry idxEntry,
            QueryTargetStandardizer qtStandardizer) throws PersistenceException {
        if (targetCollection.getMetaData().getCollectionType().isMarkush()) {
            // In a Markush collection a null search structure is a storage error. A structure that
            // parses but is not searchable is logged and rejected with IllegalArgumentException
            // instead.
            byte[] markush = idxEntry.getSearchStructure();
            if (markush != null) {
                //needs cdmarkush
                if (markushHandlerCache == null) {
                    throw new IllegalStateException("Internal error in markush table handling");
                }
                CDMarkushFromDB markushFromDB = markushHandlerCache.parseWithCompatibleHandler(markush);
                if (markushFromDB.isSearchable()) {
                    return new SuperGraphWrapper(markushFromDB.getSupergraph());
                }
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("Structure with ID " + idxEntry.getCdId()
                            + " is not searchable.");
                }
                throw new IllegalArgumentException("Structure with ID " + idxEntry.getCdId()
                        + " is not searchable.");
            } else {
                throw new PersistenceException("cd_markush is null in Markush table, "
                        + "structure with ID " + idxEntry.getCdId());
            }
        } else {
            final byte[] dbMolString = idxEntry.getSearchStructure();
            // An empty array is treated like a missing one, so both fall back to reading the
            // original structure.
            if (dbMolString != null && dbMolString.length > 0) {
                try {
                    // The bytes are decoded with the platform default charset, and the entry flags
                    // go to the persister together with the text.
                    return new MoleculePersister(new String(dbMolString), idxEntry.getFlags()).getMol();
                } catch (Exception e) {
                    // Any failure while reading the persisted form is reported as a
                    // PersistenceException.
                    throw new PersistenceException("Failed to read back target from persisted format:" + dbMolString, e);
                }
            } else {
                try {
                    OriginalStructure origStruct = targetCollection.getOriginalStructureInBytes(idxEntry.getCdId());
                    Molecule dbMol = MolImporter.importMol(origStruct.getStructure());
                    Boolean chiralFlag = origStruct.getChiralFlag();
                    // A null chiral flag leaves whatever absolute-stereo setting the import
                    // produced.
                    if (chiralFlag != null) {
                        dbMol.setAbsStereo(chiralFlag);
                    }
                    // The lock is needed because the standardizer may be shared by callers on
                    // several threads.
                    synchronized (qtStandardizer) {
                        qtStandardizer.standardizeTarget(dbMol);
                    }
                    return new MoleculeGraphWrapper(dbMol);
                } catch (MolFormatException e) {
                    throw new PersistenceException(e);
                }
            }
        }
    }


    public IntVector getAllIDsAsVector(TargetCollection targetCollection) throws PersistenceException {
        IntVector ivector = new IntVector();
        TargetCollection.HitIterator hiter = targetCollection.getAllIDs();
        try {
            while (hiter.hasNext()) {
                ivector.add(hiter.next());
            }
        } finally {
            // Closed in finally so the iterator is released even when next() or add() throws.
            hiter.close();
        }
        return ivector;
    }

}
