package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Ring numbering of fused ring systems for naming.
 */
public class NamingCentral {

    /** Hetero atoms in decreasing seniority (IUPAC P-25.3.4.2.4): O, S, Se, Te, N, P, As ... */
    static final int[] SENIORITY = {8, 16, 34, 52, 7, 15, 33, 51, 83, 14, 32, 50, 82, 5, 80};

    private NamingCentral() {
    }

    /**
     * Numbers the atoms of an ortho- or ortho-and-peri-fused ring system (IUPAC FR-5): the
     * periphery is numbered in one direction, starting at a non-fusion atom that follows a fusion
     * atom; fusion atoms take the locant of the atom before them with a letter ("4a") when
     * {@code letterFusionAtoms}, a number of their own otherwise; interior atoms come last.
     * Of the candidate numberings, the one giving low locants first to the hetero atoms as a set
     * (FR-5.4 c), then to the fusion carbon atoms (d), then to the fusion hetero atoms (e), then
     * to the hetero atoms in the order O, S, Se, Te, N, P ... (f) is taken. The orientation rules
     * of FR-5.3 are not applied, so the special numberings of anthracene, phenanthrene or purine
     * are not produced.
     * @return the locant of each atom by atom index (fusion atoms as number * 100 + letter, see
     *         {@link Util#locant(int)}), or null if the molecule is not a fused ring system
     */
    public static int[] getNumbering(Molecule m, boolean letterFusionAtoms) {
        int n = m.getAtomCount();
        int[][] rings = m.getSSSR();
        // Empty or acyclic molecules have no numbering.
        if (n == 0 || rings.length == 0) {
            return null;
        }
        List<MolBond> periphery = new ArrayList<>();
        int[] ringCount = ringCounts(m, rings, periphery);
        int[] cycle = peripheralCycle(m, periphery, ringCount);
        // Null when some atom is in no ring or the periphery is not one cycle.
        if (cycle == null) {
            return null;
        }
        int[] best = null;
        int[][] bestKey = null;
        for (int[] num : walkNumberings(m, cycle, ringCount, rings.length, letterFusionAtoms)) {
            int[][] key = key(m, num, ringCount);
            // Strict < keeps the first of equally good numberings, in walk order.
            if (best == null || compare(key, bestKey) < 0) {
                best = num;
                bestKey = key;
            }
        }
        if (best == null) {
            return null;
        }
        for (int i = 0; i < n; i++) {
            // Plain locants are stored times 100 and only those lose the factor: 400 becomes 4,
            // while a fusion atom's 401 ("4a") stays.
            best[i] = best[i] % 100 == 0 ? best[i] / 100 : best[i];
        }
        return best;
    }

    /**
     * The number of rings each atom is in; the bonds of one ring only (the periphery) are added
     * to {@code periphery}, in the order of the rings.
     */
    static int[] ringCounts(Molecule m, int[][] rings, List<MolBond> periphery) {
        int[] ringCount = new int[m.getAtomCount()];
        List<MolBond> inner = new ArrayList<>();
        for (int[] ring : rings) {
            for (int k = 0; k < ring.length; k++) {
                ringCount[ring[k]]++;
                MolBond b = m.getAtom(ring[k]).getBondTo(m.getAtom(ring[(k + 1) % ring.length]));
                // A bond met a second time is shared by two rings and moves to inner; inner bonds
                // are never re-added, so the periphery keeps bonds of exactly one ring, in
                // first-seen order.
                if (periphery.remove(b)) {
                    inner.add(b);
                } else if (!inner.contains(b)) {
                    periphery.add(b);
                }
            }
        }
        return ringCount;
    }

    /**
     * The locants ({@link #number}) of every walk along the peripheral cycle that starts at a
     * non-fusion atom following a fusion atom, in both directions.
     */
    static List<int[]> walkNumberings(Molecule m, int[] cycle, int[] ringCount, int ringTotal, boolean letters) {
        List<int[]> res = new ArrayList<>();
        int len = cycle.length;
        for (int start = 0; start < len; start++) {
            for (int dir = -1; dir <= 1; dir += 2) {
                // prev is the atom before start in the walking direction; adding len keeps the
                // index non-negative when dir is -1.
                int prev = cycle[((start - dir) % len + len) % len];
                // A walk starts at a non-fusion atom right after a fusion atom; with one ring
                // every atom qualifies. Naphthalene gives only C1, C4, C5 and C8, each in the one
                // direction leading away from its fusion neighbour: 4 walks.
                if (ringCount[cycle[start]] > 1 || (ringCount[prev] < 2 && ringTotal > 1)) {
                    continue;
                }
                int[] walk = new int[len];
                for (int k = 0; k < len; k++) {
                    walk[k] = cycle[((start + dir * k) % len + len) % len];
                }
                res.add(number(m, walk, ringCount, letters));
            }
        }
        return res;
    }

    /** The peripheral atoms in ring order, or null if the periphery is not one simple cycle. */
    static int[] peripheralCycle(Molecule m, List<MolBond> periphery, int[] ringCount) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (ringCount[i] == 0) {
                return null;
            }
        }
        MolAtom first = periphery.get(0).getAtom1();
        List<MolBond> left = new ArrayList<>(periphery);
        List<Integer> order = new ArrayList<>();
        MolAtom a = first;
        do {
            order.add(m.indexOf(a));
            MolBond next = null;
            for (MolBond b : left) {
                // The first unused bond at the atom is followed; with more than two peripheral
                // bonds at an atom the walk can close early, which the leftover check catches.
                if (b.getAtom1() == a || b.getAtom2() == a) {
                    next = b;
                    break;
                }
            }
            if (next == null) {
                return null;
            }
            left.remove(next);
            a = next.getOtherAtom(a);
        } while (a != first);
        // Bonds left over mean the periphery is not one simple cycle.
        if (!left.isEmpty()) {
            return null;
        }
        return order.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Locants (number * 100 + letter) along a peripheral walk, interior atoms lettered after the
     * last peripheral locant.
     */
    static int[] number(Molecule m, int[] walk, int[] ringCount, boolean letters) {
        int[] num = new int[m.getAtomCount()];
        int count = 0;
        int letter = 0;
        for (int i : walk) {
            // A fusion atom after the first numbered atom takes the previous number with the next
            // letter; letter restarts after each plain atom, so consecutive fusion atoms get a, b,
            // c. Naphthalene: 100, 200, 300, 400, 401, 500 ... 800, 801.
            if (letters && ringCount[i] > 1 && count > 0) {
                num[i] = count * 100 + ++letter;
            } else {
                num[i] = ++count * 100;
                letter = 0;
            }
        }
        for (int i = 0; i < num.length; i++) {
            if (num[i] == 0) {
                // Interior atoms are still 0, as every walked atom gets at least 100; they
                // continue the letters after the last peripheral locant, or take the next numbers
                // without letters.
                num[i] = letters ? count * 100 + ++letter : ++count * 100;
            }
        }
        return num;
    }

    /** The sorted locant sets the numbering criteria compare, in the order they apply. */
    private static int[][] key(Molecule m, int[] num, int[] ringCount) {
        List<int[]> key = new ArrayList<>();
        // Criterion c: all hetero atoms as a set.
        key.add(locants(m, num, i -> m.getAtom(i).getAtno() != 6));
        // Criterion d: the fusion carbons.
        key.add(locants(m, num, i -> ringCount[i] > 1 && m.getAtom(i).getAtno() == 6));
        // Criterion e: the fusion hetero atoms.
        key.add(locants(m, num, i -> ringCount[i] > 1 && m.getAtom(i).getAtno() != 6));
        List<Integer> ordered = new ArrayList<>();
        // Criterion f: locants grouped by SENIORITY, each group ascending; elements outside
        // SENIORITY count only in the first array.
        for (int atno : SENIORITY) {
            for (int l : locants(m, num, i -> m.getAtom(i).getAtno() == atno)) {
                ordered.add(l);
            }
        }
        key.add(ordered.stream().mapToInt(Integer::intValue).toArray());
        return key.toArray(new int[0][]);
    }

    private static int[] locants(Molecule m, int[] num, java.util.function.IntPredicate p) {
        // Locants are compared in the times-100 form, so 4a (401) sorts between 4 (400) and 5
        // (500).
        int[] l = java.util.stream.IntStream.range(0, m.getAtomCount()).filter(p).map(i -> num[i]).toArray();
        Arrays.sort(l);
        return l;
    }

    /** Compares locant sets term by term at the first point of difference. */
    static int compare(int[][] a, int[][] b) {
        // b must hold at least as many arrays as a; each pair is compared lexicographically, a
        // shorter array that is a prefix of the other being lower.
        for (int k = 0; k < a.length; k++) {
            int c = Arrays.compare(a[k], b[k]);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
