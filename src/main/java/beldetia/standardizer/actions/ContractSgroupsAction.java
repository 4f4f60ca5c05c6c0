/*
 * Contracts the expandable S-groups of a molecule, leaving a group expanded only when its
 * subscript is in the exclusion list and it was already expanded. standardize1 parses the
 * persisted exclude string into names and walks each top-level S-group depth first, so children
 * are handled before their parent is contracted. The molecule's GUI-contracted flag is forced true
 * during the walk and restored afterwards. Each contraction records the group's atoms in the
 * Changes object kept in the inherited changes field.
 */
package beldetia.standardizer.actions;

import beldetia.standardizer.Changes;
import beldetia.standardizer.Persistent;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@StandardizerActionInfo(
        name =  "Contract S-groups",
        description = "Contracts S-groups of the molecule",
        actionStringToken = "contractsgroups",
        iconPath = "/beldetia/standardizer/actions/icons/contract_group24.png",
        editorClassName = "beldetia.standardizer.actions.editors.SgroupsActionEditor",
        xmlToken = "ContractSgroups",
        tags = "Group",
        helpText = "Contracts S-groups of the molecule")
public class ContractSgroupsAction extends AbstractSgroupAction {

    @Persistent(alias="Exclude")
    protected String excludeString;

    public ContractSgroupsAction(Map<String, String> params)
    {
      super(params);
    }

    @Override
    protected Changes standardize1(final Molecule molecule)
    {
      this.changes = new Changes(molecule);
      contractSgroups(molecule, parseGroupNames(this.excludeString), this.changes);
      return this.changes;
    }

    private static void contractSgroups(Molecule mol, List<String> sgroupsToExclude, Changes changes)
    {
      // No S-groups means no work; a null exclusion list is treated as empty.
      if (mol.getSgroupCount() == 0)
      {
        return;
      }
      if (sgroupsToExclude == null) {
        sgroupsToExclude = new ArrayList<String>();
      }
      boolean isGUIContracted = mol.isGUIContracted();
      mol.setGUIContracted(true);
      for (int i = mol.getSgroupCount() - 1; i >= 0; --i)
      {
        Sgroup sgroup = mol.getSgroup(i);
        // Only roots start a walk; nested groups are reached through their parents.
        if (sgroup.getParentSgroup() == null) {
          contractSgroupsRecursively(sgroup, sgroupsToExclude, changes);
        }
      }
      mol.setGUIContracted(isGUIContracted);
    }

    private static void contractSgroupsRecursively(final Sgroup sgroup, final List<String> sgroupsToExclude, Changes changes)
    {
      // A non-expandable group ends the walk on its branch, so its children are never visited.
      if (!(sgroup instanceof Expandable))
      {
        return;
      }
      else if (sgroup.getChildSgroupCount() != 0)
      {
        // A collapsed parent is expanded first so its children can be processed. It is then
        // contracted again even when excluded, which restores its state; an excluded parent that
        // started expanded stays expanded.
        final boolean expanded = ((Expandable)sgroup).isExpanded();
        if (!expanded) {
          ((Expandable)sgroup).expand(4);
        }

        for (int i = 0; i < sgroup.getChildSgroupCount(); ++i) {
          Sgroup child = sgroup.getChildSgroup(i);
          contractSgroupsRecursively(child, sgroupsToExclude, changes);
        }
        
        if (!sgroupsToExclude.contains(sgroup.getSubscript()) || 
                (sgroupsToExclude.contains(sgroup.getSubscript()) && !expanded)) {
          ((Expandable)sgroup).contract(4);
          changes.modifyAllAtoms(Arrays.asList(sgroup.getAtomArray()));
        }
      }
      else //leaf S group
      {
        // A leaf is contracted only when it is not excluded and is currently expanded, so
        // collapsed leaves record no change.
        if (!sgroupsToExclude.contains(sgroup.getSubscript()) && ((Expandable)sgroup).isExpanded()) {
          ((Expandable)sgroup).contract(4);
          changes.modifyAllAtoms(Arrays.asList(sgroup.getAtomArray()));
        }
      }
    }

    @Override
    public void setExcludeString(String excludeString) {
      this.excludeString = excludeString;
    }

    @Override
    public String getExcludeString() {
      return this.excludeString;
    }

}
