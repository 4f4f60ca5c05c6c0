/*
 * Describes a stored structure collection: its type, qualified name, repository metadata UUID,
 * fingerprint sizes, standardizer settings, duplicate-filtering flags, cache updater type and id
 * acceptor. TargetCollectionBase derives the structure table name from getQualifiedCollectionName
 * and the column choice from getCollectionType. SqlTargetCollectionBase sets cartridge mode from
 * isIndexTable, and its toString joins the name and UUID.
 */
package beldetia.jchem.base.storage.search;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMdMetaData;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.util.ConnectionHandler;

public interface TargetCollectionMetaData {
    boolean isCollectionValidFor(ConnectionHandler connectionHandler, boolean validityCheckNeeded, String timeStamp) throws PersistenceException;

    String[] getAutoCalculatedChemicalTerms();

    String[] getAutoCalculatedChemicalTermsColumns();

    StructureCollectionType getCollectionType();

    /**
     * Returns the uuid of the repository specific metadata
     *
     * @return the uuid of the repository specific metadata
     */
    String getRepositoryMetaDataUUID();

    String getQualifiedCollectionName();

    /**
     * SqlTargetCollectionBase copies this into its cartridge mode flag at construction.
     */
    boolean isIndexTable();

    String getValidityTimestamp();

    boolean isDuplicateFiltering();

    StructureCollectionMdMetaData getMdMetaData(String mdName) throws PersistenceException;

    int getNumberOfBits();

    int getNumberOfOnes();

    int getNumberOfEdges();

    int getNumberOfStructuralFPColumns();

    int getNumberOfChemicalHashedFPColumns();

    String getStandardizerConfig();

    String getStandardizerQueryConfig();

    boolean isTautomerDuplicateFilteringEnabled();

    String getStructuralKeys();

    boolean isAbsoluteStereo();

    CacheUpdaterType getCacheUpdaterType();

    IdAcceptor getIdAcceptor();

}
