package beldetia.sss.search.homology;

import beldetia.enumeration.homology.HomologyProperties;
import beldetia.sss.search.HomologySGSearch;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Matches the atoms of one structure onto a homology group atom of the other (query or target)
 * structure. The group is built from critical parts (the motifs it must contain, such as single
 * atoms or rings) grown through expansion bonds into optional parts (the substituents the group
 * may take). Each atom of the other structure has an HG map flag: whether it may be mapped to this
 * group. When the group is in the query ({@link #completeHG}), the mapped atoms must form a whole
 * group of the target; otherwise (a Markush target) query atoms form a part of it and critical
 * parts are found only as matching proceeds ({@link #lazyInit}).
 *
 * <p>Border atoms of a critical part are encoded: a value {@code b >= 0} is an atom reached from
 * the part that cannot join the group, {@code -a-1} is an atom {@code a} of the group bonded to an
 * atom already matched by the rest of the search. Paths to a critical part list the optional atoms
 * and end with the critical atom encoded as {@code -a-1}.
 */
public class HomologyMatcher {

    public final HomologySGSearch homologySGSearch;
    /** Index of the homology group atom in its own structure. */
    public final int hgIndex;
    /** True if the homology group is in the query. */
    public final boolean isQuery;
    /** The {@link beldetia.enumeration.homology.HomologyGroup} ordinal handled. */
    public int homologyType = -1;
    /** True if the mapped atoms must form a complete group. */
    public boolean completeHG;
    /** True if critical parts are found during matching instead of up front. */
    public boolean lazyInit;
    /** True if optional atoms may carry further substituents. */
    public boolean ligandOnOptional = true;
    /** True if an optional atom may belong to several critical parts. */
    public boolean multiOptional;
    public HomologyProperties homologyProperties;
    /** Number of atoms added to the group so far. */
    public int atomsAdded;
    /**
     * The three part arrays run in parallel: index c of each belongs to critical part c.
     * addNewCritical grows all three together.
     */
    public int[][] criticalParts = new int[0][];
    /**
     * Empty for a part until expandCritical(c) fills it.
     */
    public int[][] optionalParts = new int[0][];
    public int[][] borderAtoms = new int[0][];

    /**
     * All three arrays are indexed by atoms of the structure mapped onto the group, not of the
     * group's own structure.
     */
    private final boolean[] hgMap;
    private final boolean[] onlyHg;
    private final boolean[] prohibited;
    /**
     * The breadth-first parent of each atom for part c, with -1 at the part's own atoms. It is
     * null until the part is expanded.
     */
    private final List<int[]> parents = new ArrayList<>();
    private HomologySearchData data;

    public HomologyMatcher(int hgIndex, HomologySGSearch homologySGSearch, boolean isQuery) {
        this.hgIndex = hgIndex;
        this.homologySGSearch = homologySGSearch;
        this.isQuery = isQuery;
        // init() reads completeHG, so a subclass that changes it must do so before calling
        // super.init().
        this.completeHG = isQuery;
        int n = homologySGSearch.getAtomCount(!isQuery);
        hgMap = new boolean[n];
        Arrays.fill(hgMap, true);
        onlyHg = new boolean[n];
        prohibited = new boolean[n];
    }

    /** Sets the group's rules; subclasses set their flags here. */
    protected void init() {
        lazyInit = !completeHG;
    }

    /** Ring data of the structure whose atoms are mapped onto the group. */
    public HomologySearchData getHomologySgSearchData() {
        // Built on the first call and then reused for every later call.
        if (data == null) {
            data = new HomologySearchData(homologySGSearch.getMolecule(!isQuery));
        }
        return data;
    }

    /** Carbon and hydrogen are the carbonic atom types. */
    public static boolean isAcceptedCarbonicAtomType(int atno) {
        return atno == 6 || atno == 1;
    }

    /** The non-metal hetero atoms: B, N, O, F, Si, P, S, Cl, As, Se, Br, Te, I. */
    public boolean isAcceptedHeteroAtomType(int atno) {
        switch (atno) {
            case 5: case 7: case 8: case 9: case 14: case 15: case 16: case 17: case 33: case 34: case 35: case 52: case 53:
                return true;
            default:
                return false;
        }
    }

    /** True if the atom of the other structure may start the group. */
    public boolean isInitialAtom(int atomNum, int atomIdx) {
        return isHgMappable(atomIdx) && (isAcceptedCarbonicAtomType(atomNum) || isAcceptedHeteroAtomType(atomNum));
    }

    public boolean isHgMappable(int atom) {
        // prohibited is checked as well because allowOnlyHGMap can set hgMap back to true; a
        // prohibited atom stays unmappable.
        return hgMap[atom] && !prohibited[atom];
    }

    /** True if the atom is already mapped to this group. */
    public boolean isMatchingOnSameHg(int atom) {
        return homologySGSearch.getMapToHomology(atom, hgIndex, isQuery);
    }

    /** Forbids mapping the atom to this group. */
    public void clearHGMap(int atom) {
        hgMap[atom] = false;
    }

    /** Allows the atom to map to this group only. */
    public void allowOnlyHGMap(int atom) {
        onlyHg[atom] = true;
        // This undoes an earlier clearHGMap but not prohibitMatching.
        hgMap[atom] = true;
    }

    /** True if the atom may map to nothing but this group. */
    public boolean isOnlyHgMappable(int atom) {
        return onlyHg[atom] && hgMap[atom];
    }

    /** Forbids matching the atom at all. */
    public void prohibitMatching(int atom) {
        prohibited[atom] = true;
        hgMap[atom] = false;
    }

    /** Adds the atom to the group. */
    public void add(int atom) {
        homologySGSearch.setMapToHomology(atom, hgIndex, isQuery, true);
        // The count goes up on every call, so adding the same atom twice counts it twice.
        atomsAdded++;
    }

    /** True if the atom has an aromatic bond, if {@code mappableOnly} one to an atom that may map to the group. */
    public boolean hasAromaticBond(int atom, boolean mappableOnly) {
        int[] nb = homologySGSearch.getNeighbours(atom, !isQuery);
        for (int i = 0; i < nb.length; i++) {
            // Bond i is read together with neighbour i, so both lists must share one order.
            if (homologySGSearch.getBondType(atom, i, !isQuery) == 4 && (!mappableOnly || isHgMappable(nb[i]))) {
                return true;
            }
        }
        return false;
    }

    /** Adds a critical part with empty optional and border parts. */
    public void addNewCritical(int[] atoms) {
        // The atoms are cloned so the caller can reuse its array. The null parent makes
        // getPathToCrit return just the encoded atom until the part is expanded.
        criticalParts = append(criticalParts, atoms.clone());
        optionalParts = append(optionalParts, new int[0]);
        borderAtoms = append(borderAtoms, new int[0]);
        parents.add(null);
    }

    private static int[][] append(int[][] a, int[] v) {
        int[][] r = Arrays.copyOf(a, a.length + 1);
        r[a.length] = v;
        return r;
    }

    /** Index of the critical part holding the atom, -1 if none. */
    public int getCritical(int atom) {
        // An atom in several critical parts gives the lowest part index.
        for (int c = 0; c < criticalParts.length; c++) {
            for (int a : criticalParts[c]) {
                if (a == atom) {
                    return c;
                }
            }
        }
        return -1;
    }

    /** Indexes of the critical parts whose optional part holds the atom. */
    public int[] getAllOptional(int atom) {
        List<Integer> r = new ArrayList<>();
        for (int c = 0; c < optionalParts.length; c++) {
            for (int a : optionalParts[c]) {
                // The break lists each part once, even if the atom occurs in it twice.
                if (a == atom) {
                    r.add(c);
                    break;
                }
            }
        }
        return r.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Path from an optional atom to critical part {@code c}: the atom, the optional atoms towards
     * the part, then the critical atom reached, encoded {@code -a-1}.
     */
    public int[] getPathToCrit(int c, int atom) {
        int[] parent = parents.get(c);
        List<Integer> path = new ArrayList<>();
        int a = atom;
        // The walk stops at a critical atom of c or at an atom with no parent. For example, with
        // critical {5}, 7 reached from 5 and 9 from 7, the path from 9 is [9, 7, -6].
        while (parent != null && parent[a] >= 0 && getCriticalOf(c, a) < 0) {
            path.add(a);
            a = parent[a];
        }
        // -a-1 keeps atom 0 apart from the plain entries: 0 becomes -1.
        path.add(-a - 1);
        return path.stream().mapToInt(Integer::intValue).toArray();
    }

    private int getCriticalOf(int c, int atom) {
        for (int a : criticalParts[c]) {
            if (a == atom) {
                return c;
            }
        }
        return -1;
    }

    /** Finds the critical parts: each mappable atom that may start the group. */
    protected void findCriticals() {
        // In lazy mode, parts are added later through addNewCritical.
        if (lazyInit) {
            return;
        }
        int n = homologySGSearch.getAtomCount(!isQuery);
        for (int i = 0; i < n; i++) {
            if (isHgMappable(i) && isInitialAtom(homologySGSearch.getAtomTypeMatched(i, !isQuery), i)) {
                addNewCritical(new int[] {i});
            }
        }
    }

    /** True if the bond leads the group on from {@code parent} to {@code atom}. */
    protected boolean isExpansionBond(int parent, int atom) {
        // By default every bond expands the group; subclasses narrow this.
        return true;
    }

    /** True if reaching {@code atom} from {@code parent} leaves critical part {@code c}. */
    protected boolean isOutWardConnection(int parent, int atom, int c) {
        return !isHgMappable(atom) || !isExpansionBond(parent, atom);
    }

    /** Grows critical part {@code c} breadth-first into its optional part and records its border. */
    protected void expandCritical(int c) {
        int n = homologySGSearch.getAtomCount(!isQuery);
        int[] parent = new int[n];
        Arrays.fill(parent, -1);
        // Only atoms taken into the part are marked seen. A border atom reached twice is listed
        // twice.
        boolean[] seen = new boolean[n];
        Deque<Integer> queue = new ArrayDeque<>();
        for (int a : criticalParts[c]) {
            seen[a] = true;
            queue.add(a);
        }
        List<Integer> optional = new ArrayList<>();
        List<Integer> border = new ArrayList<>();
        while (!queue.isEmpty()) {
            int a = queue.poll();
            boolean isOptional = getCriticalOf(c, a) < 0;
            // Without ligandOnOptional, an optional atom with more than one bond stays in the part
            // but is not grown further. Critical atoms always grow.
            if (isOptional && !ligandOnOptional && homologySGSearch.getBondCount(a, !isQuery) > 1) {
                continue;
            }
            for (int nb : homologySGSearch.getNeighbours(a, !isQuery)) {
                if (seen[nb]) {
                    continue;
                }
                if (homologySGSearch.isAtomAlreadyMatched(nb, isQuery)) {
                    // The group atom a is recorded, not the matched neighbour, so a shows up once
                    // per matched neighbour.
                    border.add(-a - 1);
                    continue;
                }
                // Without multiOptional, an atom already optional in another part becomes a border
                // atom. Parts expanded earlier therefore claim shared atoms first.
                if (isOutWardConnection(a, nb, c) || (!multiOptional && getAllOptional(nb).length > 0)) {
                    border.add(nb);
                    continue;
                }
                seen[nb] = true;
                parent[nb] = a;
                optional.add(nb);
                queue.add(nb);
            }
        }
        optionalParts[c] = optional.stream().mapToInt(Integer::intValue).toArray();
        borderAtoms[c] = border.stream().mapToInt(Integer::intValue).toArray();
        parents.set(c, parent);
    }

    /** Finds the critical parts (unless lazy) and grows each. */
    public void buildUpStructures() {
        // Criticals must exist before the loop. In lazy mode, only the parts added so far are
        // expanded.
        findCriticals();
        for (int c = 0; c < criticalParts.length; c++) {
            expandCritical(c);
        }
    }

    /** Forbids mapping the atoms of critical part {@code c} and of its optional part. */
    void clearCriticalAndOptional(int c) {
        // Only hgMap is cleared, so allowOnlyHGMap can let these atoms map again.
        for (int a : criticalParts[c]) {
            clearHGMap(a);
        }
        for (int a : optionalParts[c]) {
            clearHGMap(a);
        }
    }
}
