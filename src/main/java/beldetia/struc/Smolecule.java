package beldetia.struc;

import java.util.Arrays;

/**
 * Compact static snapshot of a molecule graph: atom types (atomic numbers), bond ends and types,
 * and the neighbour tables. Ring perception works on it, so it stays valid while the graph changes.
 */
public class Smolecule implements java.io.Serializable {

    private static final long serialVersionUID = 2873326618240131840L;

    /** Atomic numbers. */
    protected int[] atomTypes;
    /** Atom indices of the bond ends. */
    protected int[] bondAtom1;
    protected int[] bondAtom2;
    /** Bond types (1 single, 2 double, 3 triple, 4 aromatic, query types above). */
    protected int[] bondTypes;

    /**
     * Not serialized, so after deserialization both are null and build() fills them on first use.
     * They are computed only once and then kept as they are.
     */
    private transient int[][] ctab;
    private transient int[][] btab;

    /** Creates an empty snapshot. */
    public Smolecule() {
        atomTypes = new int[0];
        bondAtom1 = new int[0];
        bondAtom2 = new int[0];
        bondTypes = new int[0];
    }

    /** Takes a snapshot of the graph; bonds with an end outside the graph are left out. */
    public Smolecule(MoleculeGraph g) {
        int n = g.getAtomCount();
        atomTypes = new int[n];
        for (int i = 0; i < n; ++i) {
            atomTypes[i] = g.getAtom(i).getAtno();
        }
        int nb = g.getBondCount();
        bondAtom1 = new int[nb];
        bondAtom2 = new int[nb];
        bondTypes = new int[nb];
        for (int i = 0; i < nb; ++i) {
            MolBond b = g.getBond(i);
            // An end not in the graph is stored as -1. Such bonds still count in getBondCount()
            // but are skipped by build().
            bondAtom1[i] = g.indexOf(b.getAtom1());
            bondAtom2[i] = g.indexOf(b.getAtom2());
            bondTypes[i] = b.getType();
        }
    }

    /** Returns the number of atoms. */
    public int getAtomCount() {
        return atomTypes.length;
    }

    /** Returns the number of bonds. */
    public int getBondCount() {
        return bondTypes.length;
    }

    /** Returns the type (atomic number) of atom i. */
    public int getAtomType(int i) {
        return atomTypes[i];
    }

    /** Returns the index of the first atom of bond i (-1 if outside the graph). */
    public int getBondAtom1(int i) {
        return bondAtom1[i];
    }

    /** Returns the index of the second atom of bond i (-1 if outside the graph). */
    public int getBondAtom2(int i) {
        return bondAtom2[i];
    }

    /** Returns the type of bond i. */
    public int getBondType(int i) {
        return bondTypes[i];
    }

    /** Returns the neighbour atom indices of each atom. */
    public int[][] getCtab() {
        // Returns the cached arrays themselves, not copies, so changing them changes what every
        // later caller sees.
        build();
        return ctab;
    }

    /** Returns the incident bond indices of each atom, in the order of {@link #getCtab()}. */
    public int[][] getBtab() {
        build();
        return btab;
    }

    /**
     * Works in two passes. The first counts degrees so each row is allocated at its exact size;
     * the second fills the rows, reusing deg as the write position. Bonds 0-1 and 1-2 give deg {1,
     * 2, 1}, ctab[1] = {0, 2} and btab[1] = {0, 1}, so ctab[a][k] is reached through bond
     * btab[a][k].
     */
    private void build() {
        if (ctab != null) {
            return;
        }
        int n = atomTypes.length;
        int[] deg = new int[n];
        for (int i = 0; i < bondTypes.length; ++i) {
            if (bondAtom1[i] >= 0 && bondAtom2[i] >= 0) {
                ++deg[bondAtom1[i]];
                ++deg[bondAtom2[i]];
            }
        }
        int[][] c = new int[n][];
        int[][] b = new int[n][];
        for (int i = 0; i < n; ++i) {
            c[i] = new int[deg[i]];
            b[i] = new int[deg[i]];
        }
        Arrays.fill(deg, 0);
        for (int i = 0; i < bondTypes.length; ++i) {
            int a1 = bondAtom1[i];
            int a2 = bondAtom2[i];
            if (a1 >= 0 && a2 >= 0) {
                c[a1][deg[a1]] = a2;
                b[a1][deg[a1]++] = i;
                c[a2][deg[a2]] = a1;
                b[a2][deg[a2]++] = i;
            }
        }
        // ctab is assigned last because it is the built marker tested on entry, and btab must
        // already be set when ctab becomes non-null.
        btab = b;
        ctab = c;
    }
}
