/*
 * Sets every nonzero atom mass number to zero and returns a Changes object listing each atom it
 * altered. Atoms already at zero are left out of that list.
 */
package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Map;

/**
 * Removes isotope information from atoms
 */
@StandardizerActionInfo(name = "Clear Isotopes",
        description = "Remove the mass number from isotopes",
        actionStringToken = "clearisotopes",
        iconPath = "/beldetia/standardizer/actions/icons/clear_isotopes24.png",
        xmlToken = "ClearIsotopes",
        helpText = "Clears isotope information by removing the mass numbers from atoms")
public final class ClearIsotopesAction extends AbstractStandardizerAction {

    public ClearIsotopesAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        Changes changes = new Changes(molecule);
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);
            // Zero is the value this action writes, so atoms already at zero are skipped. For
            // example, atoms with mass numbers 13, 0 and 2 yield two recorded changes.
            if (atom.getMassno() != 0) {
                atom.setMassno(0);
                changes.addAtom(atom, false);
            }
        }
        return changes;
    }
}
