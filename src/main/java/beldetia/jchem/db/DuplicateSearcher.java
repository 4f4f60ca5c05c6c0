/*
 * Checks whether a structure table already holds an exact duplicate of a query molecule and
 * returns the matching cd_id. Constructors either build a target collection (a cartridge-indexed
 * one when a table name is given, otherwise a plain one) or take one ready-made, then set up a
 * duplicate-mode search capped at one hit, or two when checking an update. Each search call sets
 * the query, clears earlier results, runs the search and hands the hits to checkResults. The
 * search object and target collection are kept and reused across calls, and close releases the
 * collection.
 */
package beldetia.jchem.db;

import beldetia.formats.MolFormatException;
import beldetia.jchem.base.search.MolSetSearch;
import beldetia.jchem.base.search.MolSetSearchFactory;
import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollection;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.util.DefaultTimer;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

public class DuplicateSearcher {

    private final MolSetSearch molSetSearch;

    private final CurrentTargetCollection targetCollection;

    /**
     * When true, the search may return the record being updated as its own match, and checkResults
     * skips that record.
     */
    private final boolean isUpdate;

    public DuplicateSearcher(ConnectionHandler ch,
                             StructureCollection structureCollection,
                             boolean isUpdate) throws PersistenceException {
        // Null table and column names make the delegate constructor pick the plain target
        // collection.
        this(ch, structureCollection, null, null, isUpdate);
    }

    public DuplicateSearcher(ConnectionHandler ch,
                             StructureCollection structureCollection,
                             String indexedTableName, String indexedColumn,
                             boolean isUpdate) throws PersistenceException {
        this.isUpdate = isUpdate;

        JChemSearchOptions searchOptions = new JChemSearchOptions(SearchConstants.DUPLICATE);
        try {
            // Only a non-null indexedTableName selects the cartridge table path, and indexedColumn
            // is passed along with it.
            if (indexedTableName != null) {
                targetCollection = MolSetSearchFactory
                        .createTargetCollectionOnCartridgeTable(ch,
                                structureCollection, indexedTableName,
                                indexedColumn);
            } else {
                targetCollection = MolSetSearchFactory
                        .createTargetCollection(ch, structureCollection);
            }
            // Any failure from the factory or the option setters is wrapped as a
            // PersistenceException.
            molSetSearch = MolSetSearchFactory.createSearch(ch,
                    targetCollection, searchOptions, indexedTableName,
                    indexedColumn);
            molSetSearch.setStandardizationDisabled(true);
            // an update may find the record itself, so one more hit is needed
            int maxResultCount = isUpdate ? 2 : 1;
            searchOptions.setMaxResultCount(maxResultCount);
            molSetSearch.setSearchOptions(searchOptions);
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    public DuplicateSearcher(CurrentTargetCollection targetCollection,
                             String indexedTableName, String indexedColumn,
                             boolean isUpdate) throws PersistenceException {
        this.isUpdate = isUpdate;
        this.targetCollection = targetCollection;

        JChemSearchOptions searchOptions = new JChemSearchOptions(SearchConstants.DUPLICATE);
        try {
            // The search is built directly around the supplied collection, with a timer
            // constructed with zero, instead of through the factory.
            molSetSearch = new MolSetSearch(Logger.getLogger(""));
            molSetSearch.setTargetCollection(targetCollection);
            molSetSearch.setTimer(new DefaultTimer(0L));
            molSetSearch.setSearchOptions(searchOptions);
            // The collection is asked to refresh the data these duplicate options need before any
            // search runs, so the options must be set first.
            targetCollection.updateBeforeSearchIfNeeded(MolSetSearch.getNeededData(searchOptions));

            molSetSearch.setStandardizationDisabled(true);
            int maxResultCount = isUpdate ? 2 : 1;
            searchOptions.setMaxResultCount(maxResultCount);
            // The options are applied again so the search sees the raised result cap.
            molSetSearch.setSearchOptions(searchOptions);
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    public boolean hasDuplicate(Molecule molecule, Molecule genericTautomer,
                                Integer hash, String smilesOrSmarts, Long id)
            throws MolFormatException, PersistenceException, IOException,
            DatabaseSearchException {
        int cdId = searchDuplicateID(molecule, genericTautomer, hash,
                smilesOrSmarts, id);
        // checkResults returns -1 when no acceptable hit exists.
        return cdId != -1;
    }

    public boolean hasDuplicate(Molecule molecule, Long id)
            throws MolFormatException, PersistenceException, IOException,
            DatabaseSearchException {
        int cdId = searchDuplicateID(molecule, id);
        return cdId != -1;
    }

    public int searchDuplicateID(Molecule molecule, Molecule genericTautomer,
                                 Integer hash, String smilesOrSmarts, Long id)
            throws PersistenceException, MolFormatException, IOException,
            DatabaseSearchException {
        molSetSearch.setQueryStructure(molecule);
        // Precomputed hash and SMILES are handed to the search along with the query.
        molSetSearch.setPreCalculatedHashCode(hash);
        molSetSearch.setPreCalculatedSmiles(smilesOrSmarts);
        // Clearing first keeps hits from a previous call out of this run's results.
        molSetSearch.cleanResults();
        molSetSearch.run();
        return checkResults(id);
    }

    public int searchDuplicateID(Molecule molecule, Long id)
            throws PersistenceException, MolFormatException, IOException,
            DatabaseSearchException {
        molSetSearch.setQueryStructure(molecule);
        // Unlike the overload above, no precomputed hash or SMILES is set here.
        molSetSearch.cleanResults();
        molSetSearch.run();
        return checkResults(id);
    }

    /**
     * In update mode the first hit whose cd_id differs from id wins. For example, with id 7, hits
     * [7, 12] give 12 and hits [7] give -1. id is unboxed there, so it must be non-null for
     * updates. Otherwise the first hit is returned.
     */
    private int checkResults(Long id) {
        List<ResultContext> hits = molSetSearch.getResults();
        if (isUpdate) {
            // skip the record being updated
            for (int i = 0; i < hits.size(); i++) {
                if (hits.get(i).getCdId() != id.longValue()) {
                    return hits.get(i).getCdId();
                }
            }
            return -1;
        }

        if (hits.size() > 0) {
            return hits.get(0).getCdId();
        }
        return -1;
    }

    public void setJChemCache(JChemCache cache) {
        // The cache is set on the collection that the search reads from.
        targetCollection.setJChemCache(cache);
    }

    public void close() throws PersistenceException {
        // Only the target collection is closed, and no further searches should follow.
        targetCollection.close();
    }

}
