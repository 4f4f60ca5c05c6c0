/*
 * A modification that carries the numeric id of a single structure to delete.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.update.StructureCollectionModification;

public interface StructureCollectionDelete extends StructureCollectionModification {
  
  public void setId(long id);
  
  public long getId();
}
