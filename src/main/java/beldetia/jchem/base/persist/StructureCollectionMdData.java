package beldetia.jchem.base.persist;

/**
 * Stores metadata related to a structure.
 *
 */
public interface StructureCollectionMdData {
    /*
     * Inserts metadata into the table.
     */
    public void insertMdData(int id, byte[] data) throws Exception;

    /*
     * Updates the metadata.
     */
    public void updateMdData(Object id, byte[] data) throws Exception;

    /*
     * Flushes the metadata.
     */
    public void flush() throws Exception;

    /**
     * Close the metadata (let metadata know the associated StructureCollection is being closed).
     * @throws Exception
     */
    public void close() throws Exception;

}
