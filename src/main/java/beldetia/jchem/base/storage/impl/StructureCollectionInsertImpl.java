/*
 * A mutable holder for an insert modification: it always reports INSERT as its type, holds one
 * structure record, and starts with logging on and id return off.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.update.StructureCollectionModificationType;
import beldetia.jchem.base.storage.update.StructureRecord;

public class StructureCollectionInsertImpl implements StructureCollectionInsert {
    private StructureRecord structureRecord;

    private boolean loggingEnabled = true;
    private boolean returnId = false;

    
    @Override
    public StructureCollectionModificationType getModificationType() {
      return StructureCollectionModificationType.INSERT;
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
    public void setStructureRecord(long id, StructureRecord structureRecord) {
      setStructureRecord(structureRecord);
      // The record is stored first and then given the id, so the caller's record object itself
      // changes; a null record is stored before the call fails.
      structureRecord.setId(id);
    }

    @Override
    public boolean isLoggingEnabled() {
      return loggingEnabled;
    }
    
    @Override
    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    @Override
    public boolean isReturnId() {
      return returnId;
    }

    @Override
    public void setStructureRecord(StructureRecord structureRecord, boolean returnId) {
      setStructureRecord(structureRecord);
      // Only this overload changes returnId; the other setters leave it as it was.
      this.returnId = returnId;
    }
}
