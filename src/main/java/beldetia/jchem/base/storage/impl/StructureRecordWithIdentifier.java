/*
 * Pairs a StructureRecord with a string identifier; both values are set only in the constructor
 * and can only be read afterwards through the two getters.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.version.VersionInfo;

import java.io.Serializable;

/**
 * Stores a {@link StructureRecord} with an identifier.
 */
class StructureRecordWithIdentifier implements Serializable {

    /**
     * Tied to the table version, so serialized instances match only while that version value is
     * unchanged.
     */
    private static final long serialVersionUID = VersionInfo.getJChemTableVersion();
    private StructureRecord record;
    private String identifier;

    /**
     * Creates an instance of <code>StructureRecordWithIdentifier</code>.
     * 
     * @param record
     * @param identifier 
     */
    public StructureRecordWithIdentifier(StructureRecord record, String identifier) {
        this.record = record;
        this.identifier = identifier;
    }

    public StructureRecord getRecord() {
        return record;
    }

    public String getIdentifier() {
        return identifier;
    }
}
