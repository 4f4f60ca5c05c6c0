package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.persist.impl.CollectionFieldType;
import beldetia.jchem.base.storage.PersistenceException;

/**
 * Physical layout of a collection: its fields and its schema-qualified name.
 */
public interface CollectionPhysicalConfiguration {

    /**
     * @return returns the field metadata of the collection.
     */
    public CollectionFieldMetaData<? extends CollectionFieldType> getCollectionFieldMetaData() throws PersistenceException;

    /**
     * @return the name of the collection with the schema name.
     */
    public String getNameWithSchema() throws PersistenceException;

    /**
     * @return the name of the schema if exists otherwise null.
     */
    public String getPgSchemaName() throws PersistenceException;

}
