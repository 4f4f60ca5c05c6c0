package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Atom counts of a molecule, implicit hydrogens included.
 */
public class ElementalAnalyser {

    private Molecule mol;

    public void setMolecule(Molecule mol) {
        this.mol = mol;
    }

    /**
     * @return the number of atoms, implicit hydrogens included
     */
    public int atomCount() {
        int n = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            n += 1 + Math.max(0, mol.getAtom(i).getImplicitHcount());
        }
        return n;
    }

    /**
     * @param atno atomic number
     * @return the number of atoms of the element (for hydrogen the implicit ones included)
     */
    public int atomCount(int atno) {
        int n = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getAtno() == atno) {
                n++;
            }
            if (atno == 1) {
                n += Math.max(0, a.getImplicitHcount());
            }
        }
        return n;
    }
}
