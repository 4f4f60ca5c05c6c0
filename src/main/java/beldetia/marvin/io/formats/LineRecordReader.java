package beldetia.marvin.io.formats;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one-line formats (SMILES, SMARTS, peptide, names): each non-empty line is a record.
 * The import options "f&lt;name&gt;" (e.g. "fname,fID") name the whitespace separated fields
 * that follow the structure on the line; they become data fields of the record. Blank lines
 * are skipped, but an input of blank lines only is one empty record.
 */
public class LineRecordReader extends AbstractMRecordReader {

    private final List<String> fieldNames = new ArrayList<String>();
    private final String moduleOptions;
    private boolean recordRead;

    public LineRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
        StringBuilder rest = new StringBuilder();
        if (opts != null) {
            // "fname,fID,foo" gives the field names name and ID and the module options "foo". "f"
            // alone or "f1" is not a field name and stays a module option; empty options are
            // dropped.
            for (String o : opts.split(",")) {
                if (o.length() > 1 && o.charAt(0) == 'f' && Character.isLetter(o.charAt(1))) {
                    fieldNames.add(o.substring(1));
                } else if (o.length() != 0) {
                    if (rest.length() != 0) {
                        rest.append(',');
                    }
                    rest.append(o);
                }
            }
        }
        moduleOptions = rest.toString();
    }

    @Override
    public String getOptions() {
        return moduleOptions;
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
        String line;
        long start;
        int lineno;
        // Each pass drops the blank line before it from the record and takes the start position
        // and line number again, so a record starts at its own line.
        do {
            endRecord(true);
            start = getFilePointer();
            lineno = getLineCount();
            line = readLine();
            if (line == null) {
                return null;
            }
        } while (line.trim().length() == 0 && !blankOnlyInput());
        recordRead = true;
        int[] map = endRecord(skip);
        if (skip) {
            return new MRecord(start, getFilePointer(), lineno, null, null, map);
        }
        MPropertyContainer pc = null;
        // A non-blank line is trimmed; the blank-only record keeps its whitespace.
        String s = line.trim().length() == 0 ? line : line.trim();
        if (!fieldNames.isEmpty()) {
            // With field names name and ID, "CCO |c:1| ethanol 42" gives the structure "CCO
            // |c:1|", name "ethanol" and ID "42". Extra values are ignored; names without a value
            // are not set.
            int i = structureEnd(s);
            String[] values = i < s.length() ? s.substring(i).trim().split("\\s+") : new String[0];
            s = s.substring(0, i);
            pc = new MPropertyContainer();
            for (int k = 0; k < fieldNames.size() && k < values.length; ++k) {
                pc.setString(fieldNames.get(k), values[k]);
            }
        }
        return new MRecord(start, getFilePointer(), lineno, s, pc, map);
    }

    /** Whether the blank line just read ends an input that had no record before it. */
    private boolean blankOnlyInput() throws IOException {
        // Reads one line ahead; a non-null line is handed back with putBackLine.
        if (recordRead) {
            return false;
        }
        if (readLine() == null) {
            return true;
        }
        putBackLine();
        return false;
    }

    /** The end of the structure on the line: the first blank not inside a "|...|" extension. */
    private static int structureEnd(String s) {
        int i = 0;
        while (i < s.length() && !Character.isWhitespace(s.charAt(i))) {
            ++i;
        }
        int j = i;
        while (j < s.length() && Character.isWhitespace(s.charAt(j))) {
            ++j;
        }
        // Without a closing "|" the structure ends at the first blank.
        if (j < s.length() && s.charAt(j) == '|') {
            int k = s.indexOf('|', j + 1);
            if (k > 0) {
                return k + 1;
            }
        }
        return i;
    }
}
