package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.graphics.MFont;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class contains some useful static functions that helps to map cml tags and attribute
 * values to special Marvin and/or Java types.
 */
public class PropertyReader {
    /**
     * Parses a string into a set of <em>double</em> values associated
     * with integers.
     *
     * @param val		String to be parsed.
     * @param propname		Constant containing the property name
     *				(read from parameter file).
     * @return An object of <em>Map</em> type that contains
     *	integer keys and <em>Double</em> values.
     *	null is returned if the input value is null.
     * @exception MolFormatException   if input string does not conform
     *				to the specification in field <em>propname</em>.
     */

    static Map<Integer,Double> readSetLT(String val,String propname)
	    throws MolFormatException {

        if(val == null){
            return null;
        }
        // Comma, space, tab and line breaks all separate entries, so "1:0.5, 2:1.0" yields {1=0.5,
        // 2=1.0}.
        StringTokenizer st = new StringTokenizer( val, ", \t\n\r");
        int n = st.countTokens();
        Map<Integer,Double> values = new HashMap<Integer,Double>();
        for ( int i = 0; i < n; i++ ) {
            String s = st.nextToken();
            int colon = s.indexOf(':');
            // Each entry must hold a colon; only a missing colon is reported as
            // MolFormatException.
            if ( colon < 0 ) {
                throw new MolFormatException("MDocument property "
                + "\"" + propname + "\" is in bad format");
            }
            // A non-numeric key or value throws NumberFormatException, not MolFormatException, and
            // a repeated key keeps the last value.
            int setNo = Integer.parseInt( s.substring( 0, colon ) );
            values.put(new Integer(setNo), Double.valueOf( s.substring( colon + 1)));
        }
        return values;
    }

        /**
         * A null value throws NullPointerException here, since Double.parseDouble rejects null
         * outside NumberFormatException.
         */
        static double readDoubleValue(String val,String property) throws MolFormatException{
        double doubleVal = 0.0;
        try{
            doubleVal = Double.parseDouble(val);
        }catch (NumberFormatException ex) {
            throw new MolFormatException("MDocument property "
					 + "\"" +  property + "\" is in bad format,"
					 + " double expected." );
        }
        return doubleVal;
    }



    /**
     * Parses a string into a set of MFont objects associated with integers.
     *
     * @param val		String to be parsed.
     * @param propname		Constant containing the property name
     *				(read from parameter file).
     * @return An object of <em>Map</em> type that contains
     *	integer keys and MFont values.
     * @exception MolFormatException  if input string does not conform to
     *	          the specification in field <em>propname</em>.
     */

    static Map<Integer,MFont> readSetFont(String val,String propname)
	    throws MolFormatException {

        if(val == null){
            return null;
        }
        // Space is not a separator here, unlike readSetLT, so font specifications containing
        // spaces stay in one entry.
        StringTokenizer st = new StringTokenizer( val, ",\t\n\r");
        int n = st.countTokens();
        Map<Integer,MFont> fonts = new HashMap<Integer,MFont>();
        for ( int i = 0; i < n; i++ ) {
            String s = st.nextToken();
            int colon = s.indexOf(':');
            if ( colon < 0 ) {
                throw new MolFormatException("MDocument property "
                + "\"" + propname + "\" is in bad format");
            }
            int setNo = Integer.parseInt( s.substring( 0, colon ) );
            fonts.put(new Integer(setNo), new MFont(s.substring( colon + 1)));
	    }
        return fonts;
    }

            /**
     * Converts a whitespace separated string to a floating point array.
     * null is returned if the input is null.
     */

    static double[] getTagPropertyAsDoubleArray( String s)
	    throws	MolFormatException {
        if(s!=null){
            // The default delimiters split on any whitespace; an empty or blank string gives a
            // zero-length array.
            StringTokenizer st = new StringTokenizer( s);
            int n = st.countTokens();
            try{
                double[] x = new double[n];
                for ( int i = 0; i < n; i++ ){
                    x[i] = Double.valueOf( st.nextToken()).doubleValue();
                }
                return x;
            }catch (NumberFormatException ex) {
                throw new MolFormatException( "invalid number in floating point array");
            }
        }
        return null;
    }

    /**
     * Unknown type names return null instead of failing; numeric parse errors surface as
     * NumberFormatException.
     */
    static Object getValue(String value, String dataType){
        if(dataType.equals("string")){
            return value;
        }else if(dataType.equals("integer")){
            return Integer.valueOf(value);
        }else if(dataType.equals("boolean")){
            return  Boolean.valueOf(value);
        }else if(dataType.equals("double")){
            return Double.valueOf(value);
        }else if(dataType.equals("float")){
            return Float.valueOf(value);
        }
        return null;
    }

 /**
     * Decodes the value of a string property, converts
     * it to its Java type and stores it on the atom under the given key.
     *
     * @param key		property key
     * @param dataType		data type of the value
     * @param value		string property value to be converted.
     * @param atom		atom that receives the property
     * @exception		MolFormatException  If the property has a value but it were not proper
     */
    static void readAtomProperties(String key, String dataType, String value, MolAtom atom)
	    throws	MolFormatException {
        Object propertyValue = getAtomProperty(key,dataType,value);
        atom.putProperty( key,propertyValue);
    }

    static Object getAtomProperty(String key, String dataType, String value)
	    throws	MolFormatException {
        if(key==null){
            throw new MolFormatException("Missing title attribute in <scalar> tag of atom description");
        }if(value==null){
            throw new MolFormatException("Missing value attribute in <scalar> tag of atom description");
        }if(dataType==null && !value.equals("")){
            throw new MolFormatException("Missing dataType attribute in <scalar> tag of atom description");
        }if(dataType==null){
            return null;
        }
        else if(dataType.startsWith("xsd:")){
            dataType = dataType.substring(4);
            return getValue(value,dataType);
        }
        else{
            throw new MolFormatException("Unsupported dataType attribute value: "+dataType);
        }
    }


    static void readBondProperties(String key, String dataType, String value, ParsedData parsedData) throws MolFormatException {
        if(key==null){
            throw new MolFormatException("Missing title attribute in <scalar> tag of atom description");
        }if(value==null){
            throw new MolFormatException("Missing value attribute in <scalar> tag of atom description");
        }if(dataType==null && !value.equals("")){
            throw new MolFormatException("Missing dataType attribute in <scalar> tag of atom description");
        }
        // Unlike atoms, a dataType without the "xsd:" prefix is silently ignored and adds no key.
        if(dataType==null){
            // Keys and values are appended in pairs so the two lists stay index-aligned.
            parsedData.propertyKey.add(key);
            parsedData.propertyValue.add(null);
        }
        else if(dataType.startsWith("xsd:")){
            dataType = dataType.substring(4);
            parsedData.propertyKey.add(key);
            parsedData.propertyValue.add(getValue(value,dataType));
        }
    }
}
