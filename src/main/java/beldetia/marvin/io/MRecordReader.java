package beldetia.marvin.io;

import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolInputStream;

import java.io.IOException;

/**
 * Splits an input into records, each the text of one molecule (or document) with its
 * position and data fields. {@link MRecordImporter} reads the records and hands them to an
 * import module.
 */
public interface MRecordReader {

    /** Reads the next record, or returns null at the end of the input. */
    MRecord nextRecord() throws MRecordParseException, IOException;

    /** Moves past the next record; the returned record need not hold the text. */
    MRecord skipRecord() throws MRecordParseException, IOException;

    /** Text prepended to every record before import (e.g. a file header), never null. */
    String getHeaderAsString();

    /** Text appended to every record before import, never null. */
    String getFooterAsString();

    /** The stream the records are read from. */
    MolInputStream getMolInputStream();

    /** The import options that go to the import module. */
    String getOptions();

    /** The format read by this reader. */
    String getRecognizedFormat();

    /** The reader this one reads through (e.g. inside a compressed file), or null. */
    MRecordReader getEncapsulatedReader();

    /** Whether the last record read holds only global properties, not a structure. */
    boolean isPropertyRecord();

    /**
     * Whether seek(long, int, int) may be used to reposition the reader.
     */
    boolean isSeekable();

    /**
     * Moves to the given position.
     * @param pos byte offset
     * @param lineCount the line number at that offset
     * @param recordNo the record index at that offset
     */
    void seek(long pos, int lineCount, int recordNo) throws IOException;

    /**
     * Sets the monitor that follows the reading progress.
     */
    void setProgressMonitor(MProgressMonitor pmon);

    /**
     * Closes the input. No record is read after this.
     */
    void close() throws IOException;
}
