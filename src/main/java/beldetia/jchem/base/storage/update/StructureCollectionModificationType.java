package beldetia.jchem.base.storage.update;

/**
 *
 * This class lists the modification types of PersistentMap data record.
 *
 */
public enum StructureCollectionModificationType {

    /**
     * Insert StructureCollectionModificationType is used when inserting new records into PersistentMap.
     */
    INSERT,

    /**
     * Update StructureCollectionModificationType is used to update existing records of PersistentMap.
     */
    UPDATE,

    /**
     * Delete StructureCollectionModificationType is used to delete a particular record from PersistentMap,
     * specified by its id.
     */
    DELETE,

    /**
     * DeleteMultiple StructureCollectionModificationType is used to delete multiple records from PersistentMap,
     * specified by an SQL condition.
     */
    DELETEMULTIPLE
}
