/*
 * Holds the string keys under which reaction properties are stored, splits them into reserved and
 * other keys, and turns a key into a label for display. isReserved scans the fixed reserved array.
 * getUserFriendlyName first swaps the four EXPLAIN_ keys for descriptive labels from a static map
 * and then fixes the letter case. All members are static, and the map is filled once when the
 * class loads.
 */
package beldetia.alchemist.reactor.reactioneditor;

import java.util.HashMap;
import java.util.Map;

public final class Properties {

    public static final String PROPERTY_AUTHOR = "AUTHOR";
    public static final String PROPERTY_EXAMPLE = "EXAMPLE";
    public static final String PROPERTY_NAME = "NAME";
    public static final String PROPERTY_STANDARDIZATION = "STANDARDIZATION";
    public static final String PROPERTY_REAGENTS = "REAGENTS";
    public static final String PROPERTY_REFERENCES = "REFERENCES";
    public static final String PROPERTY_EXCLUDE = "EXCLUDE";
    public static final String PROPERTY_EXPLAINEXCLUDE = "EXPLAIN_EXCLUDE";
    public static final String PROPERTY_REACTIVITY = "REACTIVITY";
    public static final String PROPERTY_EXPLAINREACTIVITY = "EXPLAIN_REACTIVITY";
    public static final String PROPERTY_SELECTIVITY = "SELECTIVITY";
    public static final String PROPERTY_EXPLAINSELECTIVITY = "EXPLAIN_SELECTIVITY";
    public static final String PROPERTY_TOLERANCE = "TOLERANCE";
    public static final String PROPERTY_EXPLAINTOLERANCE = "EXPLAIN_TOLERANCE";
    public static final String PROPERTY_SYNTHESISCODE = "Synthesis Code";

    /**
     * Keys listed here are the ones isReserved accepts; AUTHOR, REAGENTS, REFERENCES and the
     * Synthesis Code key are not in it, so isReserved returns false for them.
     */
    public static final String[] BELDETIA_RESERVED_PROPERTIES = new String[]{
        PROPERTY_EXAMPLE,
        PROPERTY_NAME,
        PROPERTY_EXCLUDE,
        PROPERTY_EXPLAINEXCLUDE,
        PROPERTY_REACTIVITY,
        PROPERTY_EXPLAINREACTIVITY,
        PROPERTY_SELECTIVITY,
        PROPERTY_EXPLAINSELECTIVITY,
        PROPERTY_TOLERANCE,
        PROPERTY_EXPLAINTOLERANCE,
        PROPERTY_STANDARDIZATION
    };

    /**
     * Only the four EXPLAIN_ keys have entries; any other key goes straight to the case conversion
     * in getUserFriendlyName.
     */
    private static final Map<String, String> FRIENDLY_NAME_MAP;

    static {
        FRIENDLY_NAME_MAP = new HashMap<String, String>();
        FRIENDLY_NAME_MAP.put(PROPERTY_EXPLAINEXCLUDE, "Exclude Description");
        FRIENDLY_NAME_MAP.put(PROPERTY_EXPLAINREACTIVITY, "Reactivity Description");
        FRIENDLY_NAME_MAP.put(PROPERTY_EXPLAINTOLERANCE, "Tolerance Description");
        FRIENDLY_NAME_MAP.put(PROPERTY_EXPLAINSELECTIVITY, "Selectivity Description");
    }

    private Properties() { }

    /**
     * Decides whether the given property name is reserved.
     * @param propertyName the property name to decide
     * @return true if the given property name is reserved
     */
    public static boolean isReserved(String propertyName) {
        // Linear, case-sensitive scan that calls equals on the array entry, so a null name never
        // matches and yields false.
        for (int i = 0; i < BELDETIA_RESERVED_PROPERTIES.length; ++i) {
            if (BELDETIA_RESERVED_PROPERTIES[i].equals(propertyName)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns a more readable user friendly name
     * @param propertyName property name to make user friendly
     * @return the made user friendly name
     */
    public static String getUserFriendlyName(String propertyName) {
        String propName = propertyName;
        if (Properties.FRIENDLY_NAME_MAP.containsKey(propName)) {
            propName = Properties.FRIENDLY_NAME_MAP.get(propName);
        }
        // Upper-cases the first character and lower-cases the rest, keeping underscores:
        // EXPLAIN_REACTIVITY maps to Reactivity Description and ends as Reactivity description,
        // and TOLERANCE becomes Tolerance. An empty name makes charAt(0) throw
        // StringIndexOutOfBoundsException, and a null name gets past containsKey and fails here
        // with NullPointerException.
        return Character.toUpperCase(propName.charAt(0)) + propName.substring(1).toLowerCase();
    }

}
