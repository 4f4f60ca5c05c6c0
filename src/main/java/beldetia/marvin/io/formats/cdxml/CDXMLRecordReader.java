/*
 * Returns the entire CDXML text as one MRecord on the first call and null on every later call, as
 * tracked by the read flag.
 */
package beldetia.marvin.io.formats.cdxml;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("deprecation")
public class CDXMLRecordReader extends AbstractMRecordReader {
    boolean read = false;

    public CDXMLRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        getMolInputStream();
        if (read) {
            return null;
        }
        long startpos = getFilePointer();
        int lineno = getLineCount();
        int[] map = null;
        StringBuffer sb = new StringBuffer();
        String line;
        // the whole document is one record; DOCTYPE lines are dropped
        while ((line = readLine()) != null) {
            // The test ignores case but does not trim, so a line with leading spaces before
            // <!DOCTYPE is kept in the record.
            if (!line.toLowerCase().startsWith("<!doctype")) {
                appendLine(sb, line);
            }
        }
        long endpos = getFilePointer();
        map = endRecord(false);
        MRecord mR = new MRecord(startpos, endpos, lineno, sb.toString(), null, map);
        // Set only after the record is built, so skipRecord, which delegates here, also consumes
        // the single record.
        read = true;
        return mR;
    }

    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord();
    }
}
