package beldetia.jchem.base.storage;

import beldetia.jchem.base.storage.cache.CacheUpdaterType;

/**
 * <p>Metadata associated with a single molecular collection.</p>
 *
 */
public interface StructureCollectionMetaData {

    /**
     * Returns the persistence-level configuration.
     * @return a RepositoryMetaData for the underlying table's concrete structure configuration
     */
    public StructureRepositoryMetaData getRepositoryMetaData();

    /**
     * Returns the molecular descriptor meta-data for the given descriptor name.
     * @param mdName the name of the molecular descriptor whose meta-data is requested
     * @return The molecular descriptor meta-data object
     * @throws PersistenceException
     */
    public StructureCollectionMdMetaData getMdMetaData(String mdName)
        throws PersistenceException;

    /**
     * Returns the names of the molecular descriptors.
     * @return List of descriptor names
     * @throws PersistenceException
     */
    public String[] getMolecularDescriptorNames() throws PersistenceException;

    /**
     * Returns Chemical Terms expression for the specified column.
     * @param columnName
     * @return Chemical Terms expression for the specified column.
     * @throws PersistenceException if an error occurs
     */
    public String getChemTermForColumn(String columnName) throws PersistenceException;

    /**
     * Returns an array of Chemical Term columns that will be populated automatically when a structure is added or updated.
     * @throws PersistenceException
     */
    public String[] getAutoCalculatedChemicalTerms() throws PersistenceException;

    /**
     * Returns the set of chemical terms columns for the collection
     * @throws PersistenceException
     */
    public String[] getChemTermColumns() throws PersistenceException;

    /**
     * Returns the type and level of structures available in the structure collection.
     * @throws PersistenceException
     */
    public StructureCollectionType getCollectionType() throws PersistenceException;

    /**
     * Returns the tautomer duplicate filtering setting of a collection.
     */
    public boolean isTautomerDuplicateFilteringEnabled() throws PersistenceException;

    /**
     * Returns the duplicate filtering setting of a collection.
     */
    public boolean isDuplicateFiltering() throws PersistenceException;

    /**
     * Returns the standardizer configuration XML.
     */
    public String getStandardizerConfig() throws PersistenceException;

    /**
     * Returns the query standardizer configuration XML.
     */
    public String getStandardizerQueryConfig() throws PersistenceException;

    /**
     * Returns the number of structural fingerprint columns.
     * @throws PersistenceException
     */
    public int getNumberOfStructuralFPColumns() throws PersistenceException;

    /**
     * Returns the structural keys of the collection.
     * @throws PersistenceException
     */
    public String getStructuralKeys() throws PersistenceException;

    /**
     * Returns the number of chemical fingerprint columns.
     * @throws PersistenceException
     */
    public int getNumberOfChemicalHashedFPColumns() throws PersistenceException;

    /**
     * Checks the version of the collection's configuration present in the DB.
     * @param fixIssuesIfSafe whether safely fixable issues should be fixed
     * @throws PersistenceException
     */
    public void checkCollectionVersion(boolean fixIssuesIfSafe) throws PersistenceException;

    /**
     * Returns the date and time of work cache when it was marked as valid.
     */
    public String getCacheValidityTimestamp() throws PersistenceException;

    /**
     * Returns the timestamp of the collection's worker cache.
     * @return string representation of the timestamp
     * @throws PersistenceException
     */
    public String getValidityTimestamp() throws PersistenceException;

    /**
     * Updates the timestamp of the collection's worker cache.
     * @throws PersistenceException
     */
    public void updateValidityTimestamp() throws PersistenceException;

    /**
     * Returns the value of the absolutestereo of the collection if found, false otherwise
     * @throws PersistenceException
     */
    public boolean isAbsoluteStereo() throws PersistenceException;

    /**
     * Returns the number of fingerprint bits.
     * @throws PersistenceException
     */
    public int getNumberOfBits() throws PersistenceException;

    /**
     * Returns the number of ones.
     * @throws PersistenceException
     */
    public int getNumberOfOnes() throws PersistenceException;


    /**
     * Returns the number of edges.
     * @throws PersistenceException
     */
    public int getNumberOfEdges() throws PersistenceException;

    /**
     * Checks the JChem version number of the collection
     */
    public void checkVersion() throws PersistenceException;

    /**
     * Determines whether compressed structure field is supported in the current DB.
     *
     */
    public boolean isCompressedStructureFieldSupported() throws PersistenceException;

    /**
     *  Returns the qualified collection name, e.g. "SCHEMA"."COLLECTION", or "COLLECTION".
     * @return qualified collection name
     */
    public String getQualifiedCollectionName() throws PersistenceException;

    /**
     *  Checks whether the collection is an index table.
     */
    public boolean isIndexTable();

    /**
     * Returns the CacheUpdaterType enum constant that represents the cache updater method of the structure collection.
     * @throws PersistenceException
     */
    public CacheUpdaterType getCacheUpdaterType() throws PersistenceException;

}
