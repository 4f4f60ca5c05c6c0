/*
 * Expands abbreviated groups named in a checker result. For an SgroupCheckerResult it sets the
 * molecule's GUI-contracted flag, calls expand(0) on each reported group that is Expandable, and
 * returns true. Any other result falls back to the molecule's own expandSgroups, whose outcome is
 * returned.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;

@Fixes({StructureCheckerErrorType.ABBREVIATED_GROUP, StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED})
@FixerInfo(
        name = "Expand Group",
        description = "Expands abbreviated groups.",
        actionStringToken = "expandgroup"
)
public class ExpandGroupFixer extends AbstractStructureFixer{
    @Override
    public boolean fix(StructureCheckerResult result) {
        if(result instanceof SgroupCheckerResult) {
            result.getMolecule().setGUIContracted(true);
            for(final Sgroup group: ((SgroupCheckerResult)result).getSgroups()) {
                if(group instanceof Expandable) {
                    ((Expandable)group).expand(0);
                }
            }
            return true;
        }
        return result.getMolecule().expandSgroups();
    }
}
