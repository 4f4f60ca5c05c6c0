package beldetia.jchem.base.storage;

import beldetia.jchem.base.storage.impl.CollectionPhysicalConfiguration;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.license.LicenseException;

/**
 * The interface represents a single structure repository, it might be either physical (has its own table) or logical, 
 * the further implementations can decide this.
 */
public interface StructureRepository {
    /**
     * Metadata describing the repository as a whole, not any single collection.
     */
    public StructureRepositoryMetaData getRepositoryMetaData();
    /**
     * Creates a collection from an explicit physical configuration and metadata; the license check
     * may refuse it with LicenseException.
     */
    public StructureCollection createCollection(String collectionName,
            CollectionPhysicalConfiguration physconf, StructureCollectionMetaData md)
            throws LicenseException, PersistenceException;
    
    /**
     * It is the convenient method for adding a newly created StructureCollection into the StructureRepository.
     * 
     * @param stopt The StructureTableOptions instance for creating the StructureCollection with.
     * @return The newly created StructureCollection.
     */
    public StructureCollection createCollection(StructureTableOptions stopt)
            throws LicenseException, PersistenceException;
    /**
     * Names are looked up case-sensitively, as with dropCollection.
     */
    public StructureCollection getCollection(String collectionName) throws PersistenceException;
    public String[] getAllCollectionNames() throws PersistenceException;
    /**
     * Lets callers check first, so they need not rely on getCollection or createCollection to
     * report a missing or duplicate name.
     */
    public boolean isCollectionExist(String collectionName) throws PersistenceException;
    
    
    /**
     * Drops the StructureCollection identified by the argument name from the StructureRepository.
     * @param collectionName The case sensitive name of the StructureCollection to be dropped.
     */
    public void dropCollection(String collectionName) throws PersistenceException;
}
