package beldetia.jchem.base.storage.impl;

/**
 * This class does absolutely nothing.
 */
public class StructureRecordWithIdentifierToStringPersister {
}
