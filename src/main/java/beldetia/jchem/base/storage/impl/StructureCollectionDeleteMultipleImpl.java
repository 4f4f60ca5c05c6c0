package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.update.StructureCollectionModificationType;

/**
 * Deletion of the records that a condition (an SQL WHERE clause without the keyword) selects.
 */
public class StructureCollectionDeleteMultipleImpl implements StructureCollectionDeleteMultiple {

    /**
     * The condition is null until set and is kept exactly as the caller gives it.
     */
    private String condition;
    /**
     * The default is true, so a new deletion is logged unless a caller turns it off.
     */
    private boolean loggingEnabled = true;

    @Override
    public StructureCollectionModificationType getModificationType() {
        // This kind is fixed and separates a condition-based deletion from a single-id DELETE.
        return StructureCollectionModificationType.DELETEMULTIPLE;
    }

    @Override
    public void setCondition(String condition) {
        this.condition = condition;
    }

    @Override
    public String getCondition() {
        return condition;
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
