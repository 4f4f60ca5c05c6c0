package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

/**
 * Point bound to one or more atoms: it lies at their weighted average location and moves with
 * them. A two-atom point stands for a bond or an incipient bond between the atoms.
 */
public class MAtomSetPoint extends DerivedPoint {
    private static final long serialVersionUID = 1L;

    private MolAtom[] atoms;
    private double[] weights;

    /**
     * Creates a point at the center of the atoms (equal weights).
     */
    public MAtomSetPoint(MolAtom[] atoms) {
        // The array is copied so that later changes to the caller's array do not move the point;
        // replaceAtom edits only this copy.
        this.atoms = atoms.clone();
    }

    @Override
    public MAtomSetPoint clone() {
        MAtomSetPoint p = (MAtomSetPoint) super.clone();
        // The clone gets its own atom array because replaceAtom writes into the array in place.
        p.atoms = atoms.clone();
        p.weights = weights == null ? null : weights.clone();
        return p;
    }

    public MolAtom[] getAtoms() {
        // The array itself is returned, not a copy, so writing into it moves the point.
        return atoms;
    }

    /**
     * Sets the relative weights of the atoms in the location; null means equal weights.
     */
    public void setWeights(double[] w) {
        weights = w == null ? null : w.clone();
    }

    @Override
    DPoint3 computeLocation() {
        DPoint3 r = new DPoint3();
        double sum = 0;
        for (int i = 0; i < atoms.length; i++) {
            // With weights set, they must be at least as long as the atoms. Example: atoms at x =
            // 0 and x = 3 with weights 1 and 2 give x = (0 + 6) / 3 = 2.
            double w = weights != null ? weights[i] : 1;
            DPoint3 p = atoms[i].getLocation();
            r.x += w * p.x;
            r.y += w * p.y;
            r.z += w * p.z;
            sum += w;
        }
        // Weights summing to zero leave the raw weighted sum unscaled rather than dividing by
        // zero; an empty atom array gives the origin.
        if (sum != 0) {
            r.scale(1 / sum);
        }
        return r;
    }

    @Override
    public boolean containsAtom(MolAtom a) {
        for (MolAtom x : atoms) {
            if (x == a) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void replaceAtom(MolAtom old, MolAtom a) {
        for (int i = 0; i < atoms.length; i++) {
            // Every occurrence of the old atom is replaced, not only the first.
            if (atoms[i] == old) {
                atoms[i] = a;
            }
        }
    }
}
