/*
 * Ungroups the molecule's S-groups, either all at once or, when an exclude list is set, one by one
 * down each S-group tree so that groups whose subscript is listed survive. standardize1 stores a
 * fresh Changes in the inherited changes field before ungroupSgroups records into it, so that
 * order must be kept. In the exclude branch the GUI-contracted flag is forced on for the run and
 * then restored.
 */
package beldetia.standardizer.actions;

import beldetia.standardizer.Changes;
import beldetia.standardizer.Persistent;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@StandardizerActionInfo(
        name = "Ungroup S-groups",
        description = "Ungroups S-groups of the molecule",
        iconPath = "/beldetia/standardizer/actions/icons/ungroup24.png",
        editorClassName = "beldetia.standardizer.actions.editors.SgroupsActionEditor",
        actionStringToken = "ungroupsgroups",
        xmlToken = "UngroupSgroups",
        tags = "Group",
        helpText = "Ungroups S-groups of the molecule"
)
public class UngroupSgroupsAction extends AbstractSgroupAction {

    /**
     * Raw exclude text, turned into a list of group names by parseGroupNames on each standardize1
     * call.
     */
    @Persistent(alias = "Exclude")
    protected String excludeString;

    public UngroupSgroupsAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        changes = new Changes(molecule);

        ungroupSgroups(molecule, parseGroupNames(excludeString));
        return changes;
    }

    private void ungroupSgroups(Molecule mol, List<String> sgroupsToExclude) {
        // With no exclude list, the filtered S-groups' atoms and the atoms SgroupUtil reports as
        // connected to them are recorded, then ungroupSgroups is called with 0 and then with 1.
        if (sgroupsToExclude == null) {
            Sgroup[] sgroups = SgroupUtil.filterSgroups(mol.getSgroupArray(), 0, 1);
            MolAtom[] atomsInSgroups = SgroupUtil.getAtomsInSgroups(sgroups);
            changes.addAllAtoms(Arrays.asList(atomsInSgroups));
            changes.addAllAtoms(Arrays.asList(SgroupUtil.getConnectedAtoms(mol, atomsInSgroups)));
            mol.ungroupSgroups(0);
            mol.ungroupSgroups(1);
        } else {
            //check if the molecule is GUI contracted
            boolean isGUIContracted = mol.isGUIContracted();

            mol.setGUIContracted(true);
            Sgroup[] sgroups = SgroupUtil.filterSgroups(mol.getSgroupArray(), 0, 1);
            MolAtom[] atomsInSgroups = SgroupUtil.getAtomsInSgroups(sgroups);

            // This branch records through modifyAllAtoms rather than addAllAtoms, and does so
            // before any S-group is removed.
            changes.modifyAllAtoms(Arrays.asList(atomsInSgroups));
            changes.modifyAllAtoms(Arrays.asList(SgroupUtil.getConnectedAtoms(mol, atomsInSgroups)));
        	
            //recursively ungroup s-groups
            for (int i = 0; i < sgroups.length; i++) {
                Sgroup sgroup = sgroups[i];
                // Only root S-groups start a recursion, since nested ones are reached through
                // their parents; null entries are skipped.
                if (sgroup != null && sgroup.getParentSgroup() == null) {
                    ungroupSgroupsRecursively(mol, sgroup, sgroupsToExclude);
                }
            }

            //Recover the original state of contraction state
            mol.setGUIContracted(isGUIContracted);
        }
    }

    /**
     * Ungroups the given s-group and the subtree under it, skipping the s-groups whose subscript
     * is in the 'sgroupsToExclude' list.
     *
     * @param mol             the molecule to change.
     * @param sgroup          the s-group to work on.
     * @param sgroupsToExclude the list of group names which are to be excluded. See requirements for {@link #excludeString}.
     */
    private static void ungroupSgroupsRecursively(Molecule mol, final Sgroup sgroup, List<String> sgroupsToExclude) {
        // A leaf is ungrouped unless its subscript is listed. Example: with the exclude list
        // ["Ph"], a leaf with subscript "Ph" stays and one with "Me" is removed.
        if (sgroup.getChildSgroupCount() == 0) {
            if (!sgroupsToExclude.contains(sgroup.getSubscript())) {
                mol.ungroupSgroup(sgroup, 0);
            }
        } else if (sgroup instanceof Expandable) {
            // expand the s-group while its children are processed
            boolean expanded = ((Expandable) sgroup).isExpanded();
            // The original state is kept so that an excluded group expanded only for this walk can
            // be contracted again afterwards.
            if (!expanded) {
                ((Expandable) sgroup).expand(4);
            }

            // pick child sgroups and go recursively
            for (int i = 0; i < sgroup.getChildSgroupCount(); i++) {
                Sgroup child = sgroup.getChildSgroup(i);
                ungroupSgroupsRecursively(mol, child, sgroupsToExclude);
            }

            // A listed parent stays, even though its unlisted children are already gone.
            if (sgroupsToExclude.contains(sgroup.getSubscript())) {
                if (!expanded) {
                    ((Expandable) sgroup).contract(4);
                }
            } else {
                // Children have already been ungrouped.
                mol.ungroupSgroup(sgroup, 0);
            }
        } else {
            // NOT expandable sgroup
            Sgroup[] children = new Sgroup[sgroup.getChildSgroupCount()];
            // Children are copied first because the parent is ungrouped before they are visited,
            // so the loop below reads the saved array instead of the parent.
            for (int i = 0; i < sgroup.getChildSgroupCount(); i++) {
                children[i] = sgroup.getChildSgroup(i);
            }
            if (!sgroupsToExclude.contains(sgroup.getSubscript())) {
                mol.ungroupSgroup(sgroup, 0);
            }
            for (int i = 0; i < children.length; i++) {
                ungroupSgroupsRecursively(mol, children[i], sgroupsToExclude);
            }
        }
    }

    /**
     * Stored as given; parsing happens only when standardize1 runs.
     */
    @Override
    public void setExcludeString(String excludeString) {
        this.excludeString = excludeString;
    }

    @Override
    public String getExcludeString() {
        return excludeString;
    }
}
