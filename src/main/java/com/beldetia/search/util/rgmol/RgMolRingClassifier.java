package com.beldetia.search.util.rgmol;

import beldetia.common.util.TernaryBoolean;
import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Map;

/**
 * Ring membership of the atoms and bonds of an R-group molecule over its R-group expansions:
 * TRUE if ring member in every expansion, FALSE if in none, UNKNOWN otherwise. Indexes are
 * those of the molecule's atom union (root atoms first, then the members' atoms).
 */
public class RgMolRingClassifier {

    /**
     * This property tags each atom with its union index, so atoms of an expansion can be traced
     * back.
     */
    private static final String UNION_INDEX = "beldetia.rgmol.unionIndex";
    /** At most this many expansions are examined; the rest count as unknown. */
    private static final int MAX_EXPANSIONS = 256;

    private final int atomCount;
    private final int[] atomInRing;
    private final int[] atomSeen;
    private final Map<Long, int[]> bondStats = new HashMap<>();
    private boolean truncated;

    RgMolRingClassifier(Molecule mol) {
        // Both arrays are indexed by union atom index and hold counts across the recorded
        // expansions.
        atomCount = mol.getGraphUnion().getAtomCount();
        atomInRing = new int[atomCount];
        atomSeen = new int[atomCount];
    }

    void classify(Molecule mol) {
        // The tags go on the clone, and the enumeration runs on the clone.
        Molecule copy = mol.clone();
        for (int i = 0; i < atomCount; i++) {
            copy.getAtom(i).putProperty(UNION_INDEX, Integer.valueOf(i));
        }
        MolEnumerator e = new MarkushEnumeratorFactory(MarkushEnumeratorFactory.RGROUPS).createEnumerator(copy);
        int n = 0;
        while (e.hasMoreElements()) {
            // The 257th expansion sets truncated, so at most 256 are recorded. Exactly 256
            // expansions leave truncated false.
            if (n++ >= MAX_EXPANSIONS) {
                truncated = true;
                break;
            }
            record(e.nextElement());
        }
    }

    private void record(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            Integer u = (Integer) m.getAtom(i).getProperty(UNION_INDEX);
            // Atoms without a tag, or with one outside the union, are not counted.
            if (u == null || u >= atomCount) {
                continue;
            }
            atomSeen[u]++;
            if (m.isRingAtom(i)) {
                atomInRing[u]++;
            }
        }
        for (int b = 0; b < m.getBondCount(); b++) {
            MolBond bond = m.getBond(b);
            Integer u1 = (Integer) bond.getAtom1().getProperty(UNION_INDEX);
            Integer u2 = (Integer) bond.getAtom2().getProperty(UNION_INDEX);
            // A bond is counted only when both of its ends carry a tag.
            if (u1 == null || u2 == null) {
                continue;
            }
            int[] s = bondStats.computeIfAbsent(key(u1, u2), k -> new int[2]);
            s[0]++;
            if (m.isRingBond(b)) {
                s[1]++;
            }
        }
    }

    private static long key(int a, int b) {
        // The smaller index goes in the high half, so (a, b) and (b, a) give the same key. For
        // example, (3, 1) gives 1 << 32 | 3.
        return ((long) Math.min(a, b) << 32) | Math.max(a, b);
    }

    /**
     * A count never seen is UNKNOWN. After truncation, neither TRUE nor FALSE is given, since
     * unrecorded expansions could differ. For example, seen 3 and inRing 2 give UNKNOWN.
     */
    private TernaryBoolean of(int seen, int inRing) {
        if (seen == 0) {
            return TernaryBoolean.UNKNOWN;
        }
        if (inRing == 0) {
            return truncated ? TernaryBoolean.UNKNOWN : TernaryBoolean.FALSE;
        }
        return inRing == seen && !truncated ? TernaryBoolean.TRUE : TernaryBoolean.UNKNOWN;
    }

    public TernaryBoolean getRingMembershipOfAtom(int atom) {
        return of(atomSeen[atom], atomInRing[atom]);
    }

    /** Ring membership of the bond between two atoms (union indexes). */
    public TernaryBoolean getRingMembershipOfBond(int atom1, int atom2) {
        int[] s = bondStats.get(key(atom1, atom2));
        // A bond present in no recorded expansion is UNKNOWN.
        return s == null ? TernaryBoolean.UNKNOWN : of(s[0], s[1]);
    }
}
