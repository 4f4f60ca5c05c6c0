package beldetia.struc.util.atomutil;

import beldetia.struc.MolAtom;

/**
 * Helpers for the query properties of atoms.
 */
public class QueryUtil {

    private QueryUtil() {
    }

    /**
     * Returns true if the atom has a query property (implicit H "H", ring count "R", ring bonds
     * "rb", substitution "s", unsaturation "u", connectivity "X", degree "D", the query
     * aromaticity "a" ...) whose name is not in the excluded labels.
     *
     * @param exclude the property names to ignore, written one after the other, e.g. "Hs"
     */
    public static boolean hasQueryProp(MolAtom atom, String exclude) {
        for (String key : atom.getQPropNameSet()) {
            // This is a substring test: a key counts as excluded wherever it occurs in exclude.
            // With exclude "Hrb", the key "rb" is skipped.
            if (exclude.indexOf(key) < 0) {
                return true;
            }
        }
        // Query aromaticity is stored apart from the named properties, so it is checked last,
        // under the label 'a'.
        return atom.getQueryAromaticity() != 0 && exclude.indexOf('a') < 0;
    }
}
