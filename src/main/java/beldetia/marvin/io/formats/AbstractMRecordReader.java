package beldetia.marvin.io.formats;

import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Base of the record readers that read a {@link MolInputStream} line by line. It keeps, for the
 * lines read since the last {@link #endRecord(boolean)}, their line numbers in the file, which
 * the records carry to report errors at file line numbers.
 */
public abstract class AbstractMRecordReader implements MRecordReader {

    private final MolInputStream molInputStream;
    private final String options;
    /**
     * lineMap[k] is the 0-based file line number of the k-th line read since the last endRecord.
     * The array grows by doubling.
     */
    private int[] lineMap = new int[64];
    private int lineMapSize = 0;
    private MProgressMonitor progressMonitor;

    /**
     * @param istr the input, a {@link MolInputStream} (other streams are wrapped in one)
     * @param opts the import options
     */
    protected AbstractMRecordReader(InputStream istr, String opts) throws IOException {
        // Other streams are wrapped so that line counting and line put-back are available.
        molInputStream = istr instanceof MolInputStream ? (MolInputStream) istr : new MolInputStream(istr);
        options = opts;
    }

    @Override
    public abstract MRecord nextRecord() throws MRecordParseException, IOException;

    @Override
    public abstract MRecord skipRecord() throws MRecordParseException, IOException;

    @Override
    public MolInputStream getMolInputStream() {
        return molInputStream;
    }

    @Override
    public String getOptions() {
        return options;
    }

    @Override
    public String getRecognizedFormat() {
        return molInputStream.getFormat();
    }

    @Override
    public String getHeaderAsString() {
        return "";
    }

    @Override
    public String getFooterAsString() {
        return "";
    }

    @Override
    public MRecordReader getEncapsulatedReader() {
        return null;
    }

    @Override
    public boolean isPropertyRecord() {
        return false;
    }

    @Override
    public boolean isSeekable() {
        return molInputStream.isSeekable();
    }

    @Override
    public void seek(long pos, int lineCount, int recordNo) throws IOException {
        molInputStream.seek(pos, lineCount);
        // The map is cleared because lines read before the seek belong to no record that follows
        // it.
        lineMapSize = 0;
    }

    @Override
    public void setProgressMonitor(MProgressMonitor pmon) {
        progressMonitor = pmon;
    }

    /** The progress monitor set by {@link #setProgressMonitor}, or null. */
    protected MProgressMonitor getProgressMonitor() {
        return progressMonitor;
    }

    @Override
    public void close() {
        try {
            molInputStream.close();
        } catch (IOException ex) {
            // nothing to release any more
        }
    }

    /** Reads the next line, or returns null at the end of the input. */
    public String readLine() throws IOException {
        String line = molInputStream.readLine();
        if (line != null) {
            // The array doubles, 64 then 128 then 256, and never starts at zero length, so it
            // always grows.
            if (lineMapSize == lineMap.length) {
                lineMap = Arrays.copyOf(lineMap, lineMapSize * 2);
            }
            // The line count already includes the line just read. The first line of the file gives
            // count 1 and is mapped to 0.
            lineMap[lineMapSize++] = molInputStream.getLineCount() - 1;
        }
        return line;
    }

    /** Pushes the last line read back, so that the next {@link #readLine()} returns it again. */
    public void putBackLine() throws IOException {
        molInputStream.putBackLine();
        // This keeps the size from going negative when nothing is mapped, as right after endRecord
        // or seek.
        if (lineMapSize > 0) {
            --lineMapSize;
        }
    }

    /** Appends the line and a newline to sb; does nothing if sb is null (record skipping). */
    public void appendLine(StringBuffer sb, String line) {
        if (sb != null) {
            // Every appended line ends in '\n', whatever the original line ending was.
            sb.append(line).append('\n');
        }
    }

    /**
     * Ends the current record.
     * @param skip true if the record is skipped
     * @return the 0-based file line number of each line of the record, or null when skipped
     */
    public int[] endRecord(boolean skip) {
        // The map is returned as a copy so the buffer can be reused. It is reset in both cases, so
        // lines of a skipped record do not carry into the next one.
        int[] map = skip ? null : Arrays.copyOf(lineMap, lineMapSize);
        lineMapSize = 0;
        return map;
    }

    /** The byte position in the input. */
    public long getFilePointer() {
        return molInputStream.getFilePointer();
    }

    /** The number of lines read from the input. */
    public int getLineCount() {
        return molInputStream.getLineCount();
    }

    /** The position of the reader for error messages, e.g. "line 12". */
    public String getPosition() {
        // The count is the number of lines read so far, which is also the 1-based number of the
        // last line read.
        return "line " + molInputStream.getLineCount();
    }
}
