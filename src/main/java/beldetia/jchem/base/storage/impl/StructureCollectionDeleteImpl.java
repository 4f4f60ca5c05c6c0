package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.update.StructureCollectionModificationType;

/**
 * Deletion of the record with the given id.
 */
public class StructureCollectionDeleteImpl implements StructureCollectionDelete {

    /**
     * The id is 0 until set, and nothing here checks it.
     */
    private long id;
    /**
     * The default is true, so a new deletion is logged unless a caller turns it off.
     */
    private boolean loggingEnabled = true;

    @Override
    public StructureCollectionModificationType getModificationType() {
        return StructureCollectionModificationType.DELETE;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    @Override
    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }
}
