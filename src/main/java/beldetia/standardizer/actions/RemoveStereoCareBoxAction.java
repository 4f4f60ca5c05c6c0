package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import java.util.Map;

/**
 * Removes the stereo care marks (stereo search markers) of the bonds.
 */
@StandardizerActionInfo(
        name = "Remove Stereo Care Box",
        description = "Removes stereo search markers from double bonds",
        actionStringToken = "removestereocarebox",
        iconPath = "/beldetia/standardizer/actions/icons/remove_stereo_care24.png",
        xmlToken = "RemoveStereoCareBox",
        tags = "Stereo",
        helpText = "Removes stereo search markers from double bonds")
public class RemoveStereoCareBoxAction extends AbstractStandardizerAction {

    public RemoveStereoCareBoxAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        Changes changes = new Changes(molecule);
        for (int i = 0; i < molecule.getBondCount(); i++) {
            MolBond b = molecule.getBond(i);
            // Only bonds that carry the mark are changed and reported, so a molecule without
            // stereo care marks yields changes with no modified atoms.
            if ((b.getFlags() & StereoConstants.STEREO_CARE) != 0) {
                b.setFlags(0, StereoConstants.STEREO_CARE);
                // Both end atoms are recorded, because the change belongs to the bond between
                // them.
                changes.modifyAtom(b.getAtom1());
                changes.modifyAtom(b.getAtom2());
            }
        }
        return changes;
    }
}
