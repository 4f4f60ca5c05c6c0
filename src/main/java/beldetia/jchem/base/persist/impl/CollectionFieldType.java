package beldetia.jchem.base.persist.impl;

/**
 * An extra idx field and its attributes.
 *
 */
public interface CollectionFieldType {

    /** Returns the name of this field type. */
    public String getName();

    /** Sets the name of this field type. */
    public void setName(String name);

    /** Returns the maximum size information about this field type. */
    public int getMaxSize();

    /** Sets the maximum size information about this field type. */
    public void setMaxSize(int maxSize);

    /** Returns the type of this field type. */
    public Object getStoreType();

    /** Sets the type of this field type. */
    public void setStoreType(Object storeType);

    /** Checks if this field type has AUTOINCREMENT attribute. */
    public boolean isAutoIncrement();

    /** Sets the AUTOINCREMENT attribute of this field type. */
    public void setAutoIncrement(boolean isAutoIncrement);

}
