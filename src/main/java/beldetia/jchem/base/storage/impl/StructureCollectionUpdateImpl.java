package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.update.StructureCollectionModificationType;
import beldetia.jchem.base.storage.update.StructureRecord;

/**
 * Update of a record with the given structure record (which carries the record's id).
 */
public class StructureCollectionUpdateImpl implements StructureCollectionUpdate {

    /**
     * The condition is null until set. No id is kept here; the record carries its own.
     */
    private StructureRecord structureRecord;
    /**
     * The default is true, so a new update is logged unless a caller turns it off.
     */
    private boolean loggingEnabled = true;

    @Override
    public StructureCollectionModificationType getModificationType() {
        // This is always UPDATE, whatever the record holds.
        return StructureCollectionModificationType.UPDATE;
    }

    @Override
    public StructureRecord getStructureRecord() {
        return structureRecord;
    }

    @Override
    public void setStructureRecord(StructureRecord structureRecord) {
        this.structureRecord = structureRecord;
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
