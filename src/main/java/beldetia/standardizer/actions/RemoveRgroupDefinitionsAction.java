package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.Map;

/**
 * Removes the R-group definitions of an R-group molecule with their members, keeping its root
 * structure.
 */
@StandardizerActionInfo(
        name = "Remove R-group Definitions",
        description = "Removes the R-group definitions of the molecule",
        actionStringToken = "removergroupdefinitions",
        iconPath = "/beldetia/standardizer/actions/icons/remove_rgroups24.png",
        xmlToken = "RemoveRGroupDefinitions",
        tags = "Group",
        helpText = "Removes R-group definitions; keeps the root structure")
public class RemoveRgroupDefinitionsAction extends AbstractStandardizerAction {

    public RemoveRgroupDefinitionsAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        // Only R-group molecules have definitions to remove; any other molecule is left untouched
        // and gets null instead of a Changes object.
        if (!(molecule instanceof RgMolecule)) {
            return null;
        }
        RgMolecule rg = (RgMolecule) molecule;
        Changes changes = new Changes(molecule);
        // Removes from the last index down so the indices of the definitions still to be removed
        // do not shift. With no definitions the changes stay unmodified.
        for (int i = rg.getRgroupCount() - 1; i >= 0; i--) {
            rg.removeRgroup(i);
            changes.setModified(true);
        }
        return changes;
    }
}
