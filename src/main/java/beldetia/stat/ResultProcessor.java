package beldetia.stat;

/**
 * Destination of the result records of a comparison: a text stream or a database table.
 */
public abstract class ResultProcessor {

    /**
     * Starts the output with the given tab-separated column header.
     */
    public abstract void writeHeader(String header);
}
