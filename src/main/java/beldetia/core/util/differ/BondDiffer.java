package beldetia.core.util.differ;

import beldetia.struc.MolBond;

/**
 * Compares two bonds by their own properties; which atoms they connect is compared by the
 * molecule differ.
 */
public abstract class BondDiffer {

    /** @return true if the bonds are equal in the compared properties */
    public abstract boolean isEqual(MolBond b1, MolBond b2);
}
