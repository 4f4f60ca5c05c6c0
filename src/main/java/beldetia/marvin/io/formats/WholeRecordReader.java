package beldetia.marvin.io.formats;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole input as one record, for formats that hold one structure or document per file.
 */
public class WholeRecordReader extends AbstractMRecordReader {

    public WholeRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        return read(false);
    }

    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        return read(true);
    }

    private MRecord read(boolean skip) throws IOException {
        long start = getFilePointer();
        int lineno = getLineCount();
        // Skipping collects no text; the record then holds only its positions.
        StringBuffer sb = skip ? null : new StringBuffer();
        String line = readLine();
        // An empty input, or a call after the whole input was read, gives null, so there is at
        // most one record.
        if (line == null) {
            return null;
        }
        for (; line != null; line = readLine()) {
            appendLine(sb, line);
        }
        int[] map = endRecord(skip);
        // The record spans from where reading started to the end of the input.
        return new MRecord(start, getFilePointer(), lineno, sb == null ? null : sb.toString(), null, map);
    }
}
