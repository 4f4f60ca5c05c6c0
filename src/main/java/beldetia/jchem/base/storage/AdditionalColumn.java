package beldetia.jchem.base.storage;

import beldetia.jchem.base.persist.impl.CollectionFieldType;

/**
 * An interface for fetching additional field values from the object parsed from the input which is assigned to an
 * additional column of the collection.
 */
public interface AdditionalColumn {

    /**
     * The type and name of the column this value is stored in.
     */
    public CollectionFieldType getCollectionFieldType();

    void setCollectionFieldType(CollectionFieldType collectionFieldType);

    /**
     * @return the additional field value
     */
    Object getValue();

    void setValue(Object value);
}
