package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds all rings (simple cycles) of a molecule up to a size by path graph reduction: every bond
 * starts as a path edge; atoms are removed one by one, fewest edges first, and each pair of
 * edges meeting at the removed atom is joined into a longer path edge, or reported as a ring when
 * both ends coincide. Two edges join only if their paths share no atom; subclasses can forbid
 * further joins with {@link #checkEdgeCompatibility}.
 */
public class FindAllRings {

    /** The rings found, each as its atom indexes in ring order. */
    protected int[][] ringIdxes = new int[0][];

    private MoleculeGraph graph;
    private boolean timeoutReached;

    /** A path of the reduced graph: its atoms from end {@code a} to end {@code b}. */
    private static final class PathEdge {
        final int[] atoms;
        /** The inner atoms of the path; null for a bond. */
        final BitSet inner;

        PathEdge(int[] atoms, BitSet inner) {
            this.atoms = atoms;
            this.inner = inner;
        }

        int a() {
            return atoms[0];
        }

        int b() {
            return atoms[atoms.length - 1];
        }

        int other(int v) {
            return a() == v ? b() : a();
        }

        /** The atoms from {@code v} to the other end. */
        int[] from(int v) {
            if (a() == v) {
                return atoms;
            }
            int[] r = new int[atoms.length];
            for (int i = 0; i < r.length; i++) {
                r[i] = atoms[atoms.length - 1 - i];
            }
            return r;
        }
    }

    public FindAllRings() {
    }

    public FindAllRings(MoleculeGraph graph) {
        setGraph(graph);
    }

    /** Sets the molecule to search; the rings of an earlier search are dropped. */
    public void setGraph(MoleculeGraph graph) {
        this.graph = graph;
        ringIdxes = new int[0][];
        timeoutReached = false;
    }

    /** @return the molecule searched */
    protected MoleculeGraph getGraph() {
        return graph;
    }

    /** Searches all rings of at most {@code maxRingSize} atoms. */
    public void startRingSearch(int maxRingSize, boolean aromaticOnly, int maxRingCount) {
        startRingSearch(maxRingSize, aromaticOnly, maxRingCount, 0);
    }

    /**
     * Searches the rings of at most {@code maxRingSize} atoms.
     * @param maxRingSize the largest ring size wanted
     * @param aromaticOnly true to keep only rings whose bonds are all aromatic
     * @param maxRingCount stop after this many rings; 0 for no limit
     * @param timeoutMillis stop after this many milliseconds, {@link #timeoutReached()} telling
     *        so; 0 for no limit
     */
    public void startRingSearch(int maxRingSize, boolean aromaticOnly, int maxRingCount, int timeoutMillis) {
        timeoutReached = false;
        MoleculeGraph g = getGraph();
        int n = g.getAtomCount();
        // The millisecond limit is widened to long before scaling, so large limits cannot overflow
        // int; 2000 ms puts the deadline 2,000,000,000 ns ahead.
        long deadline = timeoutMillis > 0 ? System.nanoTime() + timeoutMillis * 1_000_000L : Long.MAX_VALUE;
        List<List<PathEdge>> incident = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            incident.add(new ArrayList<>());
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            MolBond b = g.getBond(i);
            int x = g.indexOf(b.getAtom1());
            int y = g.indexOf(b.getAtom2());
            // Bonds with an end outside the graph (index -1) or with both ends on one atom never
            // become path edges.
            if (x >= 0 && y >= 0 && x != y) {
                PathEdge e = new PathEdge(new int[] {x, y}, null);
                incident.get(x).add(e);
                incident.get(y).add(e);
            }
        }
        List<int[]> rings = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        boolean[] removed = new boolean[n];
        search:
        for (int step = 0; step < n; step++) {
            int v = -1;
            for (int i = 0; i < n; i++) {
                if (!removed[i] && (v < 0 || incident.get(i).size() < incident.get(v).size())) {
                    v = i;
                }
            }
            removed[v] = true;
            List<PathEdge> ev = incident.get(v);
            // New path edges go to o1 and o2, never to v, so ev does not change while its pairs
            // are walked. Every edge in ev has its other end still present, since the edges of
            // removed atoms are taken off both ends.
            for (int p = 0; p < ev.size(); p++) {
                for (int q = p + 1; q < ev.size(); q++) {
                    // The clock is read once per pair; on timeout the rings found so far are still
                    // stored.
                    if (System.nanoTime() > deadline) {
                        timeoutReached = true;
                        break search;
                    }
                    PathEdge e1 = ev.get(p);
                    PathEdge e2 = ev.get(q);
                    int o1 = e1.other(v);
                    int o2 = e2.other(v);
                    if (!disjoint(e1, e2, o1, o2) || !checkEdgeCompatibility(e1.inner, e2.inner, v, o1, o2)) {
                        continue;
                    }
                    // v counts in both paths, and for a ring the far end as well. Paths of 3 and 4
                    // atoms closing on one end give a ring of 5 atoms; with different far ends
                    // they give a path of 6 atoms (size + 1).
                    int size = e1.atoms.length + e2.atoms.length - 2;
                    if (o1 == o2) {
                        if (size > maxRingSize) {
                            continue;
                        }
                        int[] ring = join(e1, e2, v, size);
                        // The same ring is met through several pairs. Only its first sighting is
                        // kept, and only that one counts toward maxRingCount.
                        if ((!aromaticOnly || isAromatic(ring)) && seen.add(key(ring))) {
                            rings.add(ring);
                            if (maxRingCount > 0 && rings.size() >= maxRingCount) {
                                break search;
                            }
                        }
                    } else if (size + 1 <= maxRingSize) {
                        int[] path = join(e1, e2, v, size + 1);
                        // Only inner atoms are marked, so the ends stay free to be joined at later
                        // steps.
                        BitSet inner = new BitSet(n);
                        for (int k = 1; k < path.length - 1; k++) {
                            inner.set(path[k]);
                        }
                        PathEdge e = new PathEdge(path, inner);
                        incident.get(o1).add(e);
                        incident.get(o2).add(e);
                    }
                }
            }
            // Once v is gone, its edges are dropped from their other ends, so no later step joins
            // through a removed atom.
            for (PathEdge e : ev) {
                int o = e.other(v);
                if (o != v) {
                    incident.get(o).remove(e);
                }
            }
            ev.clear();
        }
        ringIdxes = rings.toArray(new int[0][]);
    }

    /** True if the paths share only the removed atom (and, for a ring, the other end). */
    private static boolean disjoint(PathEdge e1, PathEdge e2, int o1, int o2) {
        // v is an end of both paths and in neither inner set. Bonds have no inner atoms, so two
        // bonds always pass; o1 equal to o2 is allowed and makes a ring.
        if (e1.inner != null && e2.inner != null && e1.inner.intersects(e2.inner)) {
            return false;
        }
        return !(e1.inner != null && e1.inner.get(o2)) && !(e2.inner != null && e2.inner.get(o1));
    }

    /** The atoms from the far end of e1 through v along e2; {@code length} atoms in all. */
    private static int[] join(PathEdge e1, PathEdge e2, int v, int length) {
        // e1 is read backwards so the result runs from e1's far end to v, and e2 then skips v. For
        // a ring, length cuts off e2's last atom, the repeated start: [o,a,v] and [v,b,o] with
        // length 4 give o,a,v,b.
        int[] first = e1.from(v);
        int[] second = e2.from(v);
        int[] r = new int[length];
        int k = 0;
        for (int i = first.length - 1; i >= 0; i--) {
            r[k++] = first[i];
        }
        for (int i = 1; i < second.length && k < length; i++) {
            r[k++] = second[i];
        }
        return r;
    }

    /** The ring's bonds as sorted atom index pairs. */
    private static String key(int[] ring) {
        long[] bonds = new long[ring.length];
        for (int i = 0; i < ring.length; i++) {
            int x = ring[i];
            int y = ring[(i + 1) % ring.length];
            // Indexes are not negative, so min in the high word and max in the low word pack each
            // bond into one long. Sorting makes the key the same for any start atom and direction.
            bonds[i] = (long) Math.min(x, y) << 32 | Math.max(x, y);
        }
        Arrays.sort(bonds);
        return Arrays.toString(bonds);
    }

    /**
     * Tells whether two path edges meeting at atom {@code idx} may be joined; the base class
     * allows every join of paths without common atoms.
     * @param labelN1 the inner atoms of the first path, null if it is a bond
     * @param labelN2 the inner atoms of the second path, null if it is a bond
     * @param idx the atom being removed
     * @param e1OtherIdx the other end of the first path
     * @param e2OtherIdx the other end of the second path
     */
    protected boolean checkEdgeCompatibility(BitSet labelN1, BitSet labelN2, int idx, int e1OtherIdx, int e2OtherIdx) {
        // Called only for pairs whose paths share no atom besides v and, for a ring, the common
        // far end.
        return true;
    }

    /** @return true if every bond of the ring (atom indexes in ring order) is aromatic */
    protected boolean isAromatic(int[] ring) {
        MoleculeGraph g = getGraph();
        for (int i = 0; i < ring.length; i++) {
            MolAtom a = g.getAtom(ring[i]);
            MolBond b = a.getBondTo(g.getAtom(ring[(i + 1) % ring.length]));
            // A missing bond between neighbouring ring atoms counts as a non-aromatic bond.
            if (b == null || b.getType() != MolBond.AROMATIC) {
                return false;
            }
        }
        return true;
    }

    /** @return the rings found, split into {aromatic rings, other rings} */
    public int[][][] getAromaticAndAliphaticRings() {
        List<int[]> arom = new ArrayList<>();
        List<int[]> aliph = new ArrayList<>();
        // Aromaticity is read from the graph's current bond types.
        for (int[] r : ringIdxes) {
            (isAromatic(r) ? arom : aliph).add(r);
        }
        return new int[][][] {arom.toArray(new int[0][]), aliph.toArray(new int[0][])};
    }

    /** @return true if the last search stopped at its time limit, so rings may be missing */
    public boolean timeoutReached() {
        return timeoutReached;
    }
}
