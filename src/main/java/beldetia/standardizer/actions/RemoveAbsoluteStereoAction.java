/*
 * Clears the molecule's absolute-stereo flag. The returned Changes is marked modified only if the
 * flag was set before. A Changes object is returned in every case, even when nothing changed.
 */
package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.Molecule;

import java.util.Map;

@StandardizerActionInfo(name = "Remove Absolute Stereo",
        description = "Removes absolute stereo of the molecule",
        actionStringToken = "removeabsolutestereo",
        iconPath = "/beldetia/standardizer/actions/icons/remove_absolute_stereo24.png",
        xmlToken = "RemoveAbsoluteStereo",
        tags = "Stereo",
        helpText = "Removes absolute stereo of the molecule")
public class RemoveAbsoluteStereoAction extends AbstractStandardizerAction {

    public RemoveAbsoluteStereoAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(Molecule molecule) throws IllegalArgumentException {
        Changes changes = new Changes(molecule);
        boolean original = molecule.isAbsStereo();
        molecule.setAbsStereo(false);
        // Comparing with the saved value separates a real change from a molecule that was never
        // absolute. In the second case an unmodified Changes is still returned.
        if(original != molecule.isAbsStereo()){
            changes.setModified( true );
        }
        return changes;
    }
}
