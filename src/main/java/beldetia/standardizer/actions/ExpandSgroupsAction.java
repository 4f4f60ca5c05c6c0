package beldetia.standardizer.actions;

import beldetia.standardizer.Changes;
import beldetia.standardizer.Persistent;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Expands the contracted S-groups (abbreviations), parents before their children; groups whose
 * subscript is in the exclude list stay contracted.
 */
@StandardizerActionInfo(
        name = "Expand S-groups",
        description = "Expands S-groups of the molecule",
        actionStringToken = "expandsgroups",
        iconPath = "/beldetia/standardizer/actions/icons/expand_group24.png",
        editorClassName = "beldetia.standardizer.actions.editors.SgroupsActionEditor",
        xmlToken = "ExpandSgroups",
        tags = "Group",
        helpText = "Expands S-groups of the molecule")
public class ExpandSgroupsAction extends AbstractSgroupAction {

    @Persistent(alias = "Exclude")
    protected String excludeString;

    public ExpandSgroupsAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        // The shared changes field is reset on each run; expand records into it.
        changes = new Changes(molecule);
        List<String> exclude = parseGroupNames(excludeString);
        // Only top-level groups start the walk, and nested groups are reached through their
        // parents, so each group is visited once, parents before children.
        for (Sgroup sgroup : molecule.getSgroupArray()) {
            if (sgroup.getParentSgroup() == null) {
                expand(sgroup, exclude);
            }
        }
        return changes;
    }

    private void expand(Sgroup sgroup, List<String> exclude) {
        // Subscripts are compared exactly, including case. An excluded group returns before the
        // recursion, so its children stay contracted too.
        if (exclude != null && exclude.contains(sgroup.getSubscript())) {
            return;
        }
        // Groups that are already expanded are not recorded as changes.
        if (sgroup instanceof Expandable && !((Expandable) sgroup).isExpanded()) {
            ((Expandable) sgroup).expand(0);
            changes.modifyAllAtoms(Arrays.asList(sgroup.getAtomArray()));
        }
        for (int i = 0; i < sgroup.getChildSgroupCount(); i++) {
            expand(sgroup.getChildSgroup(i), exclude);
        }
    }

    @Override
    public String getExcludeString() {
        return excludeString;
    }

    @Override
    public void setExcludeString(String excludeString) {
        this.excludeString = excludeString;
    }
}
