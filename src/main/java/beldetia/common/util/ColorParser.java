package beldetia.common.util;

import java.awt.Color;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class parses and converts colors specified as string or hex value
 * to a Java Color instance
 *
 */
public class ColorParser {
    /**
     * The text holds space-separated pairs of a lowercase name and six-digit hex RGB. The static
     * block reads two tokens at a time, so a missing value throws NoSuchElementException.
     */
    private static final String COLORSTR = "black 000000 white FFFFFF red FF0000 yellow FFFF00 " +
        "lime 00FF00 aqua 00FFFF blue 0000FF fuchsia FF00FF gray 808080 silver C0C0C0 " +
        "maroon 800000 olive 808000 green 008000 teal 008080 navy 000080 purple 800080 "+
        "brown 5c3317 darkgreen 006400";

    /** hash table for the known color names */
    private static final Hashtable<String, Color> COLORHASH = new Hashtable<String, Color>();

    static {
        StringTokenizer st = new StringTokenizer(COLORSTR);
        while (st.hasMoreTokens()) {
            String key = st.nextToken();
            String sval = st.nextToken();
            // For example, "FF0000" parses to 16711680, which is red 255, green 0, blue 0.
            int rgb = Integer.parseInt(sval, 16);
            COLORHASH.put(key, new Color(rgb));
        }
        //java color names
        COLORHASH.put("cyan", Color.cyan);
        // These entries are added after the table, so reusing a table name here would override
        // that entry.
        COLORHASH.put("darkgray", Color.darkGray);
        COLORHASH.put("lightgray", Color.lightGray);
        COLORHASH.put("magenta", Color.magenta);
        COLORHASH.put("orange", Color.orange );
        COLORHASH.put("pink", Color.pink);
    }

    /**
     * Parses a string specifying a color into an AWT Color instance. Both a predefined color
     * string (such as red) and a hexadecimal containing value (such as #ff0000) may be specified.
     * @param str The color specification string
     * @return an AWT Color instance for the specified color
     * @throws IllegalArgumentException for syntax errors in the color specification string.
     */
    public static Color parseColor(String str) throws IllegalArgumentException {
        // Lower-casing makes name lookup case-insensitive, so all keys must be lowercase. A null
        // argument throws NullPointerException.
        str = str.trim().toLowerCase();

        if (str.startsWith("#")) {
            // it is a hexadecimal color value string
            str = str.substring(1);
            // Exactly six digits are required, so three-digit shorthand and an alpha channel are
            // rejected.
            if (str.length() != 6) {
                throw new IllegalArgumentException("color #" + str + " is not a 6-digit hexadecimal value");
            }
            int rgb;
            try {
               rgb = Integer.parseInt(str, 16);
            } catch(NumberFormatException ex) {
                // error reading hexadecimal value
                throw new IllegalArgumentException("color #" + str + " is not a valid hexadecimal value");
            }
            return new Color(rgb);
        } else {
            // try to interpret it as a named colors such as red
            Color c = COLORHASH.get(str);
            // Names are tried before bare hex.
            if (c != null) {
                return c;
            } else { // not in the list and does not start with #
                // Bare six-digit hex without '#' is accepted, so "ff0000" also parses as red.
                if (str.length() != 6) {
                    throw new IllegalArgumentException("color " + str + " is neither a known color name" +
                        " nor a 6-digit hexadecimal value");
                }
                int rgb;
                try {
                   rgb = Integer.parseInt(str, 16);
                } catch(NumberFormatException ex) {
                    // error reading hexadecimal value
                    throw new IllegalArgumentException("color #" + str + " is not a valid hexadecimal value");
                }
                return new Color(rgb);

            }
        }
    }
}
