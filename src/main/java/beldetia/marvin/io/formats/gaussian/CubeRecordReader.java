/*
 * Reads one cube record and rewrites it as XYZ-style text for the parent reader: the first two
 * lines become "-" comment lines, the atom count line is kept with a zero origin, and the three
 * axis lines become zero placeholders, followed by the atom lines. Header and grid lines are
 * gathered separately into volumetric text, stored under VOLUMETRIC_DATA through MPropHandler.
 * skipRecord passes null buffers, and an option containing "M" drops only the volumetric buffer,
 * since appendVolDataLine ignores a null buffer. The record ends once the grid values read reach
 * the product of the three axis counts.
 */
package beldetia.marvin.io.formats.gaussian;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.xyz.XYZRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public class CubeRecordReader extends XYZRecordReader {
    public static final String VDATA_PROPKEY = "VOLUMETRIC_DATA";

    private MProgressMonitor pmon = null;
    /**
     * Cleared in the constructor when the options contain "M".
     */
    private boolean readVolumetricData = true;

	public CubeRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
        if (opts != null && opts.indexOf("M")!= -1)
            readVolumetricData = false;
    }
    
    public void setProgressMonitor(MProgressMonitor pmon) {
        this.pmon = pmon;
    }
    
    public MRecord nextRecord() throws MRecordParseException, IOException {
        return nextRecord(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord(true);
    }

    private MRecord nextRecord(boolean skip) 
        throws MRecordParseException, IOException 
    {
        StringBuffer sb = skip ? null : new StringBuffer();
        StringBuffer vb = skip || !readVolumetricData ? null : new StringBuffer();
        long    startpos = getFilePointer();
        int     lineno = getLineCount();
        String  line;
        
        if ((line = readLine()) == null) return null;
		// A blank first line followed by end of file is read as the end of input, not a broken
		// record.
		boolean emptyFirstLine = (line.trim().length() == 0);
        appendVolDataLine(vb, line);
        appendLine(sb, "-");
        
        if ((line = readLine()) == null) {
			if(emptyFirstLine)
					return null;
            throw new MRecordParseException(getPosition(), "comment line expected");
		}
		boolean emptySecondLine = (line.trim().length() == 0);
        appendVolDataLine(vb, line);
        appendLine(sb, "-");
        
        if ((line = readLine()) == null || line.trim().length() == 0) {
			// Three blank or missing lines at the end of the stream also count as end of input.
			if(emptyFirstLine && emptySecondLine)
				return null;
            throw new MRecordParseException(getPosition(), "number of atoms and origo coordinates expected");
        }
        
        LineSplitter splitter = new LineSplitter(line);
        // The sign of the atom count is dropped.
        int na = Math.abs(splitter.getInteger());
        
        // The atom count goes to the XYZ text with a zero origin; the real origin goes into the
        // volumetric text.
        appendLine(sb, "" + na + "\t0.0\t0.0\t0.0");
        appendVolDataLine(vb, splitter.getRemainder());
        
        int gridCount = 1;
        for (int i=0; i<3; i++) {
            if ((line = readLine()) == null) {
                throw new MRecordParseException(getPosition(), "axis line expected");
            }
            splitter = new LineSplitter(line);
            // The grid size is the product of the three axis counts, e.g. 10, 20 and 30 give 6000
            // values.
            gridCount *= Math.abs(splitter.getInteger());
            appendVolDataLine(vb, line);
            // The axis vectors are kept only in the volumetric text.
            appendLine(sb, "0\t0.0\t0.0\t0.0");
        }

        appendLines(sb, na, "atom");
		appendGridLines(vb, gridCount);
        MPropertyContainer pc = null;
        if (vb != null) {
            pc = new MPropertyContainer();
            pc.set(VDATA_PROPKEY, 
                   MPropHandler.createScalar(
                       "VolumetricData", 
                       vb.toString(), 
                       pmon));
        }
        return endMolecule(
            sb != null ? sb.toString() : null, pc, startpos, lineno);
    }
    
    private void appendLines(StringBuffer sb, int count, String type) 
        throws MRecordParseException, IOException 
    {
        String line;
        for (int i = 0; i < count; i++) {
            if ((line = readLine()) == null) {
                throw new MRecordParseException(getPosition(), 
                    type + " line expected");
            }
            appendLine(sb, line);
        }
    }

    private void appendGridLines(StringBuffer vb, int count) throws MRecordParseException, IOException {
		String line;
		while (count > 0) {
			if((line = readLine()) == null) {
				throw new MRecordParseException(getPosition(),
					"premature and of file: grid line expected");
			}
			appendVolDataLine(vb, line);
			// The count falls by the number of whitespace-separated values per line, so 6000
			// values at six per line take 1000 lines; a line that overshoots ends the loop too.
			count -= new StringTokenizer(line, " \t\r\n").countTokens();
		}
    }

    private static void appendVolDataLine(StringBuffer vb, String line) {
        if (vb != null) {
            vb.append(line);
            vb.append('\n');
        }
    }

    /**
     * Splits a line into its first integer token and the rest: "  3  0.0 1.0 2.0" gives 3 and "
     * 0.0 1.0 2.0".
     */
    private class LineSplitter {
        private int integer = 0;
        private String remainder = null;

        LineSplitter(String line) throws MRecordParseException {
            int len = line.length();
            int i = -1;
            while (++i < len && Character.isWhitespace(line.charAt(i)));
            // A blank line has no token and is rejected.
            if (i == len) 
                throw new MRecordParseException(getPosition(), 
                    line + ": integer expected"); 
                
            int j = i;
            while (++j < len && !Character.isWhitespace(line.charAt(j)));
            try {
                integer = Integer.parseInt(line.substring(i,j));
            } catch (NumberFormatException e) {
                throw new MRecordParseException(getPosition(), 
                    line + ": integer expected"); 
            }
            // The remainder starts at the whitespace after the token, or is empty when the token
            // ends the line.
            remainder = line.substring(j);
        }

        int getInteger() {
            return integer;
        }

        String getRemainder() {
            return remainder;
        }
    }
}
