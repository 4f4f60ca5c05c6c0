/*
 * Standardizer action that changes the R-logic of R-group molecules in place.
 */
package beldetia.util.standardizer;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.Map;

@StandardizerActionInfo(name = "rlogiccleaner", actionStringToken = "rlogiccleaner", xmlToken = "rlogiccleaner")
public class RLogicCleanerAction extends AbstractStandardizerAction {

    /**
     * Creates an RLogicCleanerAction object.
     */
    protected RLogicCleanerAction(final Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(final Molecule molecule) throws IllegalArgumentException {
        // Null or non-R-group input is left unchanged. Both exits return null instead of a Changes
        // object.
        if (molecule == null || !(molecule instanceof RgMolecule)) {
            return null;
        }

        final RgMolecule rgMol = (RgMolecule) molecule;
        // The R-group count is read once, and each index from 0 to count minus one is rewritten. A
        // molecule with no R-groups is left unchanged.
        for (int i = 0, n = rgMol.getRgroupCount(); i < n; ++i) {
            // keep only the low 15 bits of the R-logic and drop the range
            rgMol.setRlogic(i, rgMol.getRlogic(i) & 0x7FFF);
            // Each R-group's range becomes the empty string.
            rgMol.setRlogicRange(i, "");
        }

        return null;
    }
}
