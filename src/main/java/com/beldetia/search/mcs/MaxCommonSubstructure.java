package com.beldetia.search.mcs;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Maximum common edge substructure of a query and a target molecule: the largest set of query
 * bonds that maps onto target bonds with matching atoms and bonds (as the
 * {@link McsSearchOptions} say). The search looks for a maximum clique in the compatibility
 * graph whose vertices are pairs of a query bond and a target bond, oriented (which end goes
 * onto which), and whose edges join pairs that imply one consistent one-to-one atom mapping.
 * Branch and bound with a greedy colouring bound; in connected mode only pairs touching the
 * clique so far extend it. The first result is a maximum one; further results are other common
 * substructures of the same size. When no bond is common, a single matching atom pair (if any)
 * makes the result.
 */
public class MaxCommonSubstructure {

    /** Search steps allowed in {@link SearchMode#FAST} and {@link SearchMode#NORMAL}. */
    private static final long FAST_STEPS = 10_000;
    /**
     * A step is one call of expand that still has candidates. At the limit the search returns the
     * best found so far, which then need not be maximum.
     */
    private static final long NORMAL_STEPS = 1_000_000;

    /** The most results of the best size that the search lists. */
    private static final int MAX_RESULTS = 100;

    private final McsSearchOptions options;
    /**
     * Any mode other than FAST gets NORMAL_STEPS.
     */
    private SearchMode searchMode = SearchMode.NORMAL;
    private Molecule query;
    private Molecule target;

    /**
     * Null until the first search runs. The listing search later appends to the same list.
     */
    private List<McsSearchResult> results;
    /**
     * The keys of the listed results. The listing search skips any result already held, the first
     * one included.
     */
    private Set<String> resultKeys;
    /**
     * The size found by the first search. The listing search lists only cliques of this size.
     */
    private int bestSize;
    /**
     * True once the listing search has run. It runs at most once per reset.
     */
    private boolean enumerated;
    private int next;

    private MaxCommonSubstructure(McsSearchOptions options) {
        this.options = options;
    }

    /** A search with the default options. */
    public static MaxCommonSubstructure newInstance() {
        return newInstance(new McsSearchOptions.Builder().build());
    }

    public static MaxCommonSubstructure newInstance(McsSearchOptions options) {
        return new MaxCommonSubstructure(options);
    }

    public McsSearchOptions getSearchOptions() {
        return options;
    }

    public Molecule getQuery() {
        return query;
    }

    public Molecule getTarget() {
        return target;
    }

    public void setQuery(Molecule query) {
        this.query = query;
        // Every setter drops the results, so the next call searches again.
        reset();
    }

    public void setTarget(Molecule target) {
        this.target = target;
        reset();
    }

    public void setMolecules(Molecule query, Molecule target) {
        this.query = query;
        this.target = target;
        reset();
    }

    public void setSearchMode(SearchMode mode) {
        searchMode = mode;
        reset();
    }

    private void reset() {
        results = null;
        resultKeys = null;
        enumerated = false;
        next = 0;
    }

    /** True if {@link #nextResult()} has a (further) result: the first one always exists. */
    public boolean hasNextResult() {
        if (query == null || target == null) {
            return false;
        }
        // The first result always exists: with no common bond it is a single atom pair, or an
        // empty mapping.
        if (results == null) {
            return true;
        }
        // The listing search runs lazily, only when the first result has been taken. It runs once,
        // and stops after MAX_RESULTS.
        if (next >= results.size() && !enumerated) {
            enumerated = true;
            new Search(true).run();
        }
        return next < results.size();
    }

    /**
     * Returns the next result: first a maximum common substructure, then others of the same
     * size; null when there is none left or the molecules are not set.
     */
    public McsSearchResult nextResult() {
        if (!hasNextResult()) {
            return null;
        }
        // The first search is run here, not in hasNextResult, which only reports that a first
        // result exists.
        if (results == null) {
            results = new ArrayList<>();
            resultKeys = new HashSet<>();
            new Search(false).run();
        }
        return results.get(next++);
    }

    /**
     * An upper bound of the bond count of the maximum common substructure, without searching:
     * bonds are counted by their classes (bond type and end atoms, as the options compare them)
     * and the smaller count of each class is summed.
     */
    public int calculateUpperBound() {
        // When classes are unreliable, the smaller bond count is the bound.
        return classBound(bondClasses(query), bondClasses(target),
                Math.min(query.getBondCount(), target.getBondCount()));
    }

    /** An upper bound of {@link McsSearchResult#getSimilarity()}, without searching. */
    public double calculateSimilarityUpperBound() {
        int bonds = calculateUpperBound();
        int atoms = classBound(atomClasses(query), atomClasses(target),
                Math.min(query.getAtomCount(), target.getAtomCount()));
        // The atom and bond bounds are summed the same way as counted atoms and bonds in a result.
        return McsSearchResult.similarity(atoms + bonds, query.getAtomCount() + query.getBondCount(),
                target.getAtomCount() + target.getBondCount());
    }

    private static int classBound(Map<String, Integer> q, Map<String, Integer> t, int fallback) {
        // A null map means classes cannot count the matches, so the plain count is used.
        if (q == null || t == null) {
            return fallback;
        }
        int n = 0;
        for (Map.Entry<String, Integer> e : q.entrySet()) {
            // Only classes present in both count. For example, 3 C-C and 1 C-O bonds against 2 C-C
            // and 2 C-O bonds give 2 + 1 = 3.
            n += Math.min(e.getValue(), t.getOrDefault(e.getKey(), 0));
        }
        return n;
    }

    /** Atom counts by class, null if a query atom makes classes unreliable. */
    private Map<String, Integer> atomClasses(Molecule m) {
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < m.getAtomCount(); i++) {
            String key = atomClass(m.getAtom(i));
            if (key == null) {
                return null;
            }
            counts.merge(key, 1, Integer::sum);
        }
        return counts;
    }

    /** Bond counts by class, null if a query atom or bond makes classes unreliable. */
    private Map<String, Integer> bondClasses(Molecule m) {
        boolean[] ring = ringBonds(m, smallRings(m));
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            String a1 = atomClass(b.getAtom1());
            String a2 = atomClass(b.getAtom2());
            int type = b.getType();
            // These types can match bonds of another type unless query bonds are compared exactly,
            // so counting by type would not bound the match.
            boolean queryBond = type == 0 || type > 4 && type != 9;
            if (a1 == null || a2 == null || options.isBondTypeMatching() && queryBond
                    && !options.isExactQueryBondMatching()) {
                return null;
            }
            // The end classes are sorted, so the bond direction does not matter. The ring flag
            // takes part only when rings are not ignored, as in the vertex filter of Search.
            String key = (a1.compareTo(a2) < 0 ? a1 + "|" + a2 : a2 + "|" + a1)
                    + "|" + (options.isBondTypeMatching() ? type : 0)
                    + "|" + (options.getRingHandlingMode() != RingHandlingMode.IGNORE && ring[i]);
            counts.merge(key, 1, Integer::sum);
        }
        return counts;
    }

    private String atomClass(MolAtom a) {
        // Atoms at or above MolAtom.LIST can match several elements unless matched exactly, so
        // classes cannot count them.
        if (options.isAtomTypeMatching() && a.getAtno() >= MolAtom.LIST && !options.isExactQueryAtomMatching()) {
            return null;
        }
        // A property that is not compared adds a constant, so it does not split classes.
        return (options.isAtomTypeMatching() ? a.getAtno() + Arrays.toString(a.getList()) : "")
                + "/" + (options.isChargeMatching() ? a.getCharge() : 0)
                + "/" + (options.isIsotopeMatching() ? a.getMassno() : 0)
                + "/" + (options.isRadicalMatching() ? a.getRadical() : 0)
                + "/" + (options.isAtomMapMatching() ? a.getAtomMap() : 0);
    }

    /** The bond sets of the SSSR rings of at most the considered ring size. */
    private List<BitSet> smallRings(Molecule m) {
        List<BitSet> rings = new ArrayList<>();
        // A molecule without bonds has no rings, and the SSSR call is skipped.
        if (m.getBondCount() > 0) {
            for (BitSet r : m.getSSSRBondsAsBitSet()) {
                // Larger rings are treated as no rings: their bonds count as chain bonds for ring
                // comparison and ring keeping.
                if (r.cardinality() <= options.getMaxConsideredRingSize()) {
                    rings.add(r);
                }
            }
        }
        return rings;
    }

    private static boolean[] ringBonds(Molecule m, List<BitSet> rings) {
        boolean[] ring = new boolean[m.getBondCount()];
        for (BitSet r : rings) {
            for (int b = r.nextSetBit(0); b >= 0; b = r.nextSetBit(b + 1)) {
                ring[b] = true;
            }
        }
        return ring;
    }

    /** True if the atoms match as the options say (the relation is symmetric). */
    boolean atomsMatch(MolAtom a, MolAtom b) {
        // Symmetry lets atomOk be filled with the query atom first without losing matches.
        return (!options.isAtomTypeMatching() || typesMatch(a, b))
                && (!options.isChargeMatching() || a.getCharge() == b.getCharge())
                && (!options.isIsotopeMatching() || a.getMassno() == b.getMassno())
                && (!options.isRadicalMatching() || a.getRadical() == b.getRadical())
                && (!options.isAtomMapMatching() || a.getAtomMap() == b.getAtomMap());
    }

    private boolean typesMatch(MolAtom a, MolAtom b) {
        int x = a.getAtno();
        int y = b.getAtno();
        if (options.isExactQueryAtomMatching()) {
            // Lists are compared sorted, so their order does not matter. A null list equals only a
            // null list.
            return x == y && Arrays.equals(sorted(a.getList()), sorted(b.getList()))
                    && Objects.equals(a.getQueryString(), b.getQueryString());
        }
        if (x == y) {
            // The same atno matches, except that two lists also need a common element.
            return x != MolAtom.LIST || intersects(a.getList(), b.getList());
        }
        // Either atom may be the generic one, so both directions are tried. This keeps the
        // relation symmetric.
        return accepts(a, y) || accepts(b, x);
    }

    /** True if the query atom q stands for an atom of the given element. */
    private static boolean accepts(MolAtom q, int atno) {
        // A generic target element is accepted only by ANY.
        if (atno >= MolAtom.LIST) {
            return q.getAtno() == MolAtom.ANY;
        }
        switch (q.getAtno()) {
            case MolAtom.ANY:
                return true;
            case MolAtom.HETERO:
                // Any element except carbon (6) and hydrogen (1).
                return atno != 6 && atno != 1;
            case MolAtom.LIST:
                return contains(q.getList(), atno);
            case MolAtom.NOTLIST:
                return !contains(q.getList(), atno);
            default:
                return false;
        }
    }

    private static int[] sorted(int[] a) {
        if (a == null) {
            return null;
        }
        // Cloned, so the atom's own list is not reordered.
        int[] s = a.clone();
        Arrays.sort(s);
        return s;
    }

    private static boolean contains(int[] list, int v) {
        if (list != null) {
            for (int x : list) {
                if (x == v) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean intersects(int[] a, int[] b) {
        if (a != null) {
            for (int x : a) {
                if (contains(b, x)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True if the bond types match as the options say (ring membership not included). */
    boolean bondsMatch(MolBond e, MolBond f) {
        if (!options.isBondTypeMatching()) {
            return true;
        }
        if (options.isExactQueryBondMatching()) {
            return e.getType() == f.getType();
        }
        // Types match when they share an order. Type 5 (bits 1 and 2) matches type 1 but not type
        // 4.
        return (typeMask(e.getType()) & typeMask(f.getType())) != 0;
    }

    /** The plain bond orders a bond type stands for, as bits. */
    private static int typeMask(int type) {
        switch (type) {
            case 0:
                // All bits set: type 0 matches every type.
                return ~0;
            case 5:
                return 1 << 1 | 1 << 2;
            case 6:
                return 1 << 1 | 1 << 4;
            case 7:
                return 1 << 2 | 1 << 4;
            case 8:
                return 1 << 1 | 1 << 2 | 1 << 4;
            default:
                return 1 << type;
        }
    }

    /** One run of the clique search over the current query and target. */
    private final class Search {
        /** False: find one maximum result. True: list the results of the size found before. */
        private final boolean listing;

        private final int nqAtoms;
        /**
         * atomOk[i][j] is true when query atom i may go onto target atom j.
         */
        private final boolean[][] atomOk;
        private final List<BitSet> qRings;
        private final List<BitSet> tRings;
        /**
         * The per-vertex arrays are indexed by sorted position. qb and tb hold the bonds; qa1 and
         * qa2 hold the query atoms, which go onto ta1 and ta2.
         */
        private final int[] qa1;
        private final int[] qa2;
        private final int[] ta1;
        private final int[] ta2;
        private final int[] qb;
        private final int[] tb;
        /**
         * compat[i] holds the positions of the vertices consistent with vertex i.
         */
        private final BitSet[] compat;
        /**
         * atomVertices[a] holds the vertices that use query atom a. They form the touch set of the
         * connected mode.
         */
        private final BitSet[] atomVertices;
        private final long stepLimit;
        private final boolean keepRings = options.getRingHandlingMode() == RingHandlingMode.KEEP_RINGS;
        /**
         * Not final: run switches it on for the preliminary connected pass.
         */
        private boolean connected = options.isConnectedMode();
        private long steps;
        private boolean stopped;
        /**
         * Starts at -1, so even an empty clique improves it (needed() is 0).
         */
        private int best = -1;
        private int[] bestVertices = new int[0];

        Search(boolean listing) {
            this.listing = listing;
            stepLimit = searchMode == SearchMode.FAST ? FAST_STEPS : NORMAL_STEPS;
            nqAtoms = query.getAtomCount();
            atomOk = new boolean[nqAtoms][target.getAtomCount()];
            for (int i = 0; i < nqAtoms; i++) {
                for (int j = 0; j < target.getAtomCount(); j++) {
                    atomOk[i][j] = atomsMatch(query.getAtom(i), target.getAtom(j));
                }
            }
            int ringMode = options.getRingHandlingMode();
            qRings = smallRings(query);
            tRings = smallRings(target);
            boolean[] qRing = ringBonds(query, qRings);
            boolean[] tRing = ringBonds(target, tRings);
            List<int[]> vs = new ArrayList<>();
            for (int e = 0; e < query.getBondCount(); e++) {
                MolBond qbond = query.getBond(e);
                int a1 = query.indexOf(qbond.getAtom1());
                int a2 = query.indexOf(qbond.getAtom2());
                for (int f = 0; f < target.getBondCount(); f++) {
                    MolBond tbond = target.getBond(f);
                    // Unless rings are ignored, a ring bond pairs only with a ring bond.
                    if (!bondsMatch(qbond, tbond)
                            || ringMode != RingHandlingMode.IGNORE && qRing[e] != tRing[f]) {
                        continue;
                    }
                    int b1 = target.indexOf(tbond.getAtom1());
                    int b2 = target.indexOf(tbond.getAtom2());
                    // Both orientations can be added for one bond pair. consistent keeps them out
                    // of the same clique, because their query bonds are equal.
                    if (atomOk[a1][b1] && atomOk[a2][b2]) {
                        vs.add(new int[] {e, f, a1, a2, b1, b2});
                    }
                    if (atomOk[a1][b2] && atomOk[a2][b1]) {
                        vs.add(new int[] {e, f, a1, a2, b2, b1});
                    }
                }
            }
            int n = vs.size();
            BitSet[] adj = new BitSet[n];
            for (int u = 0; u < n; u++) {
                adj[u] = new BitSet(n);
            }
            for (int u = 0; u < n; u++) {
                for (int v = u + 1; v < n; v++) {
                    if (consistent(vs.get(u), vs.get(v))) {
                        adj[u].set(v);
                        adj[v].set(u);
                    }
                }
            }
            // Vertices of higher degree first: the first descent then finds a large clique. Among
            // equals, pairs of atoms with as many bonds on both sides first, the more bonds the
            // sooner, so that of equally large results the first keeps substituted atoms on
            // substituted atoms whatever the atom order.
            Integer[] order = new Integer[n];
            for (int i = 0; i < n; i++) {
                order[i] = i;
            }
            Comparator<Integer> byDegree = (x, y) -> adj[y].cardinality() - adj[x].cardinality();
            // The lower degree difference decides first, then the higher alike. Arrays.sort on
            // objects is stable, so full ties keep their build order.
            Arrays.sort(order, byDegree.thenComparing(x -> -alike(vs.get(x))));
            int[] position = new int[n];
            qb = new int[n];
            tb = new int[n];
            qa1 = new int[n];
            qa2 = new int[n];
            ta1 = new int[n];
            ta2 = new int[n];
            for (int i = 0; i < n; i++) {
                int[] v = vs.get(order[i]);
                // position maps an unsorted index to its sorted one. It is used to renumber the
                // adjacency into compat.
                position[order[i]] = i;
                qb[i] = v[0];
                tb[i] = v[1];
                qa1[i] = v[2];
                qa2[i] = v[3];
                ta1[i] = v[4];
                ta2[i] = v[5];
            }
            compat = new BitSet[n];
            atomVertices = new BitSet[nqAtoms];
            for (int a = 0; a < nqAtoms; a++) {
                atomVertices[a] = new BitSet(n);
            }
            for (int i = 0; i < n; i++) {
                BitSet old = adj[order[i]];
                compat[i] = new BitSet(n);
                for (int j = old.nextSetBit(0); j >= 0; j = old.nextSetBit(j + 1)) {
                    compat[i].set(position[j]);
                }
                atomVertices[qa1[i]].set(i);
                atomVertices[qa2[i]].set(i);
            }
            if (listing) {
                // A listing run takes the size from the first run as its target.
                best = bestSize;
            }
        }

        /**
         * The atom pairs of an oriented bond pair whose atoms have as many bonds, each counted 16
         * plus that bond count (a substituted pair weighs more than an unsubstituted one).
         */
        private int alike(int[] v) {
            return alike(query.getAtom(v[2]), target.getAtom(v[4])) + alike(query.getAtom(v[3]), target.getAtom(v[5]));
        }

        private int alike(MolAtom a, MolAtom b) {
            // Two atoms with 3 bonds each give 16 + 3 = 19. Unequal counts give 0.
            return a.getBondCount() == b.getBondCount() ? 16 + a.getBondCount() : 0;
        }

        /** True if the atom pairs of the two oriented bond pairs form one one-to-one mapping. */
        private boolean consistent(int[] u, int[] v) {
            // The pairs need distinct query bonds and distinct target bonds, and every shared
            // query atom must meet a shared target atom. For example, 1-2 onto 5-6 and 2-3 onto
            // 6-7 agree, while 2-3 onto 7-8 does not, because query atom 2 is shared and no target
            // atom is.
            return u[0] != v[0] && u[1] != v[1]
                    && (u[2] == v[2]) == (u[4] == v[4]) && (u[2] == v[3]) == (u[4] == v[5])
                    && (u[3] == v[2]) == (u[5] == v[4]) && (u[3] == v[3]) == (u[5] == v[5]);
        }

        void run() {
            int n = qb.length;
            BitSet all = new BitSet(n);
            // A clique uses each query bond and each target bond at most once.
            int[] clique = new int[Math.min(query.getBondCount(), target.getBondCount()) + 1];
            // Only the first search in disconnected mode takes this pass. steps and stopped are
            // cleared afterwards, so the main pass gets its own budget, but best stays as its
            // bound.
            if (!listing && !options.isConnectedMode()) {
                // A connected common substructure is a disconnected one too: found first, cheaply,
                // it makes a good bound for the harder disconnected search.
                connected = true;
                all.set(0, n);
                expand(clique, 0, all, new BitSet(n));
                connected = false;
                steps = 0;
                stopped = false;
            }
            all.set(0, n);
            expand(clique, 0, all, new BitSet(n));
            if (!listing) {
                // Never below 0. With no common bond, bestVertices is empty and add makes a single
                // atom result.
                bestSize = Math.max(best, 0);
                // Added through add, so the key is recorded and the listing search will not repeat
                // this result.
                add(bestVertices);
            }
        }

        /** The least clique size still worth searching for. */
        private int needed() {
            // When finding, only a larger clique is progress. When listing, an equal one is
            // wanted.
            return listing ? best : best + 1;
        }

        private void expand(int[] clique, int depth, BitSet p, BitSet touch) {
            BitSet cand = (BitSet) p.clone();
            // In connected mode, after the first vertex only pairs sharing a query atom with the
            // clique may extend it.
            if (connected && depth > 0) {
                cand.and(touch);
            }
            // Steps are counted only when candidates remain. Both a maximal clique and an
            // exhausted budget end the branch with an evaluation.
            if (cand.isEmpty() || ++steps > stepLimit) {
                stopped |= steps > stepLimit;
                evaluate(clique, depth);
                return;
            }
            // With kept rings, only the clique pairs that can still lie in whole rings count
            // toward the bound.
            int live = keepRings ? ringFilter(clique, depth, p) : depth;
            // The cheap count is tried before the colouring.
            if (live + p.cardinality() < needed() || live + colourBound(p) < needed()) {
                return;
            }
            // ringFilter may have cleared candidates from p after cand was copied.
            cand.and(p);
            // Pairs touching the clique first: a large connected part is found early.
            BitSet near = (BitSet) cand.clone();
            near.and(touch);
            cand.andNot(touch);
            // In connected mode below depth 0, cand already lay inside touch, so the second part
            // is empty.
            for (BitSet part : new BitSet[] {near, cand}) {
                for (int v = part.nextSetBit(0); v >= 0 && !stopped; v = part.nextSetBit(v + 1)) {
                    // Checked again because p shrinks after every branch.
                    if (live + p.cardinality() < needed()) {
                        return;
                    }
                    if (!p.get(v)) {
                        continue;
                    }
                    clique[depth] = v;
                    BitSet np = (BitSet) p.clone();
                    np.and(compat[v]);
                    BitSet nt = (BitSet) touch.clone();
                    // Every vertex sharing a query atom with v now touches the clique.
                    nt.or(atomVertices[qa1[v]]);
                    nt.or(atomVertices[qa2[v]]);
                    expand(clique, depth + 1, np, nt);
                    // Later branches leave v out, so each clique is reached once.
                    p.clear(v);
                }
            }
        }

        /**
         * With kept rings, removes the candidates whose ring bond can no longer lie in a ring
         * matched whole (its ring bonds are not all covered by the clique and the candidates),
         * and returns the number of clique pairs that can still stay.
         */
        private int ringFilter(int[] clique, int depth, BitSet p) {
            boolean changed = true;
            int live = depth;
            // Repeated until nothing changes, because dropping a candidate can uncover a ring that
            // others relied on.
            while (changed) {
                BitSet qCover = new BitSet();
                BitSet tCover = new BitSet();
                for (int i = 0; i < depth; i++) {
                    qCover.set(qb[clique[i]]);
                    tCover.set(tb[clique[i]]);
                }
                for (int v = p.nextSetBit(0); v >= 0; v = p.nextSetBit(v + 1)) {
                    qCover.set(qb[v]);
                    tCover.set(tb[v]);
                }
                changed = false;
                for (int v = p.nextSetBit(0); v >= 0; v = p.nextSetBit(v + 1)) {
                    // A bond in no considered ring always passes.
                    if (!inWholeRing(qb[v], qRings, qCover) || !inWholeRing(tb[v], tRings, tCover)) {
                        p.clear(v);
                        changed = true;
                    }
                }
                live = 0;
                for (int i = 0; i < depth; i++) {
                    int v = clique[i];
                    if (inWholeRing(qb[v], qRings, qCover) && inWholeRing(tb[v], tRings, tCover)) {
                        live++;
                    }
                }
            }
            return live;
        }

        /** The number of colours of a greedy colouring of the candidates: a clique size bound. */
        private int colourBound(BitSet p) {
            int colours = 0;
            BitSet uncoloured = (BitSet) p.clone();
            // Each colour holds pairwise incompatible vertices. A clique takes at most one vertex
            // of each colour, so the colour count bounds its size.
            while (!uncoloured.isEmpty()) {
                colours++;
                BitSet free = (BitSet) uncoloured.clone();
                for (int v = free.nextSetBit(0); v >= 0; v = free.nextSetBit(v + 1)) {
                    uncoloured.clear(v);
                    free.andNot(compat[v]);
                }
            }
            return colours;
        }

        private void evaluate(int[] clique, int depth) {
            // Copied because the clique array is reused by the recursion. Pruning may leave fewer
            // than depth vertices.
            int[] kept = prune(Arrays.copyOf(clique, depth));
            if (!listing && kept.length > best) {
                best = kept.length;
                bestVertices = kept;
            } else if (listing && kept.length == best) {
                add(kept);
                // Listing stops once MAX_RESULTS results are held.
                stopped |= results.size() >= MAX_RESULTS;
            }
        }

        /**
         * Applies the ring and fragment rules to a clique: with kept rings, drops matched ring
         * bonds that lie in no ring matched whole (repeatedly); then keeps the largest fragment,
         * and in disconnected mode also the fragments of at least the minimum size.
         */
        private int[] prune(int[] vertices) {
            List<Integer> kept = new ArrayList<>();
            for (int v : vertices) {
                kept.add(v);
            }
            if (options.getRingHandlingMode() == RingHandlingMode.KEEP_RINGS) {
                boolean changed = true;
                while (changed) {
                    BitSet qIn = new BitSet();
                    BitSet tIn = new BitSet();
                    for (int v : kept) {
                        qIn.set(qb[v]);
                        tIn.set(tb[v]);
                    }
                    // Repeated until stable, since dropping a bond can leave another ring
                    // incomplete.
                    changed = kept.removeIf(v -> !inWholeRing(qb[v], qRings, qIn)
                            || !inWholeRing(tb[v], tRings, tIn));
                }
            }
            int[] parent = new int[nqAtoms];
            for (int i = 0; i < nqAtoms; i++) {
                parent[i] = i;
            }
            for (int v : kept) {
                // Fragments are joined through shared query atoms.
                parent[root(parent, qa1[v])] = root(parent, qa2[v]);
            }
            int[] size = new int[nqAtoms];
            int largest = -1;
            for (int v : kept) {
                int r = root(parent, qa1[v]);
                size[r]++;
                // On equal size, the fragment seen first is kept.
                if (largest < 0 || size[r] > size[largest]) {
                    largest = r;
                }
            }
            final int keep = largest;
            kept.removeIf(v -> {
                int r = root(parent, qa1[v]);
                // Connected mode keeps only the largest fragment. Otherwise fragments with at
                // least the minimum number of bonds also stay.
                return r != keep && (connected || size[r] < options.getMinFragmentSize());
            });
            return kept.stream().mapToInt(Integer::intValue).toArray();
        }

        private boolean inWholeRing(int bond, List<BitSet> rings, BitSet matched) {
            boolean ringBond = false;
            for (BitSet r : rings) {
                if (r.get(bond)) {
                    ringBond = true;
                    BitSet rest = (BitSet) r.clone();
                    rest.andNot(matched);
                    if (rest.isEmpty()) {
                        return true;
                    }
                }
            }
            return !ringBond;
        }

        private int root(int[] parent, int i) {
            while (parent[i] != i) {
                // Path halving shortens later lookups.
                i = parent[i] = parent[parent[i]];
            }
            return i;
        }

        /** Adds the result of the given vertices, unless an equivalent one is listed already. */
        private void add(int[] vertices) {
            int[] atomMap = new int[nqAtoms];
            int[] bondMap = new int[query.getBondCount()];
            // -1 marks an unmapped atom or bond.
            Arrays.fill(atomMap, -1);
            Arrays.fill(bondMap, -1);
            for (int v : vertices) {
                bondMap[qb[v]] = tb[v];
                atomMap[qa1[v]] = ta1[v];
                atomMap[qa2[v]] = ta2[v];
            }
            if (vertices.length == 0) {
                singleAtom(atomMap);
            }
            McsSearchResult r = new McsSearchResult(query, target, atomMap, bondMap);
            // Unless order sensitive, the key records only which atoms and bonds are covered on
            // each side. Mappings that differ only in how the same atoms pair, such as a rotated
            // ring, then count as one.
            String key = options.isOrderSensitive()
                    ? Arrays.toString(atomMap) + Arrays.toString(bondMap)
                    : marks(atomMap) + marks(r.getAtomReverseMapping())
                            + marks(bondMap) + marks(r.getBondReverseMapping());
            if (resultKeys.add(key)) {
                results.add(r);
            }
        }

        private void singleAtom(int[] atomMap) {
            // The first matching pair in atom order is taken. When none matches, the map stays all
            // -1.
            for (int i = 0; i < atomOk.length; i++) {
                for (int j = 0; j < atomOk[i].length; j++) {
                    if (atomOk[i][j]) {
                        atomMap[i] = j;
                        return;
                    }
                }
            }
        }

        private String marks(int[] map) {
            StringBuilder sb = new StringBuilder(map.length + 1);
            for (int m : map) {
                sb.append(m >= 0 ? '1' : '0');
            }
            // The separator ends each of the four parts of the key.
            return sb.append('|').toString();
        }
    }
}
