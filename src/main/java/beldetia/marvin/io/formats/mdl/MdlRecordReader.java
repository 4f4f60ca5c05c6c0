package beldetia.marvin.io.formats.mdl;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits MDL files into records. Molfiles, Rxnfiles and SDfiles: a record ends with "$$$$" (or
 * the end of the input); the data items after the last "M  END" ("&gt;  &lt;NAME&gt;" and the
 * value lines up to a blank line) become the data fields of the record, the lines before them
 * the record text. RDfiles: a record starts with "$MFMT" or "$RFMT" and holds the molfile or
 * rxnfile, then "$DTYPE name" / "$DATUM value" data fields (a value may go on over the following
 * lines).
 */
public class MdlRecordReader extends AbstractMRecordReader {

    private final boolean rdf;

    public MdlRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
        String f = getMolInputStream().getFormat();
        // Only a format name starting with "rdf", or exactly "rd", selects RDfile splitting; a
        // null or other format splits on "$$$$".
        rdf = f != null && (f.startsWith("rdf") || f.startsWith("rd") && f.length() == 2);
    }

    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        return rdf ? readRdf(false) : readSdf(false);
    }

    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        return rdf ? readRdf(true) : readSdf(true);
    }

    private MRecord readSdf(boolean skip) throws IOException, MRecordParseException {
        long start;
        int lineno;
        List<String> lines = new ArrayList<String>();
        while (true) {
            // Records holding only blank lines, such as the tail after the last "$$$$", are
            // dropped. Null is returned only once such a run reaches the end of input.
            endRecord(true);
            start = getFilePointer();
            lineno = getLineCount();
            lines.clear();
            String line;
            boolean blank = true;
            for (line = readLine(); line != null && !line.startsWith("$$$$"); line = readLine()) {
                lines.add(line);
                blank &= line.trim().length() == 0;
            }
            if (!blank) {
                break;
            }
            if (line == null) {
                return null;
            }
        }
        // The last "M  END" is used because an rxnfile record holds several molfiles, each with
        // its own "M  END".
        int lastEnd = -1;
        for (int i = 0; i < lines.size(); ++i) {
            if (lines.get(i).startsWith("M  END")) {
                lastEnd = i;
            }
        }
        int dataStart = lines.size();
        // Without any "M  END", data items are looked for from the first line.
        for (int i = lastEnd + 1; i < lines.size(); ++i) {
            if (lines.get(i).startsWith(">")) {
                dataStart = i;
                break;
            }
        }
        // Only a record with no "M  END", no data item and fewer than four lines is rejected.
        if (lastEnd < 0 && dataStart == lines.size() && lines.size() < 4) {
            throw new MRecordParseException(getPosition(), "molfile expected");
        }
        int[] map = endRecord(skip);
        long end = getFilePointer();
        if (skip) {
            return new MRecord(start, end, lineno, null, null, map);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < dataStart; ++i) {
            appendLine(sb, lines.get(i));
        }
        MPropertyContainer pc = new MPropertyContainer();
        for (int i = dataStart; i < lines.size(); ) {
            String h = lines.get(i++);
            int a = h.indexOf('<');
            int b = h.indexOf('>', a + 1);
            // A line that is not a "> ... <NAME>" header is skipped alone, so the next line is
            // tried as a header.
            if (!h.startsWith(">") || a < 0 || b < 0) {
                continue;
            }
            String name = h.substring(a + 1, b);
            StringBuilder v = new StringBuilder();
            // A value ends at the first empty line; a line of spaces still belongs to it. Value
            // lines are joined with '\n'.
            while (i < lines.size() && lines.get(i).length() != 0) {
                if (v.length() != 0) {
                    v.append('\n');
                }
                v.append(lines.get(i++));
            }
            pc.setString(name, v.toString());
        }
        // The first line of a molfile is its name line.
        String molName = lines.isEmpty() ? null : lines.get(0);
        return new MRecord(start, end, lineno, sb.toString(), pc, map, 0, molName);
    }

    private MRecord readRdf(boolean skip) throws IOException {
        String line;
        // header lines and anything before the first record
        do {
            endRecord(true);
            line = readLine();
            if (line == null) {
                return null;
            }
        } while (!line.startsWith("$MFMT") && !line.startsWith("$RFMT"));
        // The first "$MFMT"/"$RFMT" line is put back so the record's start position and line count
        // point at it.
        putBackLine();
        endRecord(true);
        long start = getFilePointer();
        int lineno = getLineCount();
        // The "$MFMT"/"$RFMT" line itself is not part of the record text.
        readLine();
        StringBuffer sb = skip ? null : new StringBuffer();
        MPropertyContainer pc = skip ? null : new MPropertyContainer();
        String name = null;
        StringBuilder value = null;
        while ((line = readLine()) != null) {
            if (line.startsWith("$MFMT") || line.startsWith("$RFMT")) {
                // The next record's start line is left for the following call.
                putBackLine();
                break;
            }
            if (line.startsWith("$DTYPE")) {
                // Each "$DTYPE" first stores the previous field. A field without "$DATUM" gets an
                // empty value.
                store(pc, name, value);
                name = line.substring(6).trim();
                value = null;
            } else if (line.startsWith("$DATUM") && name != null) {
                value = new StringBuilder(line.length() > 7 ? line.substring(7) : "");
            } else if (value != null) {
                value.append('\n').append(line);
            } else if (name == null) {
                appendLine(sb, line);
            }
        }
        store(pc, name, value);
        int[] map = endRecord(skip);
        return new MRecord(start, getFilePointer(), lineno, sb == null ? null : sb.toString(), pc, map);
    }

    private static void store(MPropertyContainer pc, String name, StringBuilder value) {
        if (pc != null && name != null) {
            pc.setString(name, value == null ? "" : value.toString());
        }
    }
}
