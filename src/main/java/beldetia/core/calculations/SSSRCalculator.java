package beldetia.core.calculations;

import beldetia.struc.Smolecule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Computes the smallest set of smallest rings (a minimum cycle basis) of a molecule. A ring is a
 * set of bond indices packed into longs: bit {@code i % 64} of word {@code i / 64} stands for
 * bond {@code i}; every ring array has {@code bondCount / 64 + 1} words.
 * <p>
 * The rings are chosen by Horton's method: for each atom v of a ring system and each ring bond
 * (x, y), the cycle made of the shortest path v..x, the bond and the shortest path y..v is a
 * candidate; the candidates are taken by increasing size while they are independent of those
 * already taken (Gaussian elimination over GF(2)), until the cyclomatic number is reached.
 */
public class SSSRCalculator {

    /** Most extra rings that {@link #generateCSSRfromSSSR(long[][])} returns. */
    private static final int MAX_EXTRA_RINGS = 5000;

    private final int atomCount;
    private final int bondCount;
    private final int words;
    private final int[] bondAtom1;
    private final int[] bondAtom2;
    /** Neighbour atoms and incident bonds of each atom, ring bonds only. */
    private int[][] nbrAtoms;
    private int[][] nbrBonds;

    public SSSRCalculator(Smolecule mol) {
        atomCount = mol.getAtomCount();
        bondCount = mol.getBondCount();
        // Always one word more than bondCount / 64 rounded down: 64 bonds take 2 words, and no
        // bonds still take 1.
        words = bondCount / 64 + 1;
        bondAtom1 = new int[bondCount];
        bondAtom2 = new int[bondCount];
        // Bond ends are read once; later changes to the molecule are not seen.
        for (int i = 0; i < bondCount; i++) {
            bondAtom1[i] = mol.getBondAtom1(i);
            bondAtom2[i] = mol.getBondAtom2(i);
        }
    }

    /** @return true if bit {@code i} is set in the packed bond set */
    public static boolean get(int i, long[] set) {
        int w = i >> 6;
        // Bits past the end of a shorter array read as unset.
        return w < set.length && (set[w] & (1L << (i & 63))) != 0;
    }

    private static void set(int i, long[] set) {
        set[i >> 6] |= 1L << (i & 63);
    }

    private static int cardinality(long[] set) {
        int n = 0;
        for (long w : set) {
            n += Long.bitCount(w);
        }
        return n;
    }

    /**
     * Lists the atoms of each ring in the order they follow each other around the ring, starting
     * with the lower-indexed atom of the ring's lowest-indexed bond.
     */
    public static int[][] fillRingAtoms(Smolecule mol, long[][] rings) {
        int[][] result = new int[rings.length][];
        for (int r = 0; r < rings.length; r++) {
            result[r] = ringAtoms(mol, rings[r]);
        }
        return result;
    }

    private static int[] ringAtoms(Smolecule mol, long[] ring) {
        List<Integer> bonds = new ArrayList<>();
        for (int i = 0; i < mol.getBondCount(); i++) {
            if (get(i, ring)) {
                bonds.add(i);
            }
        }
        int n = bonds.size();
        int[] atoms = new int[n];
        if (n == 0) {
            return atoms;
        }
        boolean[] used = new boolean[n];
        int b0 = bonds.get(0);
        // Expects the bonds to form one simple cycle. n bonds give n atoms, and the last bond
        // leads back to the start and adds none.
        int first = Math.min(mol.getBondAtom1(b0), mol.getBondAtom2(b0));
        int current = first == mol.getBondAtom1(b0) ? mol.getBondAtom2(b0) : mol.getBondAtom1(b0);
        atoms[0] = first;
        used[0] = true;
        for (int k = 1; k < n; k++) {
            atoms[k] = current;
            // Takes the first unused bond at the current atom; in a cycle there is exactly one.
            for (int j = 0; j < n; j++) {
                int b = bonds.get(j);
                if (!used[j] && (mol.getBondAtom1(b) == current || mol.getBondAtom2(b) == current)) {
                    used[j] = true;
                    current = mol.getBondAtom1(b) == current ? mol.getBondAtom2(b) : mol.getBondAtom1(b);
                    break;
                }
            }
        }
        return atoms;
    }

    /** @return the rings of the smallest set of smallest rings, smaller rings first */
    public long[][] getSSSRRings() {
        // buildRingAdjacency must run first, because countComponents and hortonCandidates read
        // nbrAtoms and nbrBonds.
        boolean[] ringBond = findRingBonds(atomCount, bondAtom1, bondAtom2);
        buildRingAdjacency(ringBond);
        int ringBondCount = 0;
        boolean[] ringAtom = new boolean[atomCount];
        for (int b = 0; b < bondCount; b++) {
            if (ringBond[b]) {
                ringBondCount++;
                ringAtom[bondAtom1[b]] = true;
                ringAtom[bondAtom2[b]] = true;
            }
        }
        if (ringBondCount == 0) {
            return new long[0][];
        }
        int ringAtomCount = 0;
        for (boolean a : ringAtom) {
            if (a) {
                ringAtomCount++;
            }
        }
        int systems = countComponents(ringAtom);
        // This is the cyclomatic number of the ring bonds. Naphthalene has 11 ring bonds, 10 ring
        // atoms and 1 system, so 2 rings are needed.
        int needed = ringBondCount - ringAtomCount + systems;

        List<long[]> candidates = hortonCandidates(ringAtom);
        List<long[]> basis = new ArrayList<>();
        List<long[]> reduced = new ArrayList<>();
        List<Integer> pivots = new ArrayList<>();
        for (long[] c : candidates) {
            if (basis.size() == needed) {
                break;
            }
            // Reduced on a copy, so the basis keeps the candidate itself.
            long[] v = c.clone();
            // Each kept row is the only one holding its pivot, so one pass over the rows removes
            // every pivot from v.
            for (int k = 0; k < reduced.size(); k++) {
                if (get(pivots.get(k), v)) {
                    xor(v, reduced.get(k));
                }
            }
            // An empty remainder means the candidate is a sum of rings already taken.
            int p = firstBit(v);
            if (p >= 0) {
                // Clears the new pivot from older rows, so each pivot stays in one row only.
                for (int k = 0; k < reduced.size(); k++) {
                    if (get(p, reduced.get(k))) {
                        xor(reduced.get(k), v);
                    }
                }
                reduced.add(v);
                pivots.add(p);
                basis.add(c);
            }
        }
        return basis.toArray(new long[0][]);
    }

    /**
     * Derives further rings from the given smallest rings: every simple cycle that is the
     * symmetric difference of a derived ring (or a smallest ring) and a smallest ring sharing a
     * bond with it, in rounds of growing size. The smallest rings themselves are not returned.
     */
    public long[][] generateCSSRfromSSSR(long[][] sssr) {
        Set<RingKey> seen = new HashSet<>();
        for (long[] r : sssr) {
            seen.add(new RingKey(r));
        }
        List<long[]> extra = new ArrayList<>();
        ArrayDeque<long[]> queue = new ArrayDeque<>(Arrays.asList(sssr));
        // Breadth first over derived rings. At most MAX_EXTRA_RINGS are returned, checked again
        // inside the loop to stop mid-round.
        while (!queue.isEmpty() && extra.size() < MAX_EXTRA_RINGS) {
            long[] r = queue.poll();
            for (long[] s : sssr) {
                if (!sharesBond(r, s)) {
                    continue;
                }
                // The xor works on a copy, leaving the given rings and the queued ones, which also
                // serve as keys, unchanged.
                long[] x = r.clone();
                xor(x, s);
                // isSimpleCycle needs at least one bond, so the empty set from r equal to s is
                // excluded first. Sums that split into several cycles, or have an atom of degree
                // 4, are then rejected.
                if (firstBit(x) >= 0 && isSimpleCycle(x) && seen.add(new RingKey(x))) {
                    extra.add(x);
                    queue.add(x);
                    if (extra.size() == MAX_EXTRA_RINGS) {
                        break;
                    }
                }
            }
        }
        // Stable sort: equal sizes keep discovery order.
        extra.sort(Comparator.comparingInt(SSSRCalculator::cardinality));
        return extra.toArray(new long[0][]);
    }

    private static boolean sharesBond(long[] a, long[] b) {
        for (int i = 0; i < a.length; i++) {
            if ((a[i] & b[i]) != 0) {
                return true;
            }
        }
        return false;
    }

    /** True if the bonds form one cycle: every atom touched has two of them, and they connect. */
    private boolean isSimpleCycle(long[] set) {
        int[] deg = new int[atomCount];
        int first = -1;
        int n = 0;
        for (int b = 0; b < bondCount; b++) {
            if (get(b, set)) {
                deg[bondAtom1[b]]++;
                deg[bondAtom2[b]]++;
                first = b;
                n++;
            }
        }
        // Degree 0 or 2 everywhere still allows several disjoint cycles; the walk below tells them
        // apart.
        for (int d : deg) {
            if (d != 0 && d != 2) {
                return false;
            }
        }
        // walk around from the first bond and count the bonds met
        int start = bondAtom1[first];
        int prevBond = first;
        int atom = bondAtom2[first];
        int walked = 1;
        while (atom != start) {
            int next = -1;
            for (int b = 0; b < bondCount; b++) {
                // Degree 2 guarantees a second bond at the atom other than prevBond.
                if (b != prevBond && get(b, set) && (bondAtom1[b] == atom || bondAtom2[b] == atom)) {
                    next = b;
                    break;
                }
            }
            prevBond = next;
            atom = bondAtom1[next] == atom ? bondAtom2[next] : bondAtom1[next];
            walked++;
        }
        // Fewer bonds walked than in the set means the set holds more than one cycle.
        return walked == n;
    }

    private static void xor(long[] a, long[] b) {
        for (int i = 0; i < a.length; i++) {
            a[i] ^= b[i];
        }
    }

    private static int firstBit(long[] a) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] != 0) {
                return i * 64 + Long.numberOfTrailingZeros(a[i]);
            }
        }
        return -1;
    }

    /**
     * Finds the bonds that lie on a cycle: those that are not bridges (iterative DFS low-link).
     * Bonds with a negative end index or with both ends on one atom are not ring bonds.
     */
    static boolean[] findRingBonds(int atomCount, int[] bondAtom1, int[] bondAtom2) {
        int bondCount = bondAtom1.length;
        int[][] adjA = new int[atomCount][];
        int[][] adjB = new int[atomCount][];
        int[] deg = new int[atomCount];
        for (int b = 0; b < bondCount; b++) {
            if (valid(b, bondAtom1, bondAtom2)) {
                deg[bondAtom1[b]]++;
                deg[bondAtom2[b]]++;
            }
        }
        for (int i = 0; i < atomCount; i++) {
            adjA[i] = new int[deg[i]];
            adjB[i] = new int[deg[i]];
        }
        Arrays.fill(deg, 0);
        for (int b = 0; b < bondCount; b++) {
            if (valid(b, bondAtom1, bondAtom2)) {
                int a1 = bondAtom1[b];
                int a2 = bondAtom2[b];
                adjA[a1][deg[a1]] = a2;
                adjB[a1][deg[a1]++] = b;
                adjA[a2][deg[a2]] = a1;
                adjB[a2][deg[a2]++] = b;
            }
        }
        boolean[] ring = new boolean[bondCount];
        for (int b = 0; b < bondCount; b++) {
            // All valid bonds start as ring bonds; the search clears the bridges.
            ring[b] = valid(b, bondAtom1, bondAtom2);
        }
        int[] disc = new int[atomCount];
        int[] low = new int[atomCount];
        int[] parentBond = new int[atomCount];
        int[] pos = new int[atomCount];
        Arrays.fill(disc, -1);
        int time = 0;
        // Each atom is pushed once, so atomCount entries suffice; the explicit stack avoids deep
        // recursion on long chains.
        int[] stack = new int[atomCount];
        for (int root = 0; root < atomCount; root++) {
            if (disc[root] >= 0) {
                continue;
            }
            int sp = 0;
            stack[sp++] = root;
            disc[root] = low[root] = time++;
            parentBond[root] = -1;
            while (sp > 0) {
                int u = stack[sp - 1];
                if (pos[u] < adjA[u].length) {
                    int v = adjA[u][pos[u]];
                    int b = adjB[u][pos[u]++];
                    // Only the tree bond itself is skipped, not every bond to the parent, so a
                    // second bond between the same two atoms closes a cycle.
                    if (b == parentBond[u]) {
                        continue;
                    }
                    if (disc[v] < 0) {
                        disc[v] = low[v] = time++;
                        parentBond[v] = b;
                        stack[sp++] = v;
                    } else {
                        // A bond back to an atom already found lowers u's low-link.
                        low[u] = Math.min(low[u], disc[v]);
                    }
                } else {
                    sp--;
                    if (sp > 0) {
                        int p = stack[sp - 1];
                        low[p] = Math.min(low[p], low[u]);
                        // No atom in u's subtree reaches back to p or above, so the bond from p to
                        // u is a bridge.
                        if (low[u] > disc[p]) {
                            ring[parentBond[u]] = false;
                        }
                    }
                }
            }
        }
        return ring;
    }

    private static boolean valid(int b, int[] bondAtom1, int[] bondAtom2) {
        return bondAtom1[b] >= 0 && bondAtom2[b] >= 0 && bondAtom1[b] != bondAtom2[b];
    }

    private void buildRingAdjacency(boolean[] ringBond) {
        int[] deg = new int[atomCount];
        for (int b = 0; b < bondCount; b++) {
            if (ringBond[b]) {
                deg[bondAtom1[b]]++;
                deg[bondAtom2[b]]++;
            }
        }
        nbrAtoms = new int[atomCount][];
        nbrBonds = new int[atomCount][];
        for (int i = 0; i < atomCount; i++) {
            nbrAtoms[i] = new int[deg[i]];
            nbrBonds[i] = new int[deg[i]];
        }
        Arrays.fill(deg, 0);
        for (int b = 0; b < bondCount; b++) {
            if (ringBond[b]) {
                int a1 = bondAtom1[b];
                int a2 = bondAtom2[b];
                nbrAtoms[a1][deg[a1]] = a2;
                nbrBonds[a1][deg[a1]++] = b;
                nbrAtoms[a2][deg[a2]] = a1;
                nbrBonds[a2][deg[a2]++] = b;
            }
        }
    }

    private int countComponents(boolean[] ringAtom) {
        boolean[] seen = new boolean[atomCount];
        int count = 0;
        int[] stack = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            if (!ringAtom[i] || seen[i]) {
                continue;
            }
            count++;
            int sp = 0;
            stack[sp++] = i;
            seen[i] = true;
            while (sp > 0) {
                int u = stack[--sp];
                for (int v : nbrAtoms[u]) {
                    if (!seen[v]) {
                        seen[v] = true;
                        stack[sp++] = v;
                    }
                }
            }
        }
        return count;
    }

    /** Horton's candidate cycles, distinct, sorted by size (ties keep generation order). */
    private List<long[]> hortonCandidates(boolean[] ringAtom) {
        Set<RingKey> unique = new LinkedHashSet<>();
        int[] dist = new int[atomCount];
        int[] parent = new int[atomCount];
        int[] parentBond = new int[atomCount];
        // branch holds the neighbour of v on the tree path to each atom.
        int[] branch = new int[atomCount];
        int[] queue = new int[atomCount];
        List<Integer> visited = new ArrayList<>();
        // dist is -1 for every atom between roots; only the visited atoms are reset after each
        // root.
        Arrays.fill(dist, -1);
        for (int v = 0; v < atomCount; v++) {
            if (!ringAtom[v]) {
                continue;
            }
            // shortest path tree from v
            int head = 0;
            int tail = 0;
            queue[tail++] = v;
            dist[v] = 0;
            parent[v] = -1;
            parentBond[v] = -1;
            branch[v] = -1;
            visited.clear();
            visited.add(v);
            while (head < tail) {
                int u = queue[head++];
                for (int k = 0; k < nbrAtoms[u].length; k++) {
                    int w = nbrAtoms[u][k];
                    // Only ring bonds are followed, so the tree spans v's ring system.
                    if (dist[w] < 0) {
                        dist[w] = dist[u] + 1;
                        parent[w] = u;
                        parentBond[w] = nbrBonds[u][k];
                        branch[w] = u == v ? w : branch[u];
                        queue[tail++] = w;
                        visited.add(w);
                    }
                }
            }
            // one candidate per non-tree bond whose ends lie in different branches of the tree
            for (int x : visited) {
                for (int k = 0; k < nbrAtoms[x].length; k++) {
                    int y = nbrAtoms[x][k];
                    int b = nbrBonds[x][k];
                    // Each bond is taken once, from its lower-indexed end. Tree bonds close no
                    // cycle, and ends in the same branch would make both paths share an atom
                    // besides v, so no simple cycle.
                    if (x > y || parentBond[x] == b || parentBond[y] == b || branch[x] == branch[y]) {
                        continue;
                    }
                    // The candidate has dist[x] + dist[y] + 1 bonds.
                    long[] ring = new long[words];
                    set(b, ring);
                    for (int a = x; a != v; a = parent[a]) {
                        set(parentBond[a], ring);
                    }
                    for (int a = y; a != v; a = parent[a]) {
                        set(parentBond[a], ring);
                    }
                    // The set keeps the first copy of a cycle met from several roots, in
                    // generation order.
                    unique.add(new RingKey(ring));
                }
            }
            for (int a : visited) {
                dist[a] = -1;
            }
        }
        List<long[]> list = new ArrayList<>(unique.size());
        for (RingKey k : unique) {
            list.add(k.bits);
        }
        list.sort(Comparator.comparingInt(SSSRCalculator::cardinality));
        return list;
    }

    /** A packed bond set usable as a hash key. */
    private static final class RingKey {
        /**
         * Hash and equality follow the array contents, so an array must not change while it serves
         * as a key.
         */
        final long[] bits;

        RingKey(long[] bits) {
            this.bits = bits;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof RingKey && Arrays.equals(bits, ((RingKey) o).bits);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(bits);
        }
    }
}
