package beldetia.jchem.base.storage;

public interface StructureRepositoryMetaData {    
    /**
     * Every getter except getRepositoryRegistry may need the store and so can throw
     * PersistenceException.
     */
    public String getCacheRegistrationResourceName() throws PersistenceException;
    public boolean isDatabaseReadOnly() throws PersistenceException;
    public boolean isChemTermColumnDefined() throws PersistenceException;

    /**
     * Returns information on those old registration codes that should not be allowed any more.
     * Those registration codes that cause problems will be returned by the object,
     *      while other registration codes that don't cause problems will not necessarily be returned by the object.
     */
    public ObsoleteRegistrationCodes getObsoleteRegistrationCodes() throws PersistenceException;
    
    /**
     * Identifies the repository; CacheUpdaterType passes a repository UUID to the direct-updater
     * record holder.
     */
    public String getRepositoryUUID() throws PersistenceException;
    public String getRepositoryRegistry();
}
