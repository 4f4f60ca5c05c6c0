package beldetia.markush;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.HashSet;
import java.util.Set;

/**
 * Tells whether a Markush structure can be searched: every R-atom must refer to a defined
 * R-group, and no R-group may contain itself through its members (the enumeration of such a
 * structure never ends).
 */
public final class MarkushCheckerUtil {

    private MarkushCheckerUtil() {
    }

    /**
     * Anything that is not an R-group molecule is searchable. An R-group molecule is searchable
     * only if the root and every member refer to defined R-groups and no R-group reaches itself.
     */
    public static boolean isSearchable(Molecule structure) {
        if (!(structure instanceof RgMolecule)) {
            return true;
        }
        RgMolecule rg = (RgMolecule) structure;
        if (!refsDefined(rg, rg.getRoot())) {
            return false;
        }
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                if (!refsDefined(rg, rg.getRgroupMember(i, j))) {
                    return false;
                }
            }
            // Each R-group starts with a fresh visited set. A set left over from another start
            // would hide groups that this search still has to walk.
            if (reaches(rg, rg.getRgroupId(i), rg.getRgroupId(i), new HashSet<>())) {
                return false;
            }
        }
        return true;
    }

    private static boolean refsDefined(RgMolecule rg, Molecule m) {
        for (int k = 0; k < m.getAtomCount(); k++) {
            MolAtom a = m.getAtom(k);
            if (a.getAtno() == MolAtom.RGROUP && rg.findRgroupIndex(a.getRgroup()) < 0) {
                return false;
            }
        }
        return true;
    }

    /** True if R-group {@code target} occurs in the members of R-group {@code id}, directly or deeper. */
    private static boolean reaches(RgMolecule rg, int id, int target, Set<Integer> seen) {
        // An id seen before adds nothing new. Returning false here ends recursion on cycles that
        // miss the target, e.g. R2 → R3 → R2 while looking for R1.
        if (!seen.add(id)) {
            return false;
        }
        int i = rg.findRgroupIndex(id);
        // An id with no defined group (index below zero) has no members, so the loop does not run
        // and that branch gives false.
        for (int j = 0; i >= 0 && j < rg.getRgroupMemberCount(i); j++) {
            Molecule member = rg.getRgroupMember(i, j);
            for (int k = 0; k < member.getAtomCount(); k++) {
                MolAtom a = member.getAtom(k);
                if (a.getAtno() == MolAtom.RGROUP
                        && (a.getRgroup() == target || reaches(rg, a.getRgroup(), target, seen))) {
                    return true;
                }
            }
        }
        return false;
    }
}
