package beldetia.jchem.cartridge.servlets.indexing.indexers;

/**
 * Takes the computed index entries, e.g. to insert them into the index table.
 */
public interface IndexDataConsumer {

    /**
     * Entries for a consumer may be buffered until close().
     */
    void consume(IndexEntry entry) throws Exception;

    /** No more entries come; writes what is buffered. */
    void close() throws Exception;
}
