/*
 * A modification that carries a structure record to insert and a flag for returning the inserted
 * id; the overloads set the record alone, together with an id, or together with that flag.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.update.StructureCollectionModification;
import beldetia.jchem.base.storage.update.StructureRecord;

public interface StructureCollectionInsert extends StructureCollectionModification {

  public StructureRecord getStructureRecord();

  public boolean isReturnId();
  
  public void setStructureRecord(StructureRecord structureRecord);

  public void setStructureRecord(long id, StructureRecord structureRecord);

  public void setStructureRecord(StructureRecord structureRecord, boolean returnId);
}
