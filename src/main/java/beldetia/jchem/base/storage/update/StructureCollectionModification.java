package beldetia.jchem.base.storage.update;

/**
 *
 * This interface describes a modification of structure data in a structure storage.
 *
 */
public interface StructureCollectionModification {

    /**
     * Returns the type of the StructureCollection modification.
     * @return types of structure data modifications.
     */
    public StructureCollectionModificationType getModificationType();

    /**
     * Returns boolean indicating if logging is enabled.
     * @return boolean indicating if logging is enabled.
     */
    public boolean isLoggingEnabled();

    /**
     * Sets boolean value to enable/disable logging.
     * @param loggingEnabled boolean value to enable/disable logging for this StructureCollectionModification. 
     */
    public void setLoggingEnabled(boolean loggingEnabled);
}
