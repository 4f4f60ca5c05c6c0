package beldetia.core.util.differ;

import beldetia.struc.Sgroup;

/**
 * Compares two S-groups, their atoms taken by index in their molecules.
 */
public abstract class SgroupDiffer {

    /** @return true if the S-groups are equal in the compared properties */
    public abstract boolean isEqual(Sgroup s1, Sgroup s2);
}
