/*
 * A modification that carries the structure record to update, set and read through a single pair
 * of accessors.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.update.StructureCollectionModification;
import beldetia.jchem.base.storage.update.StructureRecord;

public interface StructureCollectionUpdate extends StructureCollectionModification {

	public StructureRecord getStructureRecord();

	public void setStructureRecord(StructureRecord structureRecord);
}
