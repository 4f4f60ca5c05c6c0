package beldetia.sss.screen.composite;

import beldetia.common.util.TernaryBoolean;
import beldetia.sss.util.RingMembershipUtil;
import beldetia.struc.MolAtom;

/**
 * Atom counts for the composite screen: one row for all atoms and one for the ring atoms, each
 * with the counts of carbon, nitrogen, oxygen, sulfur, halogen, phosphorus, other hetero and
 * all heavy atoms. A query counts only atoms that surely are of the class (query atoms count
 * only as heavy atoms); a target counts atoms of unknown ring membership as ring atoms.
 */
public final class AtomStatCalculator {

    private static final int C = 0;
    private static final int N = 1;
    private static final int O = 2;
    private static final int S = 3;
    private static final int HALOGEN = 4;
    private static final int P = 5;
    private static final int OTHER = 6;
    private static final int HEAVY = 7;

    private AtomStatCalculator() {
    }

    public static int[][] calculate(MolAtom[] atoms, RingMembershipUtil ringInfo, boolean queryMode) {
        // Row 0 counts all atoms and row 1 ring atoms. Columns follow the constants C through
        // HEAVY.
        int[][] counts = new int[2][8];
        for (int i = 0; i < atoms.length; i++) {
            MolAtom a = atoms[i];
            int z = a.getAtno();
            // Plain hydrogens are skipped. A hydrogen with a mass number, such as deuterium, is
            // counted as a heavy atom only.
            if (z == 1 && a.getMassno() == 0) {
                continue;
            }
            int cls = classOf(z);
            TernaryBoolean ring = ringInfo.isRingAtom(a, i);
            // Unknown ring membership counts as ring for targets only, so a target's ring counts
            // never fall below what a query could require.
            boolean inRing = ring == TernaryBoolean.TRUE || (ring == TernaryBoolean.UNKNOWN && !queryMode);
            add(counts[0], cls, z, queryMode);
            if (inRing) {
                add(counts[1], cls, z, queryMode);
            }
        }
        return counts;
    }

    private static void add(int[] row, int cls, int z, boolean queryMode) {
        // Atomic numbers 1 to 118 are elements. Anything else is counted in full only in target
        // mode.
        boolean definite = z > 0 && z < 119;
        if (definite || !queryMode) {
            if (cls >= 0) {
                row[cls]++;
            }
            row[HEAVY]++;
        } else if (z != MolAtom.RGROUP && z != 133) {
            row[HEAVY]++;
        }
    }

    private static int classOf(int z) {
        switch (z) {
            case 6:
                return C;
            case 7:
                return N;
            case 8:
                return O;
            case 16:
                return S;
            case 9:
            case 17:
            case 35:
            case 53:
            case 85:
                return HALOGEN;
            case 15:
                return P;
            default:
                // Elements outside the listed classes go to OTHER. Hydrogen and non-elements get
                // no class (-1).
                return z > 1 && z < 119 ? OTHER : -1;
        }
    }
}
