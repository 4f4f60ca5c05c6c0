/*
 * Builds per-molecule counts of heavy atoms by element, of atoms with a mass number, and of bond
 * types 1 to 4, then compares a query's counts with a target's to decide from counts alone whether
 * the pair can match. Each side is counted once in the constructor, and the static compare walks
 * both sets of arrays with a checker. The checker demands query count ≤ target count, or equality
 * for duplicate search. Polymer S-groups turn the comparison off unless end-group matching is on
 * and monomers are not transformed.
 */
package beldetia.sss.search;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.sss.SearchConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class AtomBondStat {

    private static interface Checker {

        boolean compatible(int queryCount, int targetCount);
    }

    /**
     * Substructure-style rule: the target may hold more of a type than the query, so 2 query N
     * against 3 target N passes.
     */
    private static final Checker DEFAULT_COMPATIBILITY_CHECKER = new Checker() {
        public boolean compatible(final int q, final int t) {
            return q <= t;
        }
    };

    /**
     * Equality rule: 2 query N against 3 target N fails.
     */
    private static final Checker PERFECT_COMPATIBILITY_CHECKER = new Checker() {
        public boolean compatible(final int q, final int t) {
            return q == t;
        }
    };

    private static Checker getCompatibilityChecker(final MolSearchOptions searchOptions) {
        return (searchOptions.getSearchType() == SearchConstants.DUPLICATE)
                ? PERFECT_COMPATIBILITY_CHECKER : DEFAULT_COMPATIBILITY_CHECKER;
    }

    /**
     * Indexed by atomic number and filled only for 2 to 108, so hydrogen (1) and codes of 109 or
     * above are never counted.
     */
    final private int statAtomTypeCounts[];
    /**
     * Highest atomic number counted; compare uses it to bound its loops.
     */
    private int statAtomTypeCountsLength;
    /**
     * Indexed by bond type 1 to 4, with slot 0 unused; a bond counts only if both of its ends are
     * counted heavy atoms.
     */
    final private int statBondTypeCounts[];
    final private boolean hasPolymerSgroup;
    /**
     * Per atomic number; unlike the element counts, this also counts hydrogen.
     */
    final private int isotopeCount[];
    /**
     * Set by any bond type outside 1 to 4 other than coordinate; compare then skips bond counts
     * when this molecule is the target.
     */
    private boolean hasQueryBonds = false;

    public AtomBondStat(final Molecule molecule) {
        statAtomTypeCounts = new int[109];
        isotopeCount = new int[109];
        statAtomTypeCountsLength = 0;
        statBondTypeCounts = new int[5];
        for (int atomIdx = 0; atomIdx < molecule.getAtomCount(); atomIdx++) {
            final MolAtom atom = molecule.getAtom(atomIdx);
            final int atomType = atom.getAtno();
            if (1 < atomType && atomType < 109) {
                statAtomTypeCounts[atomType]++;
                if (statAtomTypeCountsLength < atomType) {
                    statAtomTypeCountsLength = atomType;
                }
            }
            if (atom.getMassno() != 0 && atomType < 109) {
                isotopeCount[atomType]++;
            }
        }

        for (int i = 0; i < molecule.getBondCount(); i++) {
            final MolBond bond = molecule.getBond(i);
            final int bt = bond.getType();
            if (1 <= bt && bt <= 4) {
                final int at1 = bond.getAtom1().getAtno();
                final int at2 = bond.getAtom2().getAtno();
                if (1 < at1 && at1 < 109 && 1 < at2 && at2 < 109) {
                    statBondTypeCounts[bt]++;
                }
            } else if (bt != MolBond.COORDINATE) {
                hasQueryBonds = true;
            }
        }
        hasPolymerSgroup = PolymerUtil.hasPolymerSgroup(molecule);
    }

    public static boolean compare(final AtomBondStat queryStat, final AtomBondStat targetStat,
            final MolSearchOptions searchOptions,
            final int maxBondTypeToCheck) {

        // Counts are compared only when neither side has a polymer S-group, or when end-group
        // matching is on without monomer transformation; in every other case the pair passes.
        if (searchOptions.isEndgroupMatching() && !searchOptions.areMonomersTransformed()
                || (!queryStat.hasPolymerSgroup && !targetStat.hasPolymerSgroup)) {

            final Checker checker = getCompatibilityChecker(searchOptions);
    
            // Checking Atoms of different element types
            final int maxLen = Math.max(queryStat.statAtomTypeCountsLength, targetStat.statAtomTypeCountsLength);
            for (int i = 1; i <= maxLen; i++) {
                if (!checker.compatible(queryStat.statAtomTypeCounts[i], targetStat.statAtomTypeCounts[i])) {
                    return false;
                }
            }
    
            // maxBondTypeToCheck must not exceed 4, the last slot of the bond array.
            if (!targetStat.hasQueryBonds) {
                // Checking Bonds of different types
                for (int i = 1; i <= maxBondTypeToCheck; i++) {
                    if (!checker.compatible(queryStat.statBondTypeCounts[i], targetStat.statBondTypeCounts[i])) {
                        return false;
                    }
                }
            }

            // In duplicate search with isotopes ignored, the per-element counts of atoms with a
            // mass number must still be equal, checked up to the highest counted heavy element.
            if (searchOptions.getSearchType() == SearchConstants.DUPLICATE
                    && searchOptions.getIsotopeMatching() == SearchConstants.ISOTOPE_MATCHING_IGNORE) {
                for (int i = 1; i <= maxLen; i++) {
                    if (!checker.compatible(queryStat.isotopeCount[i], targetStat.isotopeCount[i])) {
                        return false;
                    }
                }
            }

            return true;
        } else {
            return true;
        }
    }
}
