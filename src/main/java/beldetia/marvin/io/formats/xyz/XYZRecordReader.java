package beldetia.marvin.io.formats.xyz;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader of the XYZ format: each record is an atom count line, a comment line and one
 * "symbol x y z" line per atom. Subclasses (the Gaussian cube reader) build records of the same
 * layout with {@link #endMolecule}.
 */
public class XYZRecordReader extends AbstractMRecordReader {

    public XYZRecordReader(InputStream istr, String opts) throws IOException {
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

    /**
     * With skip true no text is collected, so the record built by endMolecule holds null text.
     */
    private MRecord read(boolean skip) throws MRecordParseException, IOException {
        StringBuffer sb = skip ? null : new StringBuffer();
        // The position and line number are taken before blank lines are skipped, so a record's
        // start includes any blank lines that lead up to it.
        long start = getFilePointer();
        int lineno = getLineCount();
        String line = readLine();
        while (line != null && line.trim().isEmpty()) {
            line = readLine();
        }
        // Only blank lines were left, so the input is over. Returning null tells the caller there
        // are no more records.
        if (line == null) {
            endRecord(true);
            return null;
        }
        int n;
        try {
            // Only the first whitespace-separated token is parsed, so "3 atoms" reads as 3. A zero
            // or negative count reads no atom lines at all.
            n = Integer.parseInt(line.trim().split("\\s+")[0]);
        } catch (NumberFormatException ex) {
            throw new MRecordParseException(getPosition(), "number of atoms expected: " + line);
        }
        appendLine(sb, line);
        // The comment line is required even when the atom count is 0.
        if ((line = readLine()) == null) {
            throw new MRecordParseException(getPosition(), "comment line expected");
        }
        appendLine(sb, line);
        for (int i = 0; i < n; ++i) {
            if ((line = readLine()) == null) {
                throw new MRecordParseException(getPosition(), "atom line expected");
            }
            appendLine(sb, line);
        }
        return endMolecule(sb == null ? null : sb.toString(), null, start, lineno);
    }

    /**
     * Ends a record.
     * @param s the record text (null when skipped)
     * @param pc the record's properties, or null
     * @param start the file position of its first line
     * @param lineno the line number of its first line
     */
    public MRecord endMolecule(String s, MPropertyContainer pc, long start, int lineno) {
        int[] map = endRecord(s == null);
        return new MRecord(start, getFilePointer(), lineno, s, pc, map);
    }
}
