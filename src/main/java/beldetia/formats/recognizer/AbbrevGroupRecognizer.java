package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Abbreviation group recognizer.
 */
@Deprecated
public class AbbrevGroupRecognizer extends Recognizer {

	/**
	 * Results of testLine, from weakest to strongest: NO rejects the line, CAN_BE keeps the format
	 * open and SURE accepts it.
	 */
	public static final int NO = 0;
	public static final int CAN_BE = 1;
	public static final int SURE = 2;

	/**
	 * Evaluates one group of lines and returns with the necessity of calling
	 * again.
	 *
	 * @param line         The current line.
	 * @param lineNumber   The line number of the current line.
	 *
	 * @return The recognition result and the format names.
	 */
	@Override
	public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
		final List<String> formatNamesToRemove = new ArrayList<>();
		int r = testLine(line);
		if (r == NO) {
			formatNamesToRemove.add("abbrevgroup");
			needsMore = false;
		} else if (r == SURE) {
			needsMore = false;
			return new Pair(Boolean.TRUE, Arrays.asList("abbrevgroup"));
		} else {
			// An undecided line asks for more only while lineNumber is below 2. After that the
			// format is neither confirmed nor removed.
			needsMore = lineNumber < 2;
		}
		return new Pair(Boolean.FALSE, formatNamesToRemove);
	}

	/**
	 * Checks whether the given line can be allowed abbreviation group line.
	 *
	 * @param line The line.
	 *
	 * @return {@code NO}, {@code CAN_BE} or {@code SURE}
	 */
	public static int testLine(String line) {
		// Fields are tab-separated: a group name, a SMARTS, then optional attributes.
		// StringTokenizer skips empty tokens, so consecutive tabs never yield an empty field.
		StringTokenizer st = new StringTokenizer(line, "\t");
		if (!st.hasMoreTokens()) {
			return NO;
		}
		String tok = st.nextToken();
		if (!canBeAbbrevGroupName(tok)) {
			return NO;
		}
		if (!st.hasMoreTokens()) {
			return NO;
		}
		tok = st.nextToken();
		if (!SMILESRecognizer.canBeSMARTS(tok)) {
			return NO;
		}
		return checkAbbreviationAttributes(st);
	}

	/**
	 * Checks whether the given attributes are abbreviation attributes.
	 *
	 * @param st Tokenizer.
	 *
	 * @return {@code NO} if an attribute is invalid, {@code SURE} if a specific
	 *         attribute was found, {@code CAN_BE} otherwise
	 */
	private static int checkAbbreviationAttributes(StringTokenizer st) {
		boolean hasSpecificAttributeField = false;
		while (st.hasMoreTokens()) {
			try {
				String s = st.nextToken();
				if (s.startsWith("leftName=")) {
					hasSpecificAttributeField = true;
					// 9 is the length of "leftName=". An empty value passes, because
					// canBeAbbrevGroupName accepts the empty string.
					if (!canBeAbbrevGroupName(s.substring(9))) {
						return NO;
					}
				} else if (s.startsWith("rightName=")) {
					hasSpecificAttributeField = true;
					if (!canBeAbbrevGroupName(s.substring(10))) {
						return NO;
					}
				} else if (s.startsWith("leavingGroup=")) {
					hasSpecificAttributeField = true;
				} else if (s.startsWith("crossingBondType=")) {
					hasSpecificAttributeField = true;
				} else if (s.startsWith("alternativeName=")) {
					hasSpecificAttributeField = true;
				} else if (s.equals("center=AUTO")) {
					hasSpecificAttributeField = true;
				} else if (s.startsWith("abbrevAtomProperties=")) {
					hasSpecificAttributeField = true;
				} else {
					// Any other attribute must be an integer. A non-numeric token throws and
					// rejects the whole line.
					Integer.parseInt(s);
					hasSpecificAttributeField = true;
				}
			} catch (NumberFormatException ex) {
				return NO;
			}
		}
		return hasSpecificAttributeField ? SURE : CAN_BE;
	}

	/**
	 * Checks a string whether it can the name of an abbreviation group.
	 *
	 * @param s Input string.
	 *
	 * @return {@code true} if the string can be an abbreviation group name
	 */
	private static boolean canBeAbbrevGroupName(String s) {
		// The empty string returns true. The first char must be an ASCII letter or a digit; later
		// chars may also be '-' or '+'. Character.isDigit also accepts non-ASCII digits.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			boolean letter = ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'));
			boolean number = Character.isDigit(c);
			if ((i == 0) && !(letter || number)) {
				return false;
			}
			if (!(letter || number || (c == '-') || (c == '+'))) {
				return false;
			}
		}
		return true;
	}

	@Override
	String guessFormat(String line) {
		if (testLine(line) != NO) {
			return "abbrevgroup";
		}
		else {
			return null;
		}
	}
}
