package beldetia.jchem.cartridge.rmi.transferobj;

import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.UpdateHandler;

import java.io.Serializable;

/**
 * What indexing one structure gives: the row of the index table, the structure record used by
 * the search cache, and, for a structure that could not be processed, the invalid flag and the
 * error messages.
 */
public class IndexEntryData implements Serializable {
    /**
     * Sent between the server and the search nodes, so both ends need compatible versions of this
     * class, and every field must stay serializable.
     */
    private static final long serialVersionUID = 1L;

    private UpdateHandler.RowData rowData;
    private StructureRecord structureRecord;
    /**
     * False unless set, so an entry counts as valid by default.
     */
    private boolean invalid;
    private String[] errorMessages;

    public UpdateHandler.RowData getRowData() {
        return rowData;
    }

    public void setRowData(UpdateHandler.RowData rowData) {
        this.rowData = rowData;
    }

    public StructureRecord getStructureRecord() {
        return structureRecord;
    }

    public void setStructureRecord(StructureRecord structureRecord) {
        this.structureRecord = structureRecord;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    /** Error messages of the structure; null if there were none. */
    public String[] getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(String[] errorMessages) {
        this.errorMessages = errorMessages;
    }
}
