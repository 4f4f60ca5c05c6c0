package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.persist.impl.CollectionFieldType;
import beldetia.jchem.base.storage.AdditionalColumn;

/**
 * The value of an additional column of a structure record, with the column it goes to.
 */
public class AdditionalColumnImpl implements AdditionalColumn {

    /**
     * This is the column the value is written to. It is null until set, as is the value.
     */
    private CollectionFieldType collectionFieldType;
    /**
     * The value is held as given, and no conversion to the column's type happens here.
     */
    private Object value;

    @Override
    public CollectionFieldType getCollectionFieldType() {
        return collectionFieldType;
    }

    @Override
    public void setCollectionFieldType(CollectionFieldType collectionFieldType) {
        this.collectionFieldType = collectionFieldType;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }
}
