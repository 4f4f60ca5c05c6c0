package beldetia.standardizer.actions;

import beldetia.calculations.stereo.StereoCorrector;
import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.standardizer.actions.changes.BondStereoChangeCollector;
import beldetia.struc.Molecule;

import java.util.Map;

/**
 * Puts the stereo marks of a structure in order before it is written in a format with
 * coordinates: removes invalid wedges and enhanced stereo labels, and for 2D structures redraws
 * the wedges from the stereo configuration.
 */
@StandardizerActionInfo(
        name = "Stereo Clean",
        description = "Removes invalid stereo marks and redraws the wedges",
        actionStringToken = "stereoclean",
        xmlToken = "StereoClean",
        tags = "Clean",
        helpText = "Removes invalid wedges and enhanced stereo labels, and redraws the wedges of 2D structures",
        license = "no license")
public class StereoCleanAction extends AbstractStandardizerAction {

    public StereoCleanAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        // The Changes object is created before any edit is made to the molecule.
        Changes changes = new Changes(molecule);
        StereoCorrector.removeInvalidWedges(molecule);
        StereoCorrector.removeInvalidEnhancedStereo(molecule);
        // Invalid marks are removed in every dimension, but wedges are redrawn only for 2D
        // structures.
        if (molecule.getDim() == 2) {
            molecule.stereoClean();
        }
        // Runs after all edits and reports every atom of every bond that still carries a stereo
        // flag, so wedges that were kept unchanged are reported as modified too.
        new BondStereoChangeCollector().collect(molecule, changes);
        return changes;
    }
}
