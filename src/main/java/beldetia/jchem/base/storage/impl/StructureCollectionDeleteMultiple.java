/*
 * A modification that carries one condition string selecting the structures to delete.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.update.StructureCollectionModification;

public interface StructureCollectionDeleteMultiple extends StructureCollectionModification {

  public void setCondition(String condition);
  
  public String getCondition();
}
