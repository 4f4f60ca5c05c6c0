/*
 * Lets the molecule rearrange its wedge bonds with stereoClean, then hands it to
 * BondStereoChangeCollector to fill the returned changes.
 */
package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.standardizer.actions.changes.BondStereoChangeCollector;
import beldetia.struc.Molecule;

import java.util.Map;

@StandardizerActionInfo(name = "Wedge Clean", description = "Rearranges the wedges of the molecule",
        actionStringToken = "wedgeclean",
        iconPath = "/beldetia/standardizer/actions/icons/clean_wedges24.png",
        xmlToken = "WedgeClean", tags = "Clean", helpText = "Rearranges the wedges of the molecule",
        license = "no license"
)
public final class WedgeCleanAction extends AbstractStandardizerAction {

    public WedgeCleanAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        Changes changes = new Changes(molecule);

        molecule.stereoClean();

        // Collection must follow stereoClean, since the collector reads the molecule as it stands
        // after the wedges are rearranged.
        new BondStereoChangeCollector().collect(molecule, changes);

        return changes;
    }
}
