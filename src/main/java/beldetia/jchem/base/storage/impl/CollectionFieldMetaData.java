package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.persist.impl.CollectionFieldType;

import java.util.List;

/**
 * Field metadata of a collection, where field names are unique.
 */
public interface CollectionFieldMetaData<T extends CollectionFieldType> {

    /**
     * Returns the fields in the collection.
     *
     * @return the list of the {@link T} instances.
     */
    public List<T> getFieldList();

    /**
     * The field type will be added to the collection if the collection does not contain a field with the name of the field type.
     *
     * @return if the field type was added then it returns true
     * otherwise the field type has been already in the collection,then it returns false.
     */
    public boolean addField(T fieldType);

    /**
     * @return the field type {@link T} if exists otherwise null.
     */
    public T getField(String fieldName);

}
