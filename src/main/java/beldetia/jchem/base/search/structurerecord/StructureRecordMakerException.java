package beldetia.jchem.base.search.structurerecord;

import beldetia.jchem.base.storage.update.StructureRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * Indicates an exception during parsing input entry. This contains those exceptions which occurred during parsing and
 * inserting calculated Chemical Terms and molecular descriptor values.
 *
 */
public class StructureRecordMakerException extends Exception {

    private static final long serialVersionUID = 1697880009989777645L;

    /**
     * Chemical Terms errors keyed by name. This starts as an empty map, so the getter returns null
     * only after a null is set.
     */
    private Map<String, Exception> ctErrors = new HashMap<String, Exception>();

    /**
     * Molecular descriptor errors keyed by name. This starts as an empty map, so the getter
     * returns null only after a null is set.
     */
    private Map<String, Exception> mdErrors = new HashMap<String, Exception>();

    /**
     * The {@code StructureRecord} being processed when the exception occurred.
     */
    private StructureRecord structureRecord;

    public StructureRecordMakerException() {
    }

    public StructureRecordMakerException(String message, Throwable cause) {
        super(message, cause);
    }

    public StructureRecordMakerException(String message) {
        super(message);
    }

    public StructureRecordMakerException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns the live map rather than a copy, so callers can add entries to it.
     */
    public Map<String, Exception> getCtErrors() {
        return ctErrors;
    }

    /**
     * Package-private so that only makers in this package attach per-record error details.
     */
    void setCtErrors(Map<String, Exception> ctErrors) {
        this.ctErrors = ctErrors;
    }

    public Map<String, Exception> getMdErrors() {
        return mdErrors;
    }

    void setMdErrors(Map<String, Exception> mdErrors) {
        this.mdErrors = mdErrors;
    }

    public StructureRecord getStructureRecord() {
        return structureRecord;
    }

    void setStructureRecord(StructureRecord structureRecord) {
        this.structureRecord = structureRecord;
    }
}
