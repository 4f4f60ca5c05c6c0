/*
 * Read-only view of one molecular descriptor's settings: the update-on-insert flag, comment, type,
 * settings string and table properties. Every getter may throw PersistenceException.
 */
package beldetia.jchem.base.storage;

import java.util.Properties;

/**
 * <p>Metadata associated with a single molecular descriptor.</p>
 *
 */
public interface StructureCollectionMdMetaData {
    
    public boolean getMDUpdateOnInsert() throws PersistenceException;
    public String getMDComment() throws PersistenceException;
    public String getMDType() throws PersistenceException;
    public String getMDSettings() throws PersistenceException;
    public Properties getMdTableProperties() throws PersistenceException;

}
