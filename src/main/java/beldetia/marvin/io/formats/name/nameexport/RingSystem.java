package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * The smallest set of smallest rings of a ring system and how they are fused.
 */
class RingSystem {

    final Molecule molecule;
    /** The rings, as atom indexes in ring order. */
    final int[][] rings;

    RingSystem(Molecule m) {
        this.molecule = m;
        this.rings = m.getSSSR();
    }

    /** The atoms two rings share. */
    private int[] shared(int r1, int r2) {
        return java.util.Arrays.stream(rings[r1]).filter(a -> contains(rings[r2], a)).toArray();
    }

    private static boolean contains(int[] ring, int a) {
        for (int x : ring) {
            if (x == a) {
                return true;
            }
        }
        return false;
    }

    /**
     * The rings in chain order if the system is a chain of ortho-fused rings (each ring shares
     * one bond with the one before and one with the one after it, and no atom with any other),
     * otherwise null.
     */
    int[] getLinearFusedRings() {
        int n = rings.length;
        int[] degree = new int[n];
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                int s = shared(i, j).length;
                // Two shared atoms count as an ortho-fusion bond; one (spiro) or more than two
                // refuse the chain.
                if (s == 2) {
                    degree[i]++;
                    degree[j]++;
                } else if (s != 0) {
                    return null;
                }
            }
        }
        int start = -1;
        for (int i = 0; i < n; i++) {
            // A ring fused to three or more others branches the chain.
            if (degree[i] > 2) {
                return null;
            }
            // The first ring with at most one neighbour is a chain end; a single ring has degree 0
            // and forms the chain alone.
            if (degree[i] <= 1 && start < 0) {
                start = i;
            }
        }
        // Every ring has two neighbours: the rings close a cycle, not a chain.
        if (start < 0) {
            return null;
        }
        int[] order = new int[n];
        boolean[] used = new boolean[n];
        order[0] = start;
        used[start] = true;
        for (int k = 1; k < n; k++) {
            int next = -1;
            for (int j = 0; j < n && next < 0; j++) {
                // With degrees at most 2, at most one unused ring shares a bond with the previous
                // one.
                if (!used[j] && shared(order[k - 1], j).length == 2) {
                    next = j;
                }
            }
            if (next < 0) {
                // A ring not connected to the chain is never reached.
                return null;
            }
            order[k] = next;
            used[next] = true;
        }
        return order;
    }

    /**
     * For three consecutive rings of a chain: if the fusion bonds of the middle ring are
     * angular (an atom of one is bonded to an atom of the other, as at the bay of
     * phenanthrene), the atom of {@code r3} where peripheral numbering starts: the neighbour,
     * outside the middle ring, of the fusion atom of {@code r2}/{@code r3} far from the bay
     * (C1 of phenanthrene); -1 for linear fusion (anthracene).
     */
    int computeAngle(int r1, int r2, int r3) {
        int[] s1 = shared(r1, r2);
        int[] s2 = shared(r2, r3);
        // Rings not each ortho-fused to the middle one give -1.
        if (s1.length != 2 || s2.length != 2) {
            return -1;
        }
        int far = -1;
        boolean angular = false;
        for (int b : s2) {
            boolean near = false;
            for (int a : s1) {
                // b is near when it is bonded to an atom of the r1/r2 fusion bond: the bay of an
                // angular fusion.
                near |= molecule.getAtom(a).getBondTo(molecule.getAtom(b)) != null;
            }
            angular |= near;
            if (!near) {
                far = b;
            }
        }
        // Linear fusion has no near atom, and with both atoms near there is no far one; both give
        // -1.
        if (!angular || far < 0) {
            return -1;
        }
        MolAtom x = molecule.getAtom(far);
        // The first neighbour of the far atom that lies in r3 but not in r2 is taken.
        for (int k = 0; k < x.getLigandCount(); k++) {
            int i = molecule.indexOf(x.getLigand(k));
            if (contains(rings[r3], i) && !contains(rings[r2], i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every peripheral numbering of the ring chain (FR-5.3): from each non-fusion atom that
     * follows a fusion atom, in both directions, fusion atoms lettered after the locant before
     * them ("4a" as 401, other locants as plain numbers).
     */
    int[][] linearFusedNumberings(int[] ringOrder, int atomCount) {
        // The caller's atom count must match the ring system's.
        if (atomCount != molecule.getAtomCount()) {
            throw new IUPACNamer.Failure("Ring system of " + molecule.getAtomCount() + " atoms, " + atomCount + " expected");
        }
        List<MolBond> periphery = new ArrayList<>();
        // Rings are passed in chain order, so the periphery bonds, the start of the cycle and the
        // order of the numberings follow the chain.
        int[][] ordered = java.util.Arrays.stream(ringOrder).mapToObj(r -> rings[r]).toArray(int[][]::new);
        int[] ringCount = NamingCentral.ringCounts(molecule, ordered, periphery);
        int[] cycle = NamingCentral.peripheralCycle(molecule, periphery, ringCount);
        if (cycle == null) {
            throw new IUPACNamer.Failure("Ring system has no simple periphery");
        }
        // Fusion atoms are always lettered here.
        List<int[]> res = NamingCentral.walkNumberings(molecule, cycle, ringCount, ringOrder.length, true);
        for (int[] num : res) {
            for (int i = 0; i < num.length; i++) {
                // As in getNumbering: plain locants such as 400 become 4, lettered ones such as
                // 401 stay.
                num[i] = num[i] % 100 == 0 ? num[i] / 100 : num[i];
            }
        }
        return res.toArray(new int[0][]);
    }
}
