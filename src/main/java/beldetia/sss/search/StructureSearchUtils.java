package beldetia.sss.search;

import beldetia.common.util.Pair;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.options.semantics.SearchSemantics;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Helpers shared by the atom-by-atom search and its matchers.
 */
public final class StructureSearchUtils {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private StructureSearchUtils() {
    }

    /**
     * A plain hydrogen: H of natural mass, no charge, no radical, at most one bond, not a query
     * atom. Plain hydrogens are matched as hydrogen counts rather than as atoms.
     */
    public static boolean isPlainH(MolAtom a) {
        // Mass number 0 means natural mass. A hydrogen bonded to another hydrogen, as in H2, stays
        // an atom because it cannot be folded into a heavy atom's H count. The ligand is only read
        // when there is exactly one bond.
        return a.getAtno() == 1 && a.getMassno() == 0 && a.getCharge() == 0 && a.getRadical() == 0
                && a.getBondCount() <= 1 && a.getQueryString() == null && !a.hasQProps()
                && (a.getBondCount() == 0 || a.getLigand(0).getAtno() != 1);
    }

    public static boolean isPlainH(ReadOnlySearchData data, int inner) {
        return isPlainH(data.getAtom(inner));
    }

    /** Returns true if the atom takes no part in the atom-by-atom matching. */
    public static boolean skipAtom(ReadOnlySearchData data, int inner) {
        return isPlainH(data, inner);
    }

    /** The molecule atom of an inner index. */
    public static MolAtom getInnerToRearrangedAtom(ReadOnlySearchData data, int inner) {
        return data.getAtom(inner);
    }

    /**
     * Returns true if a query atom may match a plain hydrogen of the target: an explicit
     * hydrogen query atom always may; other query atoms only when the semantics let any atom
     * match hydrogens.
     */
    public static boolean canMatchToH(ReadOnlySearchData query, ReadOnlySearchData target, int queryAtom, SearchSemantics semantics) {
        MolAtom q = query.getAtom(queryAtom);
        // A hydrogen query atom matches plain hydrogens whatever the semantics.
        if (q.getAtno() == 1) {
            return true;
        }
        return !semantics.canAnyMatchToSpecialH();
    }

    /** Returns true if the query's SMARTS of the atom mentions hydrogen, or all hydrogens are needed. */
    public static boolean hasHReferenceInSMARTS(ReadOnlySearchData query, int queryAtom, String[] smartsAtomTrees, boolean allHydrogensNeeded) {
        if (allHydrogensNeeded) {
            return true;
        }
        // A null array or an index past its end counts as no SMARTS for the atom, so the result is
        // false.
        String s = smartsAtomTrees == null || queryAtom >= smartsAtomTrees.length ? null : smartsAtomTrees[queryAtom];
        return s != null && (s.contains("#1") || s.contains("H"));
    }

    /** The initialization needs of the structure: all hydrogens are needed for SMARTS structures. */
    public static InitializationIndicator getCombinedInitializationIndicator(ReadOnlySearchData data) {
        InitializationIndicator ii = new InitializationIndicator();
        // One "#1" in any atom's SMARTS sets the flag for the whole structure, and nothing clears
        // it again. Null entries are skipped.
        for (String s : data.getSmartsAtomTrees()) {
            if (s != null && s.contains("#1")) {
                ii.isAllHydrogensNeeded = true;
            }
        }
        return ii;
    }

    /** Returns true if the pseudo atom label is among the exact special atoms of the options. */
    public static boolean isExactPseudoMatchingNeeded(MolSearchOptions options, String label) {
        String exact = options.getExactSpecialAtomMatching();
        if (exact == null) {
            return false;
        }
        // Labels may be separated by commas, semicolons or whitespace, and the comparison ignores
        // case. For example, "A,b;C" gives A, b and C, so the label "B" matches.
        for (String s : exact.split("[,;\\s]+")) {
            if (s.trim().equalsIgnoreCase(label)) {
                return true;
            }
        }
        return false;
    }

    /** Returns true if the atom has enough neighbours (with implicit H) to be a stereo centre. */
    public static boolean hasEnoughBondsForStereo(ReadOnlySearchData data, int inner) {
        MolAtom a = data.getAtom(inner);
        // Implicit hydrogens count as neighbours. For example, 2 bonds and 1 implicit H give 3,
        // which is enough.
        return a.getBondCount() + a.getImplicitHcount() >= 3;
    }

    /**
     * Returns the tetrahedral parity (1 odd, 2 even, 0 none or unknown) of an atom, or 0 when the
     * options say the structure's stereo is to be ignored.
     */
    public static int getTetrahedralParity(Molecule mol, int atom, MolSearchOptions options) {
        if (options.getStereoSearchType() == SearchConstants.STEREO_IGNORE || options.isIgnoreTetrahedralStereo()) {
            return 0;
        }
        int p = mol.getLocalParity(atom);
        // Any parity other than 1 or 2 is reported as 0.
        return p == 1 || p == 2 ? p : 0;
    }

    /**
     * The enhanced stereo group of an atom: its type (0 none, 1 absolute, 2 OR, 3 AND) and number.
     * An atom with no group is absolute if the molecule (or the absolute stereo option) says so.
     */
    public static Pair<Integer, Integer> getGroupTypeAndGroupNumber(Molecule mol, int atom, MolSearchOptions options, boolean isQuery) {
        MolAtom a = mol.getAtom(atom);
        int type = a.getStereoGroupType();
        if (type == 0) {
            boolean abs = mol.isAbsStereo() || (isQuery ? options.isQueryAbsoluteStereo() : options.isTargetAbsoluteStereo());
            // An atom with no group becomes absolute (1) or AND (3), always with group number 0.
            type = abs ? 1 : 3;
            return new Pair<>(type, 0);
        }
        return new Pair<>(type, a.getStereoGroupNumber());
    }

    /** Turns a negative {@link java.util.Arrays#binarySearch} result into its insertion point. */
    public static int getInsertionPoint(int binarySearchResult) {
        // For example, -3 gives insertion point 2. Non-negative results are returned unchanged.
        return binarySearchResult >= 0 ? binarySearchResult : -binarySearchResult - 1;
    }
}
