package beldetia.sss.search.rg;

import beldetia.struc.MoleculeGraph;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Helpers of the R-group search: hit overlap, atom IDs of the root, stereo comparisons.
 */
public final class RgSearchUtil {

    private RgSearchUtil() {
    }

    /** True if a target atom (index &gt;= 0) occurs in both group hits. */
    public static boolean areConflictingHits(int[][] hit1, int[][] hit2) {
        Set<Integer> used = new HashSet<>();
        for (int[] g : hit1) {
            for (int t : g) {
                // Negative entries are unmatched positions and never conflict.
                if (t >= 0) {
                    used.add(t);
                }
            }
        }
        for (int[] g : hit2) {
            for (int t : g) {
                if (t >= 0 && used.contains(t)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Index of the root atom of the given ID (IDs are root indexes + 1). */
    public static int getAtomIndexFromID(MoleculeGraph root, int id) {
        // IDs are root index + 1. Zero and negative values (R-node references) are rejected.
        if (id < 1 || id > root.getAtomCount()) {
            throw new IllegalArgumentException("No root atom with ID " + id);
        }
        return id - 1;
    }

    /** Position of the array in the list of arrays, -1 if absent. */
    public static int getIndexIn2DArray(int[] a, int[][] list) {
        for (int i = 0; i < list.length; i++) {
            if (Arrays.equals(a, list[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares a query cis/trans value with a target one (0 none, 1 cis, 2 trans, 3 either). A
     * query without a definite value matches any target; in exact mode it needs a target without
     * one too. A definite query value needs the same target value.
     */
    public static boolean isMatchingCT(int queryCT, int targetCT, boolean exact) {
        boolean qDefinite = queryCT == 1 || queryCT == 2;
        boolean tDefinite = targetCT == 1 || targetCT == 2;
        if (!qDefinite) {
            // A query value of 0 or 3 matches anything unless exact is set; in exact mode it
            // rejects a target of 1 or 2.
            return !exact || !tDefinite;
        }
        // A definite query value needs an equal target, so a target of 3 does not match a query of
        // 1.
        return queryCT == targetCT;
    }

    /**
     * Compares the chirality of a query center with the target atom matched to it.
     *
     * @param qParity query parity (1 odd, 2 even) relative to ascending ligand indexes
     * @param tParity target parity, the same way
     * @param qSign sign of the permutation of the query ligands listed (1 or -1)
     * @param tSign sign of the permutation of the matched target ligands, listed in the same order
     * @param qStereo query atom stereo (32 definite, 64 either, 0 none)
     * @param tStereo target atom stereo, the same way
     * @param check false if stereo is ignored
     * @return 2 no constraint, 1 same chirality, 0 different (or the target is not definite)
     */
    public static int compareChiralities(int qParity, int tParity, int qSign, int tSign,
            int qStereo, int tStereo, boolean check) {
        boolean qDefinite = qParity == 1 || qParity == 2;
        if (!check || !qDefinite || qStereo != 32) {
            return 2;
        }
        // A definite query center fails against an undefined target stereo, an undefined target
        // parity, or a zero permutation sign.
        if (tStereo != 32 || (tParity != 1 && tParity != 2) || qSign == 0 || tSign == 0) {
            return 0;
        }
        // Parity is turned into ±1 and multiplied by the permutation sign. For example, qParity 1
        // with sign -1 gives 1, and tParity 2 with sign 1 gives 1, so the result is the same
        // chirality.
        int q = (qParity == 1 ? -1 : 1) * qSign;
        int t = (tParity == 1 ? -1 : 1) * tSign;
        return q == t ? 1 : 0;
    }
}
