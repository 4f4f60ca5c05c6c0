package beldetia.jchem.cartridge.util;

import beldetia.descriptors.CFParameters;
import beldetia.descriptors.InHouseGeneratorParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A <code>String</code> parser which converts the <code>String</code>
 * into an <code>int</code> array.
 * It parses a <code>String</code> from its <code>BufferedReader</code>
 * and converts the tab separated fingerprint values from a <code>String</code> to an
 * <code>int</code> array.
 * 
 */
public class DecimalStringFpParser implements InHouseGeneratorParser<int[]> {

	private static final Logger logger = Logger.getLogger(DecimalStringFpParser.class.getName());
	/**
	 * The <code>BufferedReader</code> of the 
	 * <code>String</code> to make the <code>int</code> array from.
	 */
	private BufferedReader br;
	/**
	 * Parser to convert the fingerprint values into
	 * <code>java.lang.Number</code>s.
	 */
	private DecimalFormat decForm;	

	/**
	 * Sets the BufferedReader of the <code>String</code>.
	 * @param br The BufferedReader of the input <code>String</code> to be parsed 
	 */
	@Override
	public void setReader(BufferedReader br) {
		this.br = br;
	}
	/**
	 * Reads and parses an <code>int</code> array from the
	 * input <code>String</code>
	 */
	@Override
	public int[] readLine() throws IOException, ParseException {
		String line = br.readLine();
		
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("line=" + line);
		}
		if (line == null)
			return null;
		return getIntArray(line);
	}

	/**
	 * Converts a fingerprint from <code>String</code> to an <code>int</code> array. 
	 * @param line The <code>String</code> to make the <code>int</code> array from.
	 * @return The <code>int</code> array converted from the count vector.
	 * @throws ParseException
	 */
	public int[] getIntArray(String line) throws ParseException {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("line=" + line);
		}
		
		ArrayList<Integer> l = new ArrayList<Integer>();
		// prevToken is used only for debug purposes
		String prevToken = null;
		StringTokenizer st = new StringTokenizer(line, "\t");
		while (st.hasMoreTokens()) {
			String no = st.nextToken();
			// The decimal format is created lazily on the first token and reused for all later
			// lines; an empty line never creates it.
			if (decForm == null) {
				// Default decimal format for fingerprints
				CFParameters cfParams = new CFParameters();
				decForm = cfParams.getDecForm();
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("decForm=" + decForm);
				}
			}
			
			try {
				// The parsed Number is truncated with intValue, so "2.7" becomes 2.
				l.add(new Integer(decForm.parse(no).intValue()));
				prevToken = no;
			} catch (NumberFormatException nfe) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.severe("NFE in " + line + " with " + no + " after " + prevToken);
				}
				throw nfe;
			}
		}
		
		// Do not execute toString on the elements of the
		// ArrayList unless finer logging is enabled.
		StringBuffer debugBuffer = null;
		// The buffer exists only when FINER is enabled; the loop below checks the same level
		// before touching it.
		if (logger.isLoggable(Level.FINER)) {
			debugBuffer = new StringBuffer();
		}
		
		// An empty line gives a zero-length array, not null; null is returned only at end of
		// input.
		int[] intArr = new int[l.size()];
		for (int i = 0; i < intArr.length; i++) {
			intArr[i] = l.get(i).intValue();
			if (logger.isLoggable(Level.FINER)) {
				if (debugBuffer.length() > 0) {
					debugBuffer.append(", ");
				}
				debugBuffer.append(intArr[i]);
			}
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Returning " + debugBuffer.toString());
		}
		return intArr;
	}
	
	/**
	 * Returns null as no last line is stored.
	 */
	@Override
	public String getLastLine() {
		return null;
	}
}
