package beldetia.sss.search.model;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The atoms of a search structure as the matching algorithm sees them. The structure's
 * molecule (the "rearranged" numbering) is read through "inner" indexes: the atoms taking part
 * in the search, in the order the search maps them. Atoms left out (excluded atoms, hydrogens
 * counted on their neighbours) have no inner index.
 */
public class ReadOnlySearchData {

    private final Molecule molecule;
    private final int[] innerToRearranged;
    private final int[] rearrangedToInner;
    private final int[][] neighbors;
    private final String[] smartsAtomTrees;

    /**
     * @param molecule the structure
     * @param innerToRearranged the molecule atom index of each inner index, in search order
     */
    public ReadOnlySearchData(Molecule molecule, int[] innerToRearranged) {
        this.molecule = molecule;
        this.innerToRearranged = innerToRearranged;
        rearrangedToInner = new int[molecule.getAtomCount()];
        // -1 marks the molecule atoms that take no part in the search.
        java.util.Arrays.fill(rearrangedToInner, -1);
        for (int i = 0; i < innerToRearranged.length; i++) {
            // If a molecule index is listed twice, the later inner index wins.
            rearrangedToInner[innerToRearranged[i]] = i;
        }
        neighbors = new int[innerToRearranged.length][];
        smartsAtomTrees = new String[innerToRearranged.length];
        for (int i = 0; i < innerToRearranged.length; i++) {
            MolAtom a = molecule.getAtom(innerToRearranged[i]);
            // Sized for every ligand and trimmed to the kept ones below.
            int[] nb = new int[a.getLigandCount()];
            int n = 0;
            for (int j = 0; j < a.getLigandCount(); j++) {
                // Ligands without an inner index are skipped, so the neighbour lists hold only
                // inner indexes.
                int k = rearrangedToInner[molecule.indexOf(a.getLigand(j))];
                if (k >= 0) {
                    nb[n++] = k;
                }
            }
            neighbors[i] = java.util.Arrays.copyOf(nb, n);
            // Query strings are captured here, whereas getQueryString reads the atom each time.
            smartsAtomTrees[i] = a.getQueryString();
        }
    }

    public Molecule getMolecule() {
        return molecule;
    }

    /** The number of atoms taking part in the search. */
    public int getAtomCount() {
        return innerToRearranged.length;
    }

    /** The molecule atom of an inner index. */
    public MolAtom getAtom(int inner) {
        // An inner index outside 0 to getAtomCount()-1 throws ArrayIndexOutOfBoundsException.
        return molecule.getAtom(innerToRearranged[inner]);
    }

    public int getAtno(int inner) {
        return getAtom(inner).getAtno();
    }

    /** The elements of a list or not-list atom, empty for other atoms. */
    public Set<Integer> getAtomList(int inner) {
        int[] list = getAtom(inner).getList();
        // A null list means the atom is not a list atom. The empty set returned cannot be
        // modified.
        if (list == null) {
            return Collections.emptySet();
        }
        Set<Integer> s = new HashSet<>();
        for (int z : list) {
            s.add(z);
        }
        return s;
    }

    public String getQueryString(int inner) {
        return getAtom(inner).getQueryString();
    }

    /** The SMARTS (query string) of each inner atom, null where there is none. */
    public String[] getSmartsAtomTrees() {
        // The array itself is returned, so changes made by a caller are seen by later calls.
        return smartsAtomTrees;
    }

    /** The inner indexes of the neighbours of an inner atom that take part in the search. */
    public int[] getNeighbors(int inner) {
        return neighbors[inner];
    }

    /** The bond between two inner atoms, null if they are not bonded. */
    public MolBond getBond(int inner1, int inner2) {
        // Both atoms are looked up through their inner indexes first.
        return getAtom(inner1).getBondTo(getAtom(inner2));
    }

    public int getInnerToRearrangedMap(int inner) {
        return innerToRearranged[inner];
    }

    /** The inner index of a molecule atom, -1 if it takes no part in the search. */
    public int getRearrangedToInnerMap(int rearranged) {
        // An out-of-range index gives -1 instead of throwing.
        return rearranged >= 0 && rearranged < rearrangedToInner.length ? rearrangedToInner[rearranged] : -1;
    }

    public int[] getInnerToRearrangedMap() {
        // Both map getters return copies, so callers cannot change the mapping.
        return innerToRearranged.clone();
    }

    public int[] getRearrangedToInnerMap() {
        return rearrangedToInner.clone();
    }
}
