/*
 * Ungroups every data S-group in the molecule and leaves S-groups of other types alone. The
 * returned Changes is marked modified once at least one data S-group is found. When there are no
 * S-groups, the Changes comes back unmodified.
 */
package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.Map;

@StandardizerActionInfo(name = "Remove Attached Data",
        description = "Removes Attached Data",
        actionStringToken = "removeattacheddata",
        iconPath = "/beldetia/standardizer/actions/icons/remove_attached_data24.png",
        xmlToken = "RemoveAttachedData", tags = "Data",
        helpText = "Removes Attached Data")
public final class RemoveAttachedDataAction extends AbstractStandardizerAction {

    public RemoveAttachedDataAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        Changes changes = new Changes(molecule);
        Sgroup[] sgroups = molecule.getSgroupArray();
        // A molecule with no S-group array returns an unmodified Changes.
        if (sgroups != null) {
            for (int i = 0; i < sgroups.length; i++) {
                if (sgroups[i] instanceof DataSgroup ) {
                    molecule.ungroupSgroup(sgroups[i]);
                    // Setting this again for each later data group has no further effect.
                    changes.setModified(true);
                }
            }
        }
        return changes;
    }
}
