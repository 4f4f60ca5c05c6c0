package beldetia.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static string helpers; only split, isBlank, isNullOrEmpty and compareVersions handle a null
 * string themselves.
 */
public class StringUtil {

    /**
     * Returns null for null input. Runs of delimiters count as one and leading or trailing ones
     * are skipped, and tokens are then trimmed, e.g. split(" a ; b;;c", ";") gives "a", "b", "c".
     * A token made only of spaces still comes out as "".
     */
    public static String[] split(String string, String delimiters) {
        if (string == null) {
            return null;
        }
        StringTokenizer tok = new StringTokenizer(string, delimiters);
        int s = tok.countTokens();
        String[] ret = new String[s];
        for (int i = 0; i < s; ++i) {
            ret[i] = tok.nextToken().trim();
        }
        return ret;
    }
        
    public static String convertToMultiLine(String name, String separators, int lineLength){
        
        return convertToMultiLine(name, separators, "\n", lineLength);        
    }

    /**
     * Wraps only at delimiter boundaries. Delimiters come back as tokens and stay at the end of
     * the line they follow. Only tokens longer than one character can start a new line, and only
     * when the current line is not empty, so one-character words and delimiters may push a line
     * past lineLength, and a single long word is never cut. Example: "alpha beta gamma" with " "
     * and length 10 gives "alpha beta \ngamma".
     */
    public static String convertToMultiLine(String name, String separators, String newLine, int lineLength){
        
        StringTokenizer st = new StringTokenizer(name,separators,true);

        StringBuffer buf = new StringBuffer();
        StringBuffer line = new StringBuffer();
        while(st.hasMoreTokens()){
           String token = st.nextToken();
           if(token.length() > 1){
               if(line.length() > 0 && line.length()+token.length() > lineLength){
                   buf.append(line.toString());
                   buf.append(newLine);
                   line = new StringBuffer();
               }
           }
           line.append(token);
        }
        buf.append(line.toString());

        return new String(buf);
        
    }    

    
    
    /**
     * reg is the text worked on. pattern is a regular expression, and '$' or '\' in replacement
     * are special, as in String.replaceFirst.
     */
    @Deprecated
    public static String replaceFirst(String reg, String pattern, String replacement) {
        return reg.replaceFirst(pattern, replacement);
    }

    /**
     * Same argument rules as replaceFirst, applied to every match.
     */
    @Deprecated
    public static String replaceAll(String reg, String pattern, String replacement) {
        return reg.replaceAll(pattern, replacement);
    }

    @Deprecated
    /**
     * This method is deprecated for this functionality is already
     * in the java.lang.String class
     */
    public static String replaceString(String source, String substring, String replacement) {
        return source.replace(substring, replacement);
    }

    /**
     * Collects every run of decimal digits found in the string, in order of occurrence,
     * and parses each of them to an integer.
     * @param intsString the string to search for numbers
     * @return the numbers found, an empty array if there are none
     * @throws NumberFormatException if a digit run does not fit into an int
     */
    public static int[] parseInts(String intsString) throws NumberFormatException {
        // Signs and decimal points are not part of a run, so "-3.25" yields 3 and 25, and
        // "v1.10_r2" yields 1, 10 and 2.
        Matcher matcher = INTEGER_PARSER_PATTERN.matcher(intsString);
        ArrayList<String> res = new ArrayList<String>();
        while (matcher.find()) {
            res.add(matcher.group());
        }
        int[] ret = new int[res.size()];
        int i = 0;
        for (String s : res) {
            ret[i++] = Integer.parseInt(s);
        }
        return ret;
    }   
    
    /**
     * Converts string types from DOS or Mac styles to UNIX newline.
     * @param value the text to convert
     */
    public static String convertToUNIXStyle(String value){
        String output = value;
        // "\r\n" must be replaced before a lone "\r", or each such line end would become two
        // newlines.
        output = output.replaceAll("\r\n", "\n");
        output = output.replaceAll("\r", "\n");
        return output;        
    }    

    
    
    /**
     * Returns the index of the first character of the skipcount-th run of non-delimiters that
     * starts at or after pos and follows a delimiter, or -1 if there are fewer such runs. Whether
     * a run beginning right at pos counts depends on charAt(0) of the whole string, not on the
     * character before pos. instring must not be empty. Example: "a b c" with " " and pos 0 gives
     * 2 for skipcount 1 and 4 for skipcount 2; skipcount 0 acts like 1.
     */
    public static int skipDelimiters(String instring, String delimiters, int pos, int skipcount) {
        boolean inDelimBlock = delimiters.indexOf(instring.charAt(0)) != -1;
        int skipped = 0;
        char ch;
        for (; pos < instring.length(); ++pos) {
            ch = instring.charAt(pos);
            if (delimiters.indexOf(ch) != -1) {
                inDelimBlock = true;
            } else if (inDelimBlock) {
                inDelimBlock = false;
                if (++skipped >= skipcount) {
                    return pos;
                }
            }
        }
        return -1;
    }        
    
    /**
     * Output is the head tag, a fresh random key of KEY_LENGTH printable characters, the encoded
     * text, then the tail tag. The same text gives a different result on each call.
     */
    public static String encrypt(String text) {

        StringBuffer result = new StringBuffer(ENCRYPT_RES_TAGHEAD);

        byte key[] = new byte[KEY_LENGTH];
        for (int x = 0; x < key.length; x++) {
            // Math.random() lies in [0,1), so each key byte is 32 plus 0..94, i.e. printable ASCII
            // 32..126.
            key[x] = (byte) (32 + (Math.random() * (126 - 32 + 1)));
        }

        byte[] original = null;
        try {
            // Characters outside ASCII become '?' here and cannot be recovered from the output.
            original = text.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            // this never occures with the usual jvm (the string ASCII will always be known). thus no real need to deal with
            throw new AssertionError("ASCII encoding is unknown");
        }

        int size = original.length;
        byte encrypted[] = new byte[size];
        for (int x = 0; x < size; x++) {
            // Each byte is shifted by its key byte, cycling through the key every KEY_LENGTH
            // bytes. ASCII bytes are 0..127 and key bytes at least 32, so nn is never negative and
            // the result lies in 32..127. Example: 'A' (65) with key '!' (33) gives nn 66 and
            // output 98, 'b'.
            int nn = original[x] + key[(x) % key.length] - 32;
            encrypted[x] = (byte) (32 + (nn % 96));
        }

        try {
            result.append(new String(key, "ASCII")).append(new String(encrypted, "ASCII"));
        } catch (UnsupportedEncodingException e) {
            // this never occures with the usual jvm (the string ASCII will always be known). thus no real need to deal with
            throw new AssertionError("ASCII encoding is unknown");
        }
        result.append(ENCRYPT_RES_TAGTAIL);

        return result.toString();
    }
    
        /**
         * Returns the MD5 digest of the ASCII bytes of input as 32 lowercase hex characters.
         * Non-ASCII characters become '?' before hashing, so strings that differ only there share
         * a digest.
         */
        public static String getMD5String( String input ) {
        
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // this never occures with the usual jvm (the algorithm message digest MD5
            // will always be known). thus no real need to deal with
            throw new AssertionError( "MD5 algorithm is unknown" );}
        
        byte[] inb = new byte[0];
        try {
            inb = input.getBytes( "ASCII" );
        } catch (UnsupportedEncodingException e) {
            // this never occures with the usual jvm (the string ASCII will always be known). thus no real need to deal with it
            throw new AssertionError( "ASCII encoding is unknown" );}
        
        byte[] outb = md.digest(inb);
        
        return bytesToHexString( outb );
    }
   
    /**
     * This is an alternative to the {@linkplain String}'s split method.
     * @deprecated Use the {@link String#split(String) string.split(regex)}, 
     * method instead
     * @param string  the string to tokenize
     * @param delimiter regular expression or the given character/string.
     */
    @Deprecated
    public static final ArrayList<String> tokenize(java.lang.String string, java.lang.String delimiter) {
        // String.split drops trailing empty strings, e.g. "a,b,," with "," gives [a, b]. Copying
        // into an ArrayList makes the result growable, unlike the fixed-size list from
        // Arrays.asList.
        return new ArrayList<String>( Arrays.asList( string.split( delimiter ) ) );
    }
    
    private final static char[] hex = {'0','1','2','3','4','5','6','7','8',
    '9','a','b','c','d','e','f'};

    /**
     * Two lowercase hex digits per byte, high nibble first; an empty array gives "". Example:
     * {0x0A, (byte) 0xF3} gives "0af3".
     */
    public static final String bytesToHexString( byte[] arr ) {

        int len = arr.length;

        StringBuilder sb = new StringBuilder(len * 2);

        for (int i = 0; i < len; i++) {
            // The byte is sign-extended to int before the shift, so the mask is needed: for (byte)
            // 0xF3 the shift gives 0x0FFFFFFF and the mask leaves 0xF.
            int hi = ((arr[i]) >>> 4) & 0x0F;
            sb.append(hex[hi]);
            int low = (arr[i]) & 0x0F;
            sb.append(hex[low]);
        }

        return sb.toString();
    }
    
    /**
     * Converts the input array to a string, by concatenating each element's string form
     * with a given separator string between each element.
     * @param arr an integer array - the input to convert
     * @param sep the separator string to insert between array elements
     * @return the string concatenated form of the handed array's values separated by the sep string
     */
    public static final String arrayToString( int[] arr, String sep ) {
        return arrayToString( arr, 0, sep );
    }
    
    /**
     * Converts the input array to a string, by concatenating each element's string form
     * with a given separator string between each element. The given increment value is
     * added to the array elements befor converting them to string.
     * @param arr an integer array - the input to convert
     * @param sep the separator string to insert between array elements
     * @param inc the incremental value to add to the array elements
     * @return the string concatenated form of the handed array's values separated by the sep string
     */
    public static final String arrayToString( int[] arr, int inc, String sep ) {
        
        // Example: {0, 1, 2} with inc 1 and "," gives "1,2,3"; an empty array gives "". The sum is
        // int arithmetic and wraps on overflow.
        StringBuffer b = new StringBuffer();
        
        for (int i=0;i<arr.length;i++) {
            if (i>0) { b.append( sep ); }
            b.append( arr[i]+inc );
        }
        
        return new String( b );
    }
    
    /**
     * Returns true if string is <code>null</code> or has zero length or
     * only contains whitespace characters.
     */
    public static final boolean isBlank(String string) {
        // String.trim only strips characters up to U+0020, so a string of non-breaking spaces is
        // not blank.
        return isNullOrEmpty(string) || string.trim().isEmpty();
    }
    
    /**
     * Returns true if string is <code>null</code> or has zero length.
     * @param string
     * @return 
     */
    public static final boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }
    
    
    /**
     * Fill the input array at the end with zero elements and return it's copy. The numOfZeros
     * value is utilized to determine the number of zeros.
     * @param array an input String array, with String values.
     * @param numOfZeros the number of new elements, which will be filled with zeros. 
     * For larger numbers than the actual length, the array will be filled with zeros accordingly.
     * @return a modified array with zero extension.
     */
    public static String[] fillWithZeros(String[] array, int numOfZeros) {
        // numOfZeros must not be negative. The padding is the string "0", not null, e.g. {"1","2"}
        // with 2 gives {"1","2","0","0"}.
        String[] newArray = new String[array.length+numOfZeros];
        System.arraycopy( array, 0, newArray, 0, array.length );
        for(int i=array.length; i < newArray.length; i++) newArray[i] = "0";
        return newArray;
    }

    /**
     * Compares the bitmatrix server specific version numbers, which have the form:
     * <i>x(.y)*(appVersion)?(_r..(beta.)?.)?</i>.
     * @param v1 the first version string to compare. <i>null</i> is treated as the smallest input.
     * @param v2 the second version string to compare. <i>null</i> is treated as the smallest input.
     * @return <i>-1</i> if v1 is smaller than v2<br>
     * <i>0</i> if v1 is equal to v2<br>
     * <i>1</i> if v1 is bigger than v2
     */
    public static int compareVersions(String v1, String v2) {
        if (v1 == null) {
            if (v2 == null) {
                return 0;
            }
            return -1;
        } else if (v2 == null) {
            return 1;
        }
        // Only digit runs are compared, numerically and left to right, with missing parts counted
        // as 0. So "1.10" is above "1.9", "1.2" equals "1.2.0", "1.2_r3" is above "1.2", and text
        // such as "beta" has no effect.
        int[] v1Arr = parseInts(v1);
        int[] v2Arr = parseInts(v2);
        for (int i = 0; i < v1Arr.length || i < v2Arr.length; ++i) {
            int e1 = 0;
            if (i < v1Arr.length) {
                e1 = v1Arr[i];
            }
            int e2 = 0;
            if (i < v2Arr.length) {
                e2 = v2Arr[i];
            }
            if (e1 < e2) {
                return -1;
            } else if (e1 > e2) {
                return 1;
            }
        }
        return 0;
    }

    /*
     * Key length and enclosing tag of the output of encrypt
     */
    private static final int KEY_LENGTH = 20;
    private static final String ENCRYPT_RES_TAGHEAD = "$CxCr$";
    private static final String ENCRYPT_RES_TAGTAIL = ENCRYPT_RES_TAGHEAD;
    /**
     * The look-arounds are quantified with '*' and may match zero times, so each match is one
     * maximal run of digits. Group 1 holds only the last digit, which is why parseInts reads
     * group().
     */
    private static final Pattern INTEGER_PARSER_PATTERN = Pattern.compile("(?<=[^0-9])*([0-9])+(?=[^0-9])*");
    /**
     * Used with matches(), so the whole string must be one or more ASCII digits.
     */
    private static final Pattern CONTAINS_ONLY_NUMBER_PATTERN = Pattern.compile("[0-9]+");
    private static final Pattern URL_MATCHING_PATTERN = Pattern.compile("^www[^ ]*\\.[^ ]*\\.[^ ]*");
    private static final String DEFAULT_SEPARATOR = ";";

    /*
     * Reverses the input String and returns the reversed String. This method is mainly used when
     * dealing with subscripted bits of the input String.
     * @param subscript The subscripted indexes of some Strings. Such indexes look like a:1, but this method
     * gives them back as 1:a
     * @return The reversed String
     */
    public static String reverseSubscript(String subscript){
        // Input whose first character is a lowercase letter comes back unchanged; an empty string
        // throws here.
        if(Character.isLowerCase(subscript.charAt(0))){
            return subscript;
        }
        // The string is read as pieces, each one character followed by the run of digits and
        // lowercase letters after it. The pieces are emitted last first, each in its own order.
        // Example: "X:1" gives ":1X" and "AB" gives "BA".
        StringBuffer reversed = new StringBuffer();
        int i=1;
        while(i<subscript.length()+1){
            Character ch = subscript.charAt(subscript.length()-i);
            if(Character.isDigit(ch) || Character.isLowerCase(ch)){
                StringBuffer numbers = new StringBuffer();
                while(Character.isDigit(ch) || Character.isLowerCase(ch)){
                    // Stops before index 0, so the first character heads its piece even when it is
                    // a digit, e.g. "12:x" gives ":x12".
                    if(i >= subscript.length())
                        break;
                    numbers.append(subscript.charAt(subscript.length()-i));
                    i = i + 1;
                    ch = subscript.charAt(subscript.length()-i);
                }
                reversed.append(subscript.charAt(subscript.length()-i));
                reversed.append(numbers.reverse().toString());
                i = i + 1;
            }else{
                reversed.append(subscript.charAt(subscript.length()-i));
                i = i + 1;
            }
        }
        return reversed.toString();
    }  
        
    /**
     * 
     * @param string
     * @return true if the input string consists of decimal digits only
     */
    public static boolean isNumeric( String string ) {
        
        // Only ASCII 0-9 count, so "", "-1" and "1.5" are false.
        return CONTAINS_ONLY_NUMBER_PATTERN.matcher( string ).matches();
    }

    /**
     * Anything java.net.URL accepts counts, i.e. any string starting with a known protocol such as
     * "file:" or "http:". Otherwise only the "www" pattern can make it true.
     */
    public static boolean isURL( String s ) {
        try {
            new URL( s );
            return true;
        } catch (MalformedURLException e) {
            return URL_MATCHING_PATTERN.matcher( s ).matches();
        }
    }
    
    /**
     * Serialize values separated by {@value #DEFAULT_SEPARATOR}.
     * @param values
     * @return 
     * @see #toSeparatedValues(java.lang.Iterable, java.lang.String) 
     */
    public static String toSeparatedValues(Iterable<?> values) {
        return toSeparatedValues(values, DEFAULT_SEPARATOR);
    }

    /**
     * Serialize values separated by {@value #DEFAULT_SEPARATOR}.
     * @param values
     * @return 
     * @see #toSeparatedValues(java.util.Iterator, java.lang.String) 
     */
    public static String toSeparatedValues(Iterator<?> values) {
        return toSeparatedValues(values, DEFAULT_SEPARATOR);
    }
    
    
    /**
     * Serialize values separated by {@code separator}.
     * @param values
     * @param separator
     * @return 
     * @see #toSeparatedValues(java.util.Iterator, java.lang.String) 
     */
    public static String toSeparatedValues(Iterable<?> values, String separator) {
        return toSeparatedValues(values.iterator(), separator);
    }

    /**
     * Serialize values separated by {@code separator}.
     * @param values
     * @param separator
     * @return string representation of {@code values} separated by {@code separator} (i.e. <code>separator</code> is not at the end of the last element)
     */
    public static String toSeparatedValues(Iterator<?> values, String separator) {
        StringBuilder str = new StringBuilder();
        // The iterator is used up by this call.
        while(values.hasNext()) {
            // Each element's toString() is used, so a null element throws.
            str.append(values.next().toString());
            str.append(separator);
        }
        // The separator follows every element and is cut once from the end; no elements give "".
        // Example: 1, 2 with ";" gives "1;2".
        str.setLength(str.length() > 0 ? str.length() - separator.length() : 0);
        
        return str.toString();
    }
    
    /**
     * Serialize values separated by {@code separator}.
     * @param values
     * @param separator
     * @return 
     */
    public static String toSeparatedValues(Collection<? extends Map.Entry<?,?>> values, String separator) {
        // Only entry values are written; keys are ignored. A Collection of entries such as
        // map.entrySet() binds to this overload rather than the Iterable one, because Collection
        // is the more specific type.
        StringBuilder str = new StringBuilder();
        for(Iterator<? extends Map.Entry<?,?>> it = values.iterator(); it.hasNext();) {
            str.append(it.next().getValue().toString());
            str.append(separator);
        }
        str.setLength(str.length() > 0 ? str.length() - separator.length() : 0);
        
        return str.toString();
    }
    
    /**
     * Serialize values separated by {@value #DEFAULT_SEPARATOR}.
     * @param values
     * @return 
     */
    public static String toSeparatedValues(Collection<? extends Map.Entry<?,?>> values) {
        return toSeparatedValues(values, DEFAULT_SEPARATOR);
    }

    /**
     * For well known languages which convert dotted and dotless I to different
     * characters during case conversions we need special handling.
     * Because of this some languages have dotless 'ı' as lowercase character other
     * keeps the current 'i' as lowercase.
     * In some languages the capital 'I' is using dot which is strange for
     * a capital character.
     * <p>
     * with '̇̇' dotted one is '\u0307' 'COMBINING DOT ABOVE'
     * i = '\u0069' LATIN SMALL LETTER I
     * ı = '\u0131' 'LATIN SMALL LETTER DOTLESS I':
     */
    private static final boolean isCaseSwitchingCorrectInJava = checkCaseSwitchingCorrectness();
    
    /**
     * Decides once, at class load, whether toLowerCase and toUpperCase may hand straight to
     * String's default-locale conversion. "1.6" and "1.7" give false, and "1.8.0_20" and later
     * updates give true. Other strings compare their leading number: "11.0.2" reads as 11.0 and
     * "17" as 17, both true, while "1.8.0_05" falls through to 1.8 and gives false.
     */
    private static boolean checkCaseSwitchingCorrectness() {
        
        String javaVersion = System.getProperty("java.version");
        if(javaVersion.startsWith("1.6") || javaVersion.startsWith("1.7")) {
            return false;
        } else { 
            if(javaVersion.startsWith("1.8")) {
                // Takes what follows '_' and keeps only its digits, e.g. "1.8.0_20-ea" gives 20.
                String updateVersion = javaVersion.substring(javaVersion.indexOf("_") + 1);
                updateVersion = updateVersion.replaceAll("[^0-9]", "");
                if(Integer.parseInt(updateVersion) >= 20) {
                    return true;
                }
            }
            
            // versions like "11" have no dot at all
            Matcher versionMatcher = Pattern.compile("^[0-9]+(\\.[0-9]+)?").matcher(javaVersion);
            String mainJavaVersion = versionMatcher.find() ? versionMatcher.group() : javaVersion;
            if(Double.parseDouble(mainJavaVersion) > 1.8) {
                return true;
            }
            
            return false;
        }
    }
    
    private static final String LOWERCASE_DOTTED_I = "i";
    private static final String LOWERCASE_DOTTED_I_WITH_DOT = "i\u0307";
    private static final String LOWERCASE_DOTTLESS_I = "\u0131";
    private static final String LOWERCASE_DOTLESS_I_WITH_DOT = "\u0131\u0307";
    private static final String LOWERCASE_DOTTED_I_WITH_DOUBLE_DOT = "i\u0307\u0307";
    
    private static final Pattern LOWERCASE_DOTTED_I_WITH_DOT_PATTERN = Pattern.compile(LOWERCASE_DOTTED_I_WITH_DOT);
    private static final Pattern LOWERCASE_DOTTED_I_PATTERN = Pattern.compile("i(?!\u0307)"); // I must be not followed by '\u0307' combining dot character
    private static final Pattern LOWERCASE_DOTTLESS_I_WITH_DOT_PATTERN = Pattern.compile(LOWERCASE_DOTLESS_I_WITH_DOT);
    private static final Pattern LOWERCASE_DOTTLESS_I_PATTERN = Pattern.compile("\u0131(?!\u0307)"); // ı must be not followed by '\u0307' combining dot character
             
    private static final String UPPERCASE_DOTTED_I = "\u0130"; // Capital I with dot (simple)
    private static final String UPPERCASE_DOTLESS_I_WITH_DOT = "I\u0307"; // I + combining dot
    private static final String UPPERCASE_DOTTED_I_WITH_DOT = "\u0130\u0307"; // capital I with dot + combining dot
    private static final String UPPERCASE_DOTTLESS_I = "I"; // normal I
    
    private static final Pattern UPPERCASE_DOTTED_I_PATTERN = Pattern.compile(UPPERCASE_DOTTED_I + "(?!\u0307)");
    private static final Pattern UPPERCASE_DOTLESS_I_PATTERN = Pattern.compile(UPPERCASE_DOTTLESS_I + "(?!\u0307)");
    private static final Pattern UPPERCASE_DOTLESS_I_WITH_DOT_PATTERN = Pattern.compile(UPPERCASE_DOTLESS_I_WITH_DOT);
    private static final Pattern UPPERCASE_DOTTED_I_WITH_DOT_PATTERN = Pattern.compile(UPPERCASE_DOTTED_I_WITH_DOT);
    
    private static final List<String> DOTTLESS_I_COUNTRIES = Arrays.asList("TR", "LT", "AZ"); //turkish, lithuanian or azerbaijan
    private static final List<String> LANGUAGES_WITH_DOTLESS_I = Arrays.asList("tur", "lit", "aze"); //turkish, lithuanian or azerbaijan
    
    public static String toLowerCase(String s) {
        String result = s;
        
        if(isCaseSwitchingCorrectInJava) {
            return result.toLowerCase();
        }
        
        // Country and ISO 3 language are checked against separate lists, so any pairing of the two
        // qualifies, not only matching ones.
        if(DOTTLESS_I_COUNTRIES.contains(Locale.getDefault().getCountry()) 
                && LANGUAGES_WITH_DOTLESS_I.contains(Locale.getDefault().getISO3Language())) {
            //Turkish, Lithuanian or Azerbaijan
            result = UPPERCASE_DOTLESS_I_PATTERN.matcher(result).replaceAll(LOWERCASE_DOTTLESS_I);
            
            // Like the step above, the lookahead leaves a capital followed by U+0307 alone, so
            // each two-character form is mapped only by its own pattern.
            result = UPPERCASE_DOTTED_I_PATTERN.matcher(result).replaceAll(LOWERCASE_DOTTED_I);
            result = UPPERCASE_DOTLESS_I_WITH_DOT_PATTERN.matcher(result).replaceAll(LOWERCASE_DOTTED_I);
            
            //capital I with dot => lowercase i + combining dot character
            result = UPPERCASE_DOTTED_I_WITH_DOT_PATTERN.matcher(result).replaceAll(LOWERCASE_DOTTED_I_WITH_DOT);
        } else {
            // In other languages even with dotted 'İ' have bad conversion to 'i' with double dot character.
            result = UPPERCASE_DOTTED_I_PATTERN.matcher(result).replaceAll(LOWERCASE_DOTTED_I_WITH_DOT);
            //capital I with dot => lowercase i + combining dot character
            result = UPPERCASE_DOTTED_I_WITH_DOT_PATTERN.matcher(result).replaceAll(LOWERCASE_DOTTED_I_WITH_DOUBLE_DOT);
        }
        
        //Use regular conversion also. Capital 'I' (without dot) is 
        //always converted to lowercase 'i' (without dot)
        return result.toLowerCase();
    }
    
    /**
     * Pre-mapping happens only in the listed locales; elsewhere this is String.toUpperCase with
     * the default locale. In those locales i becomes İ, ı becomes I, and forms followed by U+0307
     * keep the dot after the capital.
     */
    public static String toUpperCase(String s) {
        String result = s;
        
        if(isCaseSwitchingCorrectInJava) {
            return result.toUpperCase();
        }
        
        if(DOTTLESS_I_COUNTRIES.contains(Locale.getDefault().getCountry()) 
                && LANGUAGES_WITH_DOTLESS_I.contains(Locale.getDefault().getISO3Language())) {
            //Turkish, Lithuanian or Azerbaijan
            result = LOWERCASE_DOTTED_I_PATTERN.matcher(result).replaceAll(UPPERCASE_DOTTED_I);
            // The lookaheads keep i or ı followed by U+0307 for the two pair patterns below.
            result = LOWERCASE_DOTTLESS_I_PATTERN.matcher(result).replaceAll(UPPERCASE_DOTTLESS_I);
            
            //lowercase i + combining dot character => capital I with dot 
            result = LOWERCASE_DOTTLESS_I_WITH_DOT_PATTERN.matcher(result).replaceAll(UPPERCASE_DOTLESS_I_WITH_DOT);
            result = LOWERCASE_DOTTED_I_WITH_DOT_PATTERN.matcher(result).replaceAll(UPPERCASE_DOTTED_I_WITH_DOT);
        }  
            
        //Use regular conversion also. lowercase 'i' (without dot) is 
        //always converted to capital 'I' (without dot)        
        return result.toUpperCase();
    }    
}
//eof StringUtil.java
