package beldetia.core.util.differ;

import beldetia.struc.MolAtom;

/**
 * Compares two atoms by their own properties (not by their bonds).
 */
public abstract class AtomDiffer {

    /** @return true if the atoms are equal in the compared properties */
    public abstract boolean isEqual(MolAtom a1, MolAtom a2);
}
