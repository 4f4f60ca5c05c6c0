package beldetia.jchem.db.cdmarkush;

import beldetia.enumeration.supergraph.Supergraph;

/**
 * Write-side counterpart of CDMarkushFromDB: the bytes to store, plus searchability and
 * supergraph.
 */
public interface CDMarkushToDB {
    /**
     * Based on the derived classes,
     * this method should return
     * a byte array with any information needed
     * for representing the structure in a database.
     *
     */
    public byte[] getData() throws IllegalArgumentException;

    public boolean isSearchable();

    public Supergraph getSupergraph();
}
