/*
 * Implements HydrogenizeIface by forwarding each call unchanged to a static method of Hydrogenize,
 * which does all the work, so the class holds no state. Hydrogen and lone-pair conversions return
 * the boolean that Hydrogenize reports.
 */
package beldetia.calculations.hydrogenize;

import beldetia.core.spi.HydrogenizeIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;

public class HydrogenizeUtil implements HydrogenizeIface {

    public HydrogenizeUtil() {
    }


    public boolean addHAtoms(MoleculeGraph mol, MolAtom[] saAtoms) {
        // This two-argument form always passes the fixed flag value 0x21; callers needing other
        // flags use the three-argument overload.
        return Hydrogenize.convertImplicitHToExplicit(mol, saAtoms, 0x21);
    }

    public boolean addHAtoms(MoleculeGraph mol) {
        // Passes null as the atom selection instead of an array.
        return Hydrogenize.convertImplicitHToExplicit(mol, null, 0x21);
    }

    public boolean addHAtoms(MoleculeGraph mol, MolAtom[] saAtoms, int iFlags) {
        return Hydrogenize.convertImplicitHToExplicit(mol, saAtoms, iFlags);
    }

    public boolean removeHAtoms(MoleculeGraph mol, MolAtom[] saAtoms, int iFlags) {
        // The check argument is fixed to true here, so this equals the four-argument form called
        // with check set to true.
        return Hydrogenize.convertExplicitHToImplicit(mol, saAtoms, iFlags, true);
    }

    public boolean removeHAtoms(MoleculeGraph mol, MolAtom[] saAtoms, int iFlags, boolean check) {
        return Hydrogenize.convertExplicitHToImplicit(mol, saAtoms, iFlags, check);
    }



    public boolean addLonePairs(MoleculeGraph mol, MolAtom[] saAtoms) {
        return Hydrogenize.convertImplicitLonePairsToExplicit(mol, saAtoms);
    }

    public boolean removeLonePairs(MoleculeGraph mol) {
        return Hydrogenize.convertExplicitLonePairsToImplicit(mol);
    }

    /**
     * Generates 3D coordinates for hydrogen atoms on a center atom.
     */
    public ArrayList<MolAtom> hydr3d(int hatno, MoleculeGraph mol, MolAtom hcma, int hcount, double hblen) {
        return Hydrogenize.hydr3d(hatno, mol, hcma, hcount, hblen);
    }

}
