/*
 * Keeps a snapshot of a structure collection's metadata, read once in the constructor, so later
 * reads never go back to the source object. The constructor stores the values returned by the
 * source: scalar settings, fingerprint sizes, the chemical term arrays, and one cached descriptor
 * record per molecular descriptor name. isCollectionValidFor loads the live metadata again and
 * compares it with the stored repository UUID, qualified name and validity timestamp to decide
 * whether the snapshot still applies. After construction only the cache updater type and the ID
 * acceptor can change, through their setters, and the acceptor starts as AllAcceptor.INSTANCE.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.ObsoleteRegistrationCodes;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureCollectionMdMetaData;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.StructureRepositoryMetaData;
import beldetia.jchem.base.storage.acceptor.AllAcceptor;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.util.ConnectionHandler;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A copy of {@link StructureCollectionMetaData} which represent the current status of the meta data of the target structure collection.
 */
public class CachedTargetCollectionMetaData implements TargetCollectionMetaData, Serializable {

    /**
     * Holds repository values read once from a StructureRecord source, so its getters return
     * stored fields and never raise the PersistenceException their signatures allow; as a
     * non-static inner class each instance also keeps a reference to the enclosing object.
     */
    private class CachedStructureRepositoryMetaData implements StructureRepositoryMetaData, Serializable {

        private static final long serialVersionUID = 6130549302514675375L;
        private String repositoryRegistry;
        private String repositoryUUID;
        private ObsoleteRegistrationCodes obsoleteRegistrationCodes;
        private boolean chemTermColumnDefined;
        private boolean databaseReadonly;
        private String cacheRegistrationResourceName;

        /**
         * Reads all six values eagerly, so an exception from any source getter propagates and no
         * wrapper is created.
         */
        public CachedStructureRepositoryMetaData(StructureRepositoryMetaData baseMetaData) throws PersistenceException {
            repositoryUUID = baseMetaData.getRepositoryUUID();
            obsoleteRegistrationCodes = baseMetaData.getObsoleteRegistrationCodes();
            chemTermColumnDefined = baseMetaData.isChemTermColumnDefined();
            databaseReadonly = baseMetaData.isDatabaseReadOnly();
            cacheRegistrationResourceName = baseMetaData.getCacheRegistrationResourceName();
            repositoryRegistry = baseMetaData.getRepositoryRegistry();
        }

        @Override
        public String getCacheRegistrationResourceName() throws PersistenceException {
            return cacheRegistrationResourceName;
        }

        @Override
        public boolean isDatabaseReadOnly() throws PersistenceException {
            return databaseReadonly;
        }

        @Override
        public boolean isChemTermColumnDefined() throws PersistenceException {
            return chemTermColumnDefined;
        }

        @Override
        public ObsoleteRegistrationCodes getObsoleteRegistrationCodes() throws PersistenceException {
            return obsoleteRegistrationCodes;
        }

        @Override
        public String getRepositoryUUID() throws PersistenceException {
            return repositoryUUID;
        }

        @Override
        public String getRepositoryRegistry() {
            return repositoryRegistry;
        }

    }

    /**
     * Per-descriptor snapshot stored in mdMetaDataMap; like the repository wrapper, its getters
     * only return fields set in the constructor.
     */
    private class CachedStructureCollectionMdMetaData implements StructureCollectionMdMetaData, Serializable {

        private static final long serialVersionUID = -2348769816676531557L;
        private boolean mdUpdateOnInsert;
        private String mdComment;
        private String mdType;
        private String mdSettings;
        private Properties mdTableProperties;

        public CachedStructureCollectionMdMetaData(StructureCollectionMdMetaData baseMetaData) throws PersistenceException {
            mdUpdateOnInsert = baseMetaData.getMDUpdateOnInsert();
            mdComment = baseMetaData.getMDComment();
            mdType = baseMetaData.getMDType();
            mdSettings = baseMetaData.getMDSettings();
            // Keeps the Properties instance the source returned, so later changes to that instance
            // show through getMdTableProperties.
            mdTableProperties = baseMetaData.getMdTableProperties();
        }

        @Override
        public boolean getMDUpdateOnInsert() throws PersistenceException {
            return mdUpdateOnInsert;
        }

        @Override
        public String getMDComment() throws PersistenceException {
            return mdComment;
        }

        @Override
        public String getMDType() throws PersistenceException {
            return mdType;
        }

        @Override
        public String getMDSettings() throws PersistenceException {
            return mdSettings;
        }

        @Override
        public Properties getMdTableProperties() throws PersistenceException {
            return mdTableProperties;
        }

    }

    private static final long serialVersionUID = 3121227459536033520L;
    /**
     * One of the three values isCollectionValidFor compares against the live repository.
     */
    private String repositoryMetaDataUUID;
    private String[] autoCalculatedChemicalTerms;
    private String[] autoCalculatedChemicalTermsColumns;
    private StructureCollectionType collectionType;
    private String qualifiedCollectionName;
    private boolean indexTable;
    /**
     * Compared with the live collection's timestamp in isCollectionValidFor; a different value
     * marks this snapshot as out of date.
     */
    private String validityTimestamp;
    private boolean duplicateFiltering;
    /**
     * Keyed by descriptor name and filled only in the constructor; lookups are case-sensitive
     * HashMap lookups.
     */
    private Map<String, StructureCollectionMdMetaData> mdMetaDataMap = new HashMap<String, StructureCollectionMdMetaData>();
    private int numberOfBits;
    private int numberOfOnes;
    private int numberOfEdges;
    private int numberOfStructuralFPColumns;
    private String standardizerConfig;
    private String standardizerQueryConfig;
    private boolean tautomerDuplicateFilteringEnabled;
    private String structuralKeys;
    private boolean absoluteStereo;
    private CacheUpdaterType cacheUpdaterType;
    private IdAcceptor idAcceptor;
    /**
     * Filled from getNumberOfChemicalHashedFPColumns and returned by the getter of that name.
     */
    private int numberOfCombinedFPColumns;

    /**
     * @param structureCollectionMetaData the meta data to copy
     */
    public CachedTargetCollectionMetaData(StructureCollectionMetaData structureCollectionMetaData) throws PersistenceException {
        // Each source getter may throw PersistenceException, and a failure at any step aborts
        // construction, so no partially filled snapshot escapes.
        qualifiedCollectionName = structureCollectionMetaData.getQualifiedCollectionName();
        numberOfBits = structureCollectionMetaData.getNumberOfBits();
        numberOfEdges = structureCollectionMetaData.getNumberOfEdges();
        numberOfOnes = structureCollectionMetaData.getNumberOfOnes();
        numberOfStructuralFPColumns = structureCollectionMetaData.getNumberOfStructuralFPColumns();
        numberOfCombinedFPColumns = structureCollectionMetaData.getNumberOfChemicalHashedFPColumns();
        // The repository wrapper is built only to read its UUID and is not kept, so the other
        // repository values it reads are discarded.
        repositoryMetaDataUUID = new CachedStructureRepositoryMetaData(structureCollectionMetaData.getRepositoryMetaData()).getRepositoryUUID();
        autoCalculatedChemicalTerms = structureCollectionMetaData.getAutoCalculatedChemicalTerms();
        autoCalculatedChemicalTermsColumns = structureCollectionMetaData.getChemTermColumns();
        collectionType = structureCollectionMetaData.getCollectionType();
        indexTable = structureCollectionMetaData.isIndexTable();
        validityTimestamp = structureCollectionMetaData.getValidityTimestamp();
        duplicateFiltering = structureCollectionMetaData.isDuplicateFiltering();
        // One cached descriptor record per name; if the name list held the same name twice, the
        // later record would replace the earlier one in the map.
        for (String descriptorName : structureCollectionMetaData.getMolecularDescriptorNames()) {
            mdMetaDataMap.put(descriptorName, new CachedStructureCollectionMdMetaData(structureCollectionMetaData.getMdMetaData(descriptorName)));
        }
        standardizerConfig = structureCollectionMetaData.getStandardizerConfig();
        standardizerQueryConfig = structureCollectionMetaData.getStandardizerQueryConfig();
        tautomerDuplicateFilteringEnabled = structureCollectionMetaData.isTautomerDuplicateFilteringEnabled();
        structuralKeys = structureCollectionMetaData.getStructuralKeys();
        absoluteStereo = structureCollectionMetaData.isAbsoluteStereo();
        cacheUpdaterType = structureCollectionMetaData.getCacheUpdaterType();
        // Default accepts every ID until setIdAcceptor replaces it.
        idAcceptor = AllAcceptor.INSTANCE;
    }

    /**
     * Loads fresh metadata for the named collection on every call. The checks short-circuit in
     * order UUID, name, timestamp: if the collection was rebuilt so only its timestamp differs,
     * the result is false even though UUID and name match. The isIndexTable argument only chooses
     * what to load and is never compared with the stored indexTable flag.
     */
    @Override
    public boolean isCollectionValidFor(ConnectionHandler connectionHandler, boolean isIndexTable, String collectionName) throws PersistenceException {
        StructureCollectionMetaData actualMetaData = PersistenceObjectFactory.createStructureCollectionMetaData(connectionHandler, isIndexTable, collectionName);
        return actualMetaData.getRepositoryMetaData().getRepositoryUUID().equals(repositoryMetaDataUUID)
                && actualMetaData.getQualifiedCollectionName().equals(qualifiedCollectionName)
                && actualMetaData.getValidityTimestamp().equals(validityTimestamp);
    }

    @Override
    public String[] getAutoCalculatedChemicalTerms() {
        return autoCalculatedChemicalTerms;
    }

    @Override
    public String[] getAutoCalculatedChemicalTermsColumns() {
        return autoCalculatedChemicalTermsColumns;
    }

    @Override
    public StructureCollectionType getCollectionType() {
        return collectionType;
    }

    @Override
    public String getRepositoryMetaDataUUID() {
        return repositoryMetaDataUUID;
    }

    @Override
    public String getQualifiedCollectionName() {
        return qualifiedCollectionName;
    }

    @Override
    public boolean isIndexTable() {
        return indexTable;
    }

    @Override
    public String getValidityTimestamp() {
        return validityTimestamp;
    }

    @Override
    public boolean isDuplicateFiltering() {
        return duplicateFiltering;
    }

    /**
     * Unlike the plain getters, an unknown descriptor name is an error: a missing map entry throws
     * PersistenceException instead of returning null.
     */
    @Override
    public StructureCollectionMdMetaData getMdMetaData(String descriptorName) throws PersistenceException {
        StructureCollectionMdMetaData mdMetaData = mdMetaDataMap.get(descriptorName);
        if (mdMetaData == null) {
            throw new PersistenceException("Descriptor data of " + descriptorName + " was not found.");
        }
        return mdMetaData;
    }

    @Override
    public int getNumberOfBits() {
        return numberOfBits;
    }

    @Override
    public int getNumberOfOnes() {
        return numberOfOnes;
    }

    @Override
    public int getNumberOfEdges() {
        return numberOfEdges;
    }

    @Override
    public int getNumberOfStructuralFPColumns() {
        return numberOfStructuralFPColumns;
    }

    @Override
    public int getNumberOfChemicalHashedFPColumns() {
        return numberOfCombinedFPColumns;
    }

    @Override
    public String getStandardizerConfig() {
        return standardizerConfig;
    }

    @Override
    public String getStandardizerQueryConfig() {
        return standardizerQueryConfig;
    }

    @Override
    public boolean isTautomerDuplicateFilteringEnabled() {
        return tautomerDuplicateFilteringEnabled;
    }

    @Override
    public String getStructuralKeys() {
        return structuralKeys;
    }

    @Override
    public boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    @Override
    public CacheUpdaterType getCacheUpdaterType() {
        return cacheUpdaterType;
    }

    /**
     * Overrides the value taken from the source; isCollectionValidFor ignores this field, so a
     * changed updater type never makes the snapshot invalid.
     */
    public void setCacheUpdaterType(CacheUpdaterType cacheUpdaterType) {
        this.cacheUpdaterType = cacheUpdaterType;
    }

    @Override
    public IdAcceptor getIdAcceptor() {
        return idAcceptor;
    }

    /**
     * Replaces the AllAcceptor default set in the constructor.
     */
    public void setIdAcceptor(IdAcceptor idAcceptor) {
        this.idAcceptor = idAcceptor;
    }

}
