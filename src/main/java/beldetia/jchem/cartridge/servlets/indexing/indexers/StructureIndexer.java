package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.persist.impl.InputData;

/**
 * Computes and stores the index data of the structures of a table, one row at a time.
 */
public interface StructureIndexer {

    /**
     * @param rowid the row of the base table
     * @param structure its structure
     * @param cdId the id given to the row in the index table
     */
    void index(String rowid, InputData structure, int cdId) throws Exception;

    /** Finishes indexing: writes what is buffered and frees the resources. */
    void close() throws Exception;
}
