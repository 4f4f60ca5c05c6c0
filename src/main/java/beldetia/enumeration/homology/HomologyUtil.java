package beldetia.enumeration.homology;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Tests on homology groups (pseudo atoms named after a {@link HomologyGroup}).
 */
public final class HomologyUtil {

    private HomologyUtil() {
    }

    /** Returns true if the alias names a homology group. */
    public static boolean isHomology(String alias) {
        // Any alias the HomologyGroup lookup finds counts, whatever the kind of group.
        return HomologyGroup.get(alias) != null;
    }

    /** Returns true if the alias names a homology group standing for one atom (metals, any atom). */
    public static boolean isAtomicHomology(String alias) {
        // An unknown alias gives false here and in the two tests below.
        HomologyGroup g = HomologyGroup.get(alias);
        return g != null && g.isAtomic();
    }

    /** Returns true if the alias names a group that is converted to other query features. */
    public static boolean isConvertibleHomology(String alias) {
        HomologyGroup g = HomologyGroup.get(alias);
        return g != null && g.isConvertible();
    }

    /** Returns true if the alias names a group the search handles itself. */
    public static boolean isHandledHomology(String alias) {
        HomologyGroup g = HomologyGroup.get(alias);
        return g != null && g.isHandled();
    }

    /** Returns true if an atom of the molecule (or of its R-group definitions) is a homology group. */
    public static boolean containsHomology(Molecule mol) {
        // The graph union also holds the R-group members, so a group inside a member is found.
        MoleculeGraph g = mol.getGraphUnion();
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            // Only pseudo atoms are tested; a non-pseudo atom with a homology alias does not
            // count.
            if (a.isPseudo() && isHomology(a.getAliasstr())) {
                return true;
            }
        }
        return false;
    }
}
