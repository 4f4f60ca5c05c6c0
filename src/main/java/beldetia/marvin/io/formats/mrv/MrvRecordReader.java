package beldetia.marvin.io.formats.mrv;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Record reader of the MRV and CML formats: each top-level structure element ({@code MDocument},
 * or a {@code molecule} or {@code reaction} directly below the {@code cml} root) is a record,
 * wherever the line breaks fall (Marvin often writes a whole file on one line).
 */
public class MrvRecordReader extends AbstractMRecordReader {

    /**
     * The name must be followed by whitespace, ">" or "/", so moleculeList or reactantList do not
     * start a record.
     */
    private static final Pattern START = Pattern.compile("<(?:\\w+:)?(MDocument|molecule|reaction)[\\s>/]");

    /** Text read but not yet returned in a record. */
    private final StringBuilder pending = new StringBuilder();
    private boolean eof;
    private int pendingLine;

    public MrvRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    @Override
    public MRecord nextRecord() throws IOException {
        return read(false);
    }

    @Override
    public MRecord skipRecord() throws IOException {
        return read(true);
    }

    /** Drops the text read ahead, so that reading goes on from the new position. */
    @Override
    public void seek(long pos, int lineCount, int recordNo) throws IOException {
        super.seek(pos, lineCount, recordNo);
        // The text read ahead belongs to the old position.
        pending.setLength(0);
        eof = false;
    }

    private boolean more() throws IOException {
        if (eof) {
            return false;
        }
        String l = readLine();
        if (l == null) {
            eof = true;
            return false;
        }
        pending.append(l).append('\n');
        return true;
    }

    private MRecord read(boolean skip) throws IOException {
        long start = getFilePointer();
        int lineno = getLineCount();
        Matcher m;
        while (true) {
            m = START.matcher(pending);
            if (m.find()) {
                break;
            }
            // keep a possible partial tag at the end
            int keep = pending.lastIndexOf("<");
            // Text from the last "<" onward is kept, so a tag split across lines matches once the
            // next line is read; with no "<", everything is dropped.
            if (keep > 0) {
                pending.delete(0, keep);
            } else if (keep < 0) {
                pending.setLength(0);
            }
            if (!more()) {
                endRecord(true);
                return null;
            }
        }
        String name = m.group(1);
        int from = m.start();
        int end = findEnd(name, from);
        while (end < 0) {
            if (!more()) {
                // If the input ends before the closing tag, the rest of the text becomes the
                // record.
                end = pending.length();
                break;
            }
            end = findEnd(name, from);
        }
        String rec = pending.substring(from, end);
        // Text after the record stays for the next call.
        pending.delete(0, end);
        int[] map = endRecord(skip);
        return new MRecord(start, getFilePointer(), lineno, skip ? null : rec, null, map);
    }

    /** The index after the element starting at from (nested same-name elements counted), or -1. */
    private int findEnd(String name, int from) {
        // Nested elements of the same name are counted: an opening tag raises the depth, a closing
        // tag lowers it, and the element ends where the depth returns to 0. A self-closing tag
        // ends the record only at depth 0, so "<molecule><molecule/></molecule>" ends after its
        // last tag.
        Pattern p = Pattern.compile("<(/?)(?:\\w+:)?" + name + "(?=[\\s>/])([^>]*?)(/?)>");
        Matcher m = p.matcher(pending);
        int depth = 0;
        int i = from;
        while (m.find(i)) {
            if (m.group(1).isEmpty()) {
                if (m.group(3).isEmpty()) {
                    ++depth;
                } else if (depth == 0) {
                    return m.end();
                }
            } else if (--depth == 0) {
                return m.end();
            }
            i = m.end();
        }
        return -1;
    }
}
