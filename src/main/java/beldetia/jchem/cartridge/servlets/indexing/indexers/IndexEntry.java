package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.cartridge.rmi.transferobj.IndexEntryData;

/**
 * The index data of one row of the base table.
 */
public class IndexEntry {
    /**
     * Null for the queue's end marker only.
     */
    public final String rowid;
    public final IndexEntryData data;

    public IndexEntry(String rowid, IndexEntryData data) {
        this.rowid = rowid;
        this.data = data;
    }
}
