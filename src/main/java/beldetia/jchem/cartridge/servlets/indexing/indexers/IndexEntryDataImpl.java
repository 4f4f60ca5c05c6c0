package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.cartridge.rmi.transferobj.IndexEntryData;
import beldetia.jchem.db.UpdateHandler;

/**
 * Index entry data, filled in one go or member by member.
 */
public class IndexEntryDataImpl extends IndexEntryData {
    private static final long serialVersionUID = 1L;

    /**
     * For filling member by member.
     */
    public IndexEntryDataImpl() {
    }

    public IndexEntryDataImpl(UpdateHandler.RowData rowData, boolean invalid, String[] errorMessages,
            StructureRecord structureRecord) {
        setRowData(rowData);
        setInvalid(invalid);
        setErrorMessages(errorMessages);
        setStructureRecord(structureRecord);
    }
}
