package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;

/**
 * Structure fixer for abbreviated group errors
 */
@Fixes({StructureCheckerErrorType.ABBREVIATED_GROUP,
    StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_EXPANDED})
@FixerInfo(
        name = "Contract Group",
        description = "Contracts abbreviated groups.",
        actionStringToken = "contractgroup",
        priority = 75)
public class ContractGroupFixer extends AbstractStructureFixer {

    // With an Sgroup result, marks the molecule as GUI-contracted and contracts each listed group
    // that is Expandable, passing option 0; groups that are not Expandable are skipped, and the
    // method returns true. With any other result, it contracts the molecule's Sgroups and returns
    // whatever that call reports.
    @Override
    public boolean fix(StructureCheckerResult result) {

        if (result instanceof SgroupCheckerResult) {
            result.getMolecule().setGUIContracted(true);
            for (Sgroup group : ((SgroupCheckerResult) result).getSgroups()) {
                if (group instanceof Expandable) {
                    ((Expandable) group).contract(0);
                }
            }
            return true;
        } else {
            return result.getMolecule().contractSgroups();
        }
    }
}
