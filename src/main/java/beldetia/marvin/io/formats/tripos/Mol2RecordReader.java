/*
 * Splits a MOL2 stream into raw text records, one per molecule, without parsing atoms. nextRecord
 * and skipRecord share one loop that reads lines until the next MOLECULE header, which is pushed
 * back so it starts the following record. In skip mode no text is kept. The line after each header
 * becomes the record name, and endMolecule wraps the text, file positions, start line and name
 * into an MRecord.
 */
package beldetia.marvin.io.formats.tripos;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Molecule record reader for MOL2 file format.
 *
 */
public class Mol2RecordReader extends AbstractMRecordReader {

    /**
     * Creates a mol2 record reader.
     * @param istr input stream
     * @param opts options
     */
    public Mol2RecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        return nextRecord(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord(true);
    }


    private MRecord nextRecord(boolean skip)
      throws MRecordParseException, IOException {

        boolean insidemol = false;

        StringBuffer sb = skip ? null : new StringBuffer();

        // The position and line count are taken before reading, so the record starts at its first
        // line, including any lines before the header.
        long startpos = getFilePointer();
        int lineno = getLineCount();
        
        int n = 0;
        String name = null;
        String line;
        boolean lastLineWasStartOfMolecule = false;
        
        while ((line = readLine()) != null) {
            // The title is the line right after a header; a header that is pushed back sets the
            // flag but returns first, so it never renames this record.
            if (lastLineWasStartOfMolecule) {
		        name = line;
		        lastLineWasStartOfMolecule = false;
            }
            if (line.startsWith("@<TRIPOS>MOLECULE")) {
            	lastLineWasStartOfMolecule = true;
                if (insidemol) {
                    // start of the new molecule
                    putBackLine();
                    return endMolecule(sb != null ? sb.toString() : null, 
                                    startpos, lineno, name);
                } else {
                    insidemol = true;
                }
            }
            appendLine(sb, line);
            // Counts lines so that end of input with nothing read returns null instead of an empty
            // record.
            n++;
        }

        // end of input?
        return n == 0 ? null :
            endMolecule(sb != null ? sb.toString() : null, startpos, lineno, name);
    }


    /**
     * A null text marks skip mode, so no property container is made; the end position is read
     * after endRecord.
     */
    private MRecord endMolecule(String str, long startpos, int lineno, String name) {
        boolean skip = str == null;

        int []map = endRecord(skip);
        MPropertyContainer pc = skip ? null : new MPropertyContainer();

        long endpos = getFilePointer();
        
        return new MRecord(startpos, endpos, lineno, str, pc, map, 0, name);
    }
}
