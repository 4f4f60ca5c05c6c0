/*
 * Converts an aromatic molecule to its Kekulé form in place by calling Molecule.dearomatize.
 */
package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.Molecule;

import java.util.Map;

@StandardizerActionInfo(
        name =  "Dearomatize",
        description = "Dearomatizes the molecule",
        actionStringToken = "dearomatize",
        iconPath = "/beldetia/standardizer/actions/icons/dearomatize24.png",
        xmlToken = "Dearomatize",
        helpText = "Converts to kekule form",
        license = "no license"
        )
 public final class DearomatizeAction extends AbstractStandardizerAction {

     public DearomatizeAction(Map<String, String> params) {
        super(params);
    }

    /**
     * Modifies the molecule directly and returns null rather than a Changes object, so this action
     * reports no atom changes.
     */
    @Override
    protected Changes standardize1(Molecule molecule) {
        molecule.dearomatize();
        return null;
    }
}
