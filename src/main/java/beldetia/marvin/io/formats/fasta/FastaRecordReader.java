package beldetia.marvin.io.formats.fasta;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * <tt>AbstractMRecordReader</tt> subclass for FASTA files.
 */

public class FastaRecordReader extends AbstractMRecordReader {
    /**
     * Definition line of the last record read, replaced by each nextRecord call.
     */
    private String header; 
    private String options;

    /**
     * Creates a new FastaRecordReader object.
     *
     * @param istr the stream to read from
     * @param opts the import options
     *
     * @exception IOException if an I/O error occurs
     */
    public FastaRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
        options = opts;
        // A bare "fasta:" prefix carries no format, so it is treated as empty, which leaves
        // FastaImport detecting the format.
        if ("fasta:".equals(opts))
            options = "";
    }

    @Override
	public String getOptions() {
		String opt = super.getOptions();
		// Options from the base class win when non-empty.
		return opt != null && opt.length() != 0 ? opt : options;
    }

    /**
     * Reads the next record from the stream: a comment line starting with
     * <tt>&gt;</tt> followed by the sequence lines.
     *
     * @return a new <tt>MRecord</tt>, or <tt>null</tt> if end-of-file
     * has been reached
     * @exception MRecordParseException if the format of the current record
     * was damaged
     * @exception IOException if an I/O error occurs
     */
    public MRecord nextRecord() throws MRecordParseException, IOException {
        long    startpos = getFilePointer();
        StringBuffer sb = new StringBuffer();
        int     lineno;
        String  line;
        
        if ((line = readLine()) == null) return null;
        
        // Every record must open with a ">" line; text before the first one is an error.
        if (!line.startsWith(">")) {
            throw new MRecordParseException(getPosition(),"No FASTA comment line found.");
        }
        header = line + "\n";

        readSequence(sb);              
        lineno = getLineCount()-1;
        long endpos = getFilePointer();
        int[] map = endRecord(false);
        return new MRecord(startpos, endpos, lineno, sb.toString(), null, map);
    }

    /**
     * Collects sequence lines until the next ">" line or end of file; lines starting with ";" are
     * comments and are dropped.
     */
    private void readSequence(StringBuffer sb) throws IOException {
        String line = null;
        boolean endFound = false;
        while (!endFound) {
            line = readLine();
            if (line == null) return;
            
            if (line.startsWith(";")) {
                continue;
            } else if (line.startsWith(">")) {
                // Pushed back so the next nextRecord call starts on this header line.
                putBackLine();
                endFound = true;
                continue;
            } else {
                appendLine(sb, line);
            }
        }
    }
    
    /**
     * Skips the current record at the stream by reading it.
     *
     * @return a new <tt>MRecord</tt>, or <tt>null</tt> if end-of-file
     * has been reached
     * @exception MRecordParseException if the format of the current record
     * was damaged
     * @exception IOException if an I/O error occurs
     */
    public MRecord skipRecord() throws MRecordParseException, IOException {
        // There is no cheaper skip; the record is parsed in full.
        return nextRecord();
    }

    public String getHeaderAsString() {
        return header;
    }

}
