package beldetia.marvin.alignment.hit;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Fragment class represents a subset of atoms (a disconnected component).
 * The atoms are indexed locally from 0.
 */
final class Fragment {
    /**
     * Stores the fragment's local indices of a given atom. The indices
     * corresponding to not-part-of-subset atoms are -1.
     */
    private final int[] index;
    /**
     * A FragmentAtom is a simple wrapper between an atom and an integer index.
     */
    static final class FragmentAtom {
        private final MolAtom a;
        private final int indexInWhole;

        public FragmentAtom(MolAtom a, int indexInWhole) {
            this.a = a;
            this.indexInWhole = indexInWhole;
        }
        public MolAtom getAtom() {
            return a;
        }
        public int getIndexInWhole() {
            return indexInWhole;
        }
    }

    private final List<FragmentAtom> atoms = new ArrayList<FragmentAtom>();
    /**
     * Construct a fragment.
     *
     * @param totalAtomCount the size of the parent molecule
     */
    private Fragment(int totalAtomCount) {
        index = new int[totalAtomCount];
        Arrays.fill(index, -1);
    }
    /**
     * Return the local index of a given atom (the index of the atom that is a
     * part of this fragment).
     *
     * @param indexInWhole the atom global ID.
     * @return the local index of the atom. If it doesn't belong to this fragment
     * -1 is returned.
     */
    public int getLocalIndex(int indexInWhole) {
        // Negative indices other than -1 are not guarded and would throw
        // ArrayIndexOutOfBoundsException.
        if (indexInWhole >= index.length || indexInWhole == -1) {
            return -1;
        } else {
            return index[indexInWhole];
        }
    }
    /**
     * Local indices follow insertion order. The global index must lie in 0..totalAtomCount-1, or
     * the array write throws.
     */
    public void add(FragmentAtom a) {
        index[a.getIndexInWhole()] = atoms.size();
        atoms.add(a);
    }
    public FragmentAtom get(int i) {
        return atoms.get(i);
    }
    /**
     *
     * @return the number of atoms in this fragment.
     */
    public int getAtomCount() {
        return atoms.size();
    }
    /**
     * The coordinates of the fragment (in the same order as the atoms
     * collection).
     *
     * @return the array containing the coordinates. Each element is an array of
     * [x, y, z].
     */
    public double[][] getCoords() {
        double[][] ret = new double[atoms.size()][];
        for (int i=0; i<ret.length; i++) {
            MolAtom a = atoms.get(i).getAtom();
            ret[i] = new double[] {a.getX(), a.getY(), a.getZ()};
        }
        return ret;
    }
    /**
     * Update coordinates of each atom in the fragment. The coords argument
     * must have the same length as the number of atoms.
     *
     * @param coords the coordinates array (must have same order, same length
     * as the atoms)
     */
    public void updateCoords(double[][] coords) {
        if (coords.length != atoms.size()) {
            throw new IllegalArgumentException("size mismatch");
        }
        for (int i=0; i<coords.length; i++) {
            MolAtom a = atoms.get(i).getAtom();
            a.setX(coords[i][0]);
            a.setY(coords[i][1]);
            a.setZ(coords[i][2]);
        }
    }

    /**
     * Each connected component becomes one Fragment. Its index array is sized to the whole
     * molecule, so lookups use global atom indices.
     */
    static List<Fragment> findFrags(MoleculeGraph m) {
        if (m instanceof RgMolecule) {
            throw new IllegalArgumentException(
                    "No RgMolecule is expected. Only pure Molecules, please.");
        }
        // Per the error message above, RgMolecule inputs are rejected before this call.
        SelectionMolecule[] components = m.findFrags(SelectionMolecule.class, 1);
        List<Fragment> result = new ArrayList<Fragment>();
        for (SelectionMolecule comp : components) {
            Fragment currentFragment = new Fragment(m.getAtomCount());
            for (MolAtom a : comp.getAtomArray()) {
                currentFragment.add(new FragmentAtom(a, m.indexOf(a)));
            }
            result.add(currentFragment);
        }

        return result;
    }
}
