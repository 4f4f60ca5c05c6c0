package beldetia.stat;

/**
 * Destination of the result records of a comparison: a text stream or a database table.
 */
public abstract class ResultProcessor {

    /**
     * Starts the output with the given tab-separated column header.
     */
    public abstract void writeHeader(String header);

    /**
     * Writes one result record: the values of the header's columns, null where there is none.
     */
    public abstract void writeRecord(Object[] values);

    /**
     * Ends the output: flushes the text, or commits the records inserted.
     */
    public abstract void close();
}
