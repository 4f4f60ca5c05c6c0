package beldetia.naming.n2s;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.parse.HeteroAtomStr;

/**
 * Older helpers of the name parser.
 */
public class UtilLegacy {

    private UtilLegacy() {
    }

    /**
     * Whether a name part is the given name, also with its final "e" elided before a vowel or
     * a suffix ("ane" and "an", "ole" and "ol").
     */
    public static boolean isName(String s, String name) {
        if (s == null) {
            return false;
        }
        // Example: isName("an", "ane") and isName("ol", "ole") are true. A name without a final
        // "e" must match exactly, and a null part gives false.
        return s.equals(name) || (name.endsWith("e") && s.equals(name.substring(0, name.length() - 1)));
    }

    /** Whether a structure is a hetero atom replacement prefix ("oxa", "aza" ...). */
    public static boolean isHetero(Str s) {
        return s instanceof HeteroAtomStr;
    }
}
