/*
 * Adds missing R-group attachments for each R-group id in an R-group check result. fix resolves
 * each id's members through collectMembers and passes the molecule, id and members to the
 * search-package RgroupAttachmentFixer of the same simple name. Any other result type fails at
 * once.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.RgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Fixes(StructureCheckerErrorType.RGROUP_ATTACHMENT_ERROR)
@FixerInfo(
        name = "Fix R-group Attachments",
        description = "Adds missing attachments to R-group members in unambiguous cases.",
        actionStringToken = "fixrgroupattachment"
)
public class RgroupAttachmentFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        if (!(result instanceof RgroupCheckerResult)) {
            return false;
        }
        // &= keeps calling the search-package fixer for later ids after one fails; the result is
        // true only if every call succeeds, and it is true for an empty id list.
        boolean fixed = true;
        List<Integer> rgroupIds = ((RgroupCheckerResult) result).getRgroupIds();
        for (int rgId : rgroupIds) {
            fixed &= com.beldetia.search.util.rgmol.RgroupAttachmentFixer.fix(
                    result.getMolecule(),
                    rgId,
                    collectMembers(result.getMolecule(), rgId),
                    true,
                    true
            );
        }
        return fixed;
    }

    /**
     * Returns an empty immutable list when the molecule has no R-groups or the id has no
     * definition; otherwise lists the members in index order.
     */
    private List<Molecule> collectMembers(Molecule mol, int rgId) {
        if (!(mol instanceof RgMolecule)) {
            return Collections.emptyList();
        }
        RgMolecule rgMol = (RgMolecule) mol;
        int rgIndex = rgMol.findRgroupIndex(rgId);
        if (rgIndex < 0) {
            return Collections.emptyList();
        }
        List<Molecule> result = new ArrayList<Molecule>();
        int count = rgMol.getRgroupMemberCount(rgIndex);
        for (int i = 0; i < count; ++i) {
            result.add(rgMol.getRgroupMember(rgIndex, i));
        }
        return result;
    }

}
