package beldetia.core.util.differ;

import beldetia.struc.RgMolecule;

import java.util.Objects;

/**
 * Compares R-group molecules: the root structures as {@link MoleculeDiffer} does and, unless
 * switched off, the R-group definitions (identifiers, logic and each member).
 */
public class RgMoleculeDiffer extends MoleculeDiffer {

    /**
     * True switches the R-group comparison off. The root structures and the molecule data are
     * still compared.
     */
    private boolean rgroups;

    public void ignoreRgroups(boolean b) {
        rgroups = b;
    }

    /** @return true if the R-group molecules are equal in the compared aspects */
    public boolean isEqual(RgMolecule r1, RgMolecule r2, StructureDiffer context) {
        // Root and molecule data are checked first, so unequal roots return false even when
        // R-groups are ignored.
        if (!super.isEqual(r1.getRoot(), r2.getRoot(), context) || !isMoleculeDataEqual(r1, r2, context)) {
            return false;
        }
        if (rgroups) {
            return true;
        }
        int n = r1.getRgroupCount();
        if (n != r2.getRgroupCount()) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            int members = r1.getRgroupMemberCount(i);
            // R-group definitions are matched by position i, so the same R-groups listed in
            // another order compare unequal. Objects.equals treats two null logic ranges as equal.
            if (r1.getRgroupId(i) != r2.getRgroupId(i) || members != r2.getRgroupMemberCount(i)
                    || r1.getRlogic(i) != r2.getRlogic(i)
                    || !Objects.equals(r1.getRlogicRange(i), r2.getRlogicRange(i))) {
                return false;
            }
            // Members are matched by position j within each R-group, each compared as a plain
            // molecule.
            for (int j = 0; j < members; j++) {
                if (!super.isEqual(r1.getRgroupMember(i, j), r2.getRgroupMember(i, j), context)) {
                    return false;
                }
            }
        }
        return true;
    }
}
