/*
 * Cleans the molecule's coordinates in three dimensions in place by calling Cleaner.clean with
 * dimension 3. The constructor only hands its parameters to the superclass. standardize1 returns
 * null rather than a Changes record.
 */
package beldetia.standardizer.advancedactions;

import beldetia.calculations.clean.Cleaner;
import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.Molecule;

import java.util.Map;

/**
 * Cleans the input molecules 3D structure.
 *
 *
 */
@StandardizerActionInfo(
        name = "Clean 3D",
        description = "Cleans the molecule graph in 3D",
        actionStringToken = "clean3d",
        iconPath =  "/beldetia/standardizer/actions/icons/clean3D24.png",
        xmlToken = "Clean3D",
        tags = "Clean",
        helpText = "Cleans the molecule graph in 3D"
)
public class Clean3DAction extends AbstractStandardizerAction {
	

	/**
	 * No parameter keys are read here, so the map only configures what the superclass handles.
	 */
	public Clean3DAction(Map<String,String> params) {
		super(params);
	}
    @Override
    protected Changes standardize1(Molecule molecule) throws IllegalArgumentException {
        Cleaner.clean(molecule, 3, null);
        return null;
    }
}
