package beldetia.jchem.cartridge.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Some static utility methods for cartridge option manipulation.
 * 
 *
 */
public class OptUtil {
	private OptUtil() {
	}        

	/**
	 * Returns true if c or C occurs in flags
	 * @param flags option string
	 * @return true if c or C occurs in flags
	 */
	public static boolean isChiralFlagSet(String flags) {
		if (flags == null) {
			return false;
		}
		return flags.indexOf('C') != -1 ||
				flags.indexOf('c') != -1;
	}

	public static String[][] createField2ColNameMap(String optionString) {
		// Null, empty, or the literal "null" all return null, not an empty array.
		if (optionString == null || optionString.length() == 0 ||
				optionString.equals("null")) {
			return null;
		}
		String[][] result = null;
		List<String []> l = new ArrayList<String[]>();
		StringTokenizer tokenizer = new StringTokenizer(optionString, ";");
		while (tokenizer.hasMoreTokens()) {
			String f2c = tokenizer.nextToken();
			// Each ";"-separated entry is field=column, e.g. "a=B;c=D" gives {a,B},{c,D}; an entry
			// without '=' throws.
			int eqSignPos = f2c.indexOf('=');
			String field = f2c.substring(0, eqSignPos);
			String column = f2c.substring(eqSignPos + 1);
			l.add(new String[] {field, column});
		}
		result = new String[l.size()][];
		for (int i = 0; i < result.length; i++) {
			result[i] = l.get(i);
		}
		return result;
	}
	
	/**
	 * Maps of different lengths compare unequal.
	 */
	public static boolean equals(String[][] a, String[][] b) {
		if (a.length != b.length) {
			return false;
		}
		for (int i = 0; i < b.length; i++) {
			String[] sa = a[i];
			String[] sb = b[i];
			if (!equals(sa, sb)) {
				return false;
			}
		}
		return true;
	}

	public static boolean equals(String[] a, String[] b) {
		for (int i = 0; i < b.length; i++) {
			String sa = a[i];
			String sb = b[i];
			if (!sa.equals(sb)) {
				return false;
			}
		}
		return true;
	}
}
