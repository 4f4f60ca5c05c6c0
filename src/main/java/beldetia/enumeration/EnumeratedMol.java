package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * One enumerated structure and the way back to the structure it came from: the root atom each
 * of its atoms is a copy of. Before enumeration {@link #prepareMolForIndexMapCalculation} labels
 * the root atoms with their indexes; the copies keep the labels.
 */
public class EnumeratedMol {

    /** The atom property holding the root index of an atom. */
    static final String ORIG_INDEX = "beldetia.enumeration.origIndex";

    private final Molecule mol;
    private Molecule origMol;

    public EnumeratedMol(Molecule mol) {
        this.mol = mol;
    }

    public EnumeratedMol(Molecule mol, Molecule origMol) {
        this.mol = mol;
        this.origMol = origMol;
    }

    public Molecule getMol() {
        return mol;
    }

    /** The structure the enumerate was made of, null if not kept. */
    public Molecule getOrigMol() {
        return origMol;
    }

    /**
     * For each atom of the enumerate the index of the root atom it copies, -1 for atoms coming
     * from R-group definitions.
     */
    public int[] getEnumToOrigRootIndexMap() {
        int[] map = new int[mol.getAtomCount()];
        for (int i = 0; i < map.length; i++) {
            Object o = mol.getAtom(i).getProperty(ORIG_INDEX);
            // Atoms without an Integer label, such as atoms from R-group definitions, map to -1.
            map[i] = o instanceof Integer ? (Integer) o : -1;
        }
        return map;
    }

    /** Labels the root atoms of the molecule with their indexes. */
    public static void prepareMolForIndexMapCalculation(Molecule mol) {
        Molecule root = mol instanceof beldetia.struc.RgMolecule ? ((beldetia.struc.RgMolecule) mol).getRoot() : mol;
        for (int i = 0; i < root.getAtomCount(); i++) {
            // Stored boxed as Integer, which is what getEnumToOrigRootIndexMap checks for.
            root.getAtom(i).putProperty(ORIG_INDEX, Integer.valueOf(i));
        }
        // The root differs from mol only for an RgMolecule.
        if (root != mol) {
            // Atoms of mol past the root's atom count lose any earlier label, so they map to -1
            // instead of a stale index.
            for (int i = root.getAtomCount(); i < mol.getAtomCount(); i++) {
                MolAtom a = mol.getAtom(i);
                a.removeProperty(ORIG_INDEX);
            }
        }
    }
}
