package beldetia.sss.search;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.search.sss.SubstructureSearch;

/**
 * Finds duplicates among the members of R-groups.
 */
public class DuplicateCheck {

    /**
     * Returns true if the R-group of the given id already has a member that is the same
     * structure as the candidate.
     */
    public boolean containsRgroupMember(RgMolecule rgmol, int rgroupId, Molecule candidate) {
        int gi = rgmol.findRgroupIndex(rgroupId);
        // An id without an R-group has no members, so no duplicate is reported.
        if (gi < 0) {
            return false;
        }
        for (int j = 0; j < rgmol.getRgroupMemberCount(gi); j++) {
            // Stops at the first member found to be a duplicate.
            if (SubstructureSearch.areDuplicates(rgmol.getRgroupMember(gi, j), candidate)) {
                return true;
            }
        }
        return false;
    }
}
