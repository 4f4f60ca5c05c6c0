/*
 * Splits an InChI text stream into records, each starting at a line that begins with "InChI=" and
 * running up to the next such line or to the end of input. nextRecord and skipRecord share one
 * reading loop that differs only in whether the text is collected. endMolecule packs the start
 * position, line number, text and property container into an MRecord.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

public class InchiRecordReader extends AbstractMRecordReader {

    public InchiRecordReader(InputStream str, String options)
            throws IOException {
        super(str, options);
    }

    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        return nextRecord(false);
    }

    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord(true);
    }

    private MRecord nextRecord(boolean skip) throws MRecordParseException,
            IOException {
        String line;
        boolean insidemol = false;
        // Position and line number are taken before any read, so they mark the record's first
        // line.
        long startpos = getFilePointer();
        int lineno = getLineCount();
        final StringBuffer sb = skip ? null : new StringBuffer();
        int n = 0;
        while ((line = readLine()) != null) {
            // Lines read before the first InChI= line are still appended and join the record. For
            // example, the lines InChI=A, AuxInfo=x, InChI=B give a record of the first two lines,
            // and InChI=B is pushed back so it opens the next call.
            if (line.startsWith("InChI=")) { // new molecule
                if (insidemol) { // end of molecule
                    putBackLine();
                    return endMolecule(skip ? null : sb.toString(), startpos,
                            lineno);
                } else {
                    insidemol = true;
                }
            }
            appendLine(sb, line);
            n++;
        }
        // At end of input a record is built only if this call read at least one line; otherwise
        // null means no records are left.
        return n != 0 ? endMolecule(skip ? null : sb.toString(), startpos,
                lineno) : null;
    }

    private MRecord endMolecule(String str, long startpos, int lineno) {
        // Skip mode arrives here with null text, so no property container is created and endRecord
        // is told to skip.
        boolean skip = (str == null);
        int[] map = endRecord(skip);
        final MPropertyContainer pc = skip ? null : new MPropertyContainer();
        long endpos = getFilePointer();
        return new MRecord(startpos, endpos, lineno, str, pc, map);
    }

}
