package beldetia.jchem.cartridge.sharedorajcsrv;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class StringAndIntAndFormatterUtils {

    /**
     * Lowercase digits, so bytesToHexString output is lowercase.
     */
    private static final char[] hex={'0','1','2','3','4','5','6',
		'7','8','9','a','b','c','d','e','f'};

    /**
     * Splits the text around matches of the given regular expression.
     * @param text text to split
     * @param pattern separator regular expression
     * @return strings, or null if text is null
     */
    public static String[] split(String text, String pattern) {
		if (text == null) {
			return null;
		}
		// The pattern is a regular expression, and String.split drops trailing empty strings.
		// "a,b,," split on "," gives ["a","b"]; "|" must be escaped.
		return text.split(pattern);
	}

    /**
     * Converts a single line text to multiline using the default (UNIX) separator
     * and specified line width.
     * @param text Original text
     * @param separators token separator characters
     * @param lineLength max. line length
     * @return multiline text.
     */
    public static String convertToMultiLine(String text, String separators, int lineLength) {
        return convertToMultiLine(text, separators, "\n", lineLength);
    }

    /**
     * Converts a single line text to multiline equivalent.
     * The method examines the text token by token and starts a new line
     * before a token that would make the current line longer than the given
     * line length.
     * @param text Original text
     * @param separators token separator characters
     * @param newLine new line separator
     * @param lineLength max. line length
     * @return multiline text.
     */
    public static String convertToMultiLine(String text, String separators, String newLine, int lineLength) {
        // Separators are returned as tokens, so they stay in the output text.
        StringTokenizer st = new StringTokenizer(text, separators, true);
        StringBuffer buf = new StringBuffer();
        StringBuffer line = new StringBuffer();
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            // Single-character tokens (separators and one-letter words) never start a line, and a
            // token longer than lineLength is not split. Lines can therefore exceed lineLength.
            // For "aa bb cc" with " " and width 5 the result is "aa bb \ncc": the trailing space
            // stays on the first line.
            if (token.length() > 1 && (line.length() > 0 && line.length() + token.length() > lineLength)) {
                buf.append(line.toString());
                buf.append(newLine);
                line = new StringBuffer();
            }
            line.append(token);
        }
        buf.append(line.toString());
        return new String(buf);
    }

    /**
     * Parses an integer array.
     * @param intsString String containing non-negative integers separated by non numeral characters.
     * @return Integer array containing the given numbers.
     * @throws NumberFormatException if any of given numbers are not integers.
     */
    public static int[] parseInts(String intsString) throws NumberFormatException {
        // A number takes at least one character, so the text length bounds the count; the array is
        // trimmed below. "-" counts as a separator, so "1, -22;3" gives {1, 22, 3}. An empty
        // string gives an empty array, and a digit run beyond int range throws
        // NumberFormatException.
        int len = intsString.length();
        int[] ints = new int[len]; // max. length
        int ind = 0;
        int from = getNextDigit(intsString, 0, len);
        int to = 0;
        while (from != len) {
            to = getNextSeparator(intsString, from, len);
            try {
                ints[ind++] = Integer.parseInt(intsString.substring(from, to));
            } catch (NumberFormatException e) {
                throw e;
            }
            from = getNextDigit(intsString, to, len);
        }
        int[] rints = new int[ind];
        System.arraycopy(ints, 0, rints, 0, ind); // copy part of original array
        return rints;
    }

    /**
     * Both scanners return limit when nothing is found; that value ends the loop in parseInts.
     */
    private static int getNextSeparator(String text, int from, int limit) {
        for (int i = from; i < limit; i++) {
            if (!Character.isDigit(text.charAt(i))) return i;
        }
        return limit;
    }

    private static int getNextDigit(String text, int from, int limit) {
        for (int i = from; i < limit; i++) {
            if (Character.isDigit(text.charAt(i))) return i;
        }
        return limit;
    }

    /**<p>
     * Replaces a given string with an alternate.
     * </p>
     * @param input The original input string.
     * @param query The string to be replaced.
     * @param replacement The replacement string.
     * @return The resulting string.
     */
    public static String replaceString(String input, String query, String replacement) {
        StringBuffer sb = new StringBuffer();
        int pos, from;
        // Matches are non-overlapping and scanned left to right: replacing "aa" in "aaa" with "b"
        // gives "ba".
        for (from = 0; (pos = input.indexOf(query, from)) >= 0; from = pos + query.length()) {
            if (pos > from) sb.append(input.substring(from, pos));
            sb.append(replacement);
        }
        if (input.length() > from) sb.append(input.substring(from, input.length()));
        return sb.toString();
    }

    /**
     * <p>
     * Converts the line endings of the given text to the Unix style.
     * </p><p>
     * Both <code>\r\n</code> and <code>\r</code> are converted to <code>\n</code>.
     * </p>
     * @param input The input text.
     * @return The converted text.
     */
    public static String convertToUNIXStyle(String input) {
        String value = input;
        // "\r\n" must be replaced first; otherwise each "\r" would become "\n" and a CRLF pair
        // would turn into "\n\n".
        value = replaceString(value, "\r\n", "\n");
        value = replaceString(value, "\r", "\n");
        return value;
    }

    /**
     * Skips the given number of groups of successive characters
     * from the given delimiting set, starting at <code>pos</code>.<br>
     * If the given string starts with a delimiter, and at least one
     * more group follows, then the first group is considered 'skipped'.
     *
     * @param string The string to be parsed.
     * @param delimiters The delimiters characters.
     * @param pos Position to start from.
     * @param count Number of groups to be skipped.
     * @return Position of the first character after the last skipped group
     * of delimiters, or -1 if the string ends before.
     */
    public static int skipDelimiters (String string, String delimiters, int pos, int count) {
        // Whether the text starts inside a delimiter block is taken from index 0, not from pos.
        // For "a b c" with " ", 0, 2 the result is 4, the position of "c".
        boolean inDelimBlock = (delimiters.indexOf(string.charAt(0)) != -1);
        for ( int skipped=0; pos<string.length(); ++pos ) {
            char ch = string.charAt(pos);
            if ( delimiters.indexOf(ch)!= -1 )
                inDelimBlock = true;
            else if (inDelimBlock) {
                inDelimBlock = false;
                if ( ++skipped >= count )
                    return pos;
            }
        }
        return -1;
    }

    /**
     * Encrypts the given string to a simple format.
     * (not a very reliable encryption method)
     *
     * @return The encrypted string.
     */
    public static String encrypt(String string) {
        // The output is the marker, 20 key bytes, the encoded bytes, then the marker again. The
        // key is random, so the same input gives different output on every call.
        StringBuffer result = new StringBuffer("$CxCr$");
        byte key[] = new byte[20];
        for (int x = 0; x < key.length; x++) {
            // Key bytes fall in the printable range 32..126.
            key[x] = (byte) (32 + Math.random() * 95);
        }
        byte[] original = null;

        original = ByteArrayConverterUtil.convertToByteArray(string);
        int size = original.length;
        byte encrypted[] = new byte[size];
        for (int x = 0; x < size; x++) {
            int nn = original[x] + key[x % key.length] - 32;
            // Maps into 32..127. For example, 'A' (65) with key 'B' (66) gives 65+66-32 = 99, 99 %
            // 96 = 3, and the output byte is 35 ('#').
            encrypted[x] = (byte) (32 + nn % 96);
        }

        result.append(ByteArrayConverterUtil.convertToString(key));
        result.append(ByteArrayConverterUtil.convertToString(encrypted));
        result.append("$CxCr$");
        return result.toString();
    }

    /**
     * Generates the MD5 digest for the given input string.
     *
     * @param input Input string.
     * @return The MD5 digest of <code>input</code> as a hexadecimal string.
     */
    public static String getMD5String(String input) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // ignored
        }
        byte[] inb = ByteArrayConverterUtil.convertToByteArray(input);
        byte[] outb = md.digest(inb);
        // An MD5 digest is 16 bytes, so this is 32 lowercase hex characters.
        return bytesToHexString(outb);
    }

    /**
     * Splits a given string into pieces delimited by a given separator,
     * and returns the pieces as a list of <code>String</code>s.<br>
     * <i>Notice: </i> This method does not assume the possibility
     * of regular expressions in the separator.
     *
     * @param string Input string to be tokenized.
     * @param delimiter Delimiter/separator in <code>string</code>.
     * @return Components of <code>string</code>, as a
     * <code>List</code>.
     */
    public static final List<String> tokenize(String string, String delimiter) {
        List<String> result = new ArrayList<String>();
        int pos = 0;
        int length = string.length();
        int delimLength = delimiter.length();
        int idx;
        while (true) {
            // Empty pieces between adjacent delimiters are kept, but a trailing empty piece is
            // not. "a,,b," with "," gives ["a","","b"]; an empty string gives an empty list.
            idx = string.indexOf(delimiter, pos);
            if (idx == -1) {
                if (pos < length) {
                    result.add(string.substring(pos, length));
                }
                return result;
            }
            result.add(string.substring(pos, idx));
            pos = idx + delimLength;
        }
    }

    /**
     * Converts a byte array into hexadecimal format.
     *
     * @param arr Byte array to be converted.
     * @return A <code>String</code> containing
     *   hexadecimal representation of <code>arr</code>.
     */
    public static final String bytesToHexString(byte[] arr) {
        int len = arr.length;
        StringBuffer sb = new StringBuffer(len * 2);
        for (int i = 0; i < len; i++) {
            // The mask drops the sign bits from byte promotion, so a negative byte such as 0xAB
            // still gives "ab".
            int hi = (arr[i] >>> 4) & 0x0F;
            sb.append(hex[hi]);
            int low = arr[i] & 0x0F;
            sb.append(hex[low]);
        }
        return sb.toString();
    }

    public static final String arrayToString(int[] arr, String sep) {
        return arrayToString(arr, 0, sep);
    }

    /**
     * inc is added to every element; {0,1} with inc 1 and "," gives "1,2".
     */
    public static final String arrayToString(int[] arr, int inc, String sep) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) {
                b.append(sep);
            }
            b.append(arr[i] + inc);
        }
        return new String(b);
    }

    /**
     *
     * @return true iff text is null, empty or consists only of whitespaces.
     */
    public static final boolean isBlank(String text) {
        if (isNullOrEmpty(text)) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if the given text is null or has a zero length.
     *
     * @param text The text to be checked.
     * @return <code>true<code> if the string is null or has no characters.
     */
    public static final boolean isNullOrEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * Rows are joined with ";" and elements with ","; null rows and null elements print as "null".
     * {{"a","b"},null} gives "a,b;null".
     */
    public static String flattenStringArrays(String[][] arrays) {
        if (arrays == null) {
            return "null";
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < arrays.length; i++) {
            String[] strings = arrays[i];

            if (i > 0) {
                b.append(";");
            }
            if (strings == null) {
                b.append("null");
            } else {
                for (int j = 0; j < strings.length; j++) {
                    if (j > 0) {
                        b.append(",");
                    }
                    String string = strings[j];
                    b.append(string);
                }
            }
        }

        return b.toString();
    }

    /**
     * <p>
     * Flattens the contents array to a flat string.
     * </p>
     * @param array The array.
     * @return The resulting string.
     */
    public static String flattenArray(Object[] array) {
        if (array == null) {
            return "null";
        }
        StringBuffer b = new StringBuffer();
        Object[] objects = array;
        for (int j = 0; j < objects.length; j++) {
            if (j > 0) {
                b.append(",");
            }
            // A null element throws NullPointerException here, unlike in flattenStringArrays.
            String string = objects[j].toString();
            b.append(string);
        }
        return b.toString();
    }


    /**
     * Converts a list of integers separated by some separator string into an int array.
     *
     * @param text - a string that contains integer numbers separated by separator string (for example ", ")
     * @param separator - the separator characters, not a regexp, as they are used by a StringTokenizer
     * @return null if text is null
     */
    public static int[] parseIntList(String text, String separator) {
        if (text == null) {
            return null;
        }
        List<String> intList = new ArrayList<String>();
        // Each character of separator is a delimiter, and runs of them collapse. "1, 2,3" with ",
        // " gives {1,2,3}; text with no tokens gives an empty array.
        StringTokenizer tokenizer = new StringTokenizer(text, separator);
        while (tokenizer.hasMoreTokens()) {
            intList.add(tokenizer.nextToken());
        }
        int[] intArray = new int[intList.size()];
        for (int ix = 0; ix < intList.size(); ix++) {
            intArray[ix] = Integer.parseInt(intList.get(ix));
        }
        return intArray;
    }


    /**
     * Converts a list of strings separated by some separator string into a string array.
     *
     * @param text - the input text
     * @param separator - the separator string
     * @return null if text is null or no elements are found
     */
    public static String[] parseStringList(String text, String separator) {
        if (text == null) {
            return null;
        }
        List<String> strList = new ArrayList<String>();
        StringTokenizer tokenizer = new StringTokenizer(text, separator);
        while (tokenizer.hasMoreTokens()) {
            strList.add(tokenizer.nextToken());
        }
        // Unlike parseIntList, no tokens (such as "" or only separators) yields null rather than
        // an empty array.
        if (strList.size() == 0) {
            return null;
        }
        return strList.toArray(new String[strList.size()]);
    }

	/**
	 * <p>
	 * Returns a number formatter for the default locale, with grouping off
	 * and at most 30 fraction digits.
	 * </p>
	 *
	 * @return The number formatter.
	 */
	public static NumberFormat getNumberFormat() {
		// The decimal separator follows the default locale. With grouping off there are no
		// thousands separators: 1234.5 formats as "1234.5" in an English locale.
		NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
		nf.setMaximumFractionDigits(30);
		nf.setGroupingUsed(false);
		return nf;
	}

	public static DecimalFormat getDecimalFormat(char decimalSeparator) {
		Locale locale = Locale.getDefault();
		// The cast assumes the default locale yields a DecimalFormat. Only the decimal separator
		// is overridden; all other symbols follow the locale.
		DecimalFormat nf = (DecimalFormat) NumberFormat.getNumberInstance(locale);
		DecimalFormatSymbols dfs = nf.getDecimalFormatSymbols();
		dfs.setDecimalSeparator(decimalSeparator);
		nf.setDecimalFormatSymbols(dfs);
		nf.setMaximumFractionDigits(30);
		nf.setGroupingUsed(false);
		return nf;
	}

}
