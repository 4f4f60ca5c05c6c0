/*
 * Converts the molecule's implicit hydrogens to explicit hydrogen atoms and returns a Changes
 * object listing each atom the conversion added, so callers can tell new hydrogens from original
 * atoms.
 */
package beldetia.standardizer.actions;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.Molecule;

import java.util.Map;

/**
 * Adds explicit hydrogen atoms to the molecules.
 */
@StandardizerActionInfo(
        name = "Add Explicit Hydrogens",
        description = "Adds explicit hydrogens to the molecule",
        actionStringToken = "addexplicith,hydrogenize",
        iconPath = "/beldetia/standardizer/actions/icons/hydrogenize24.png",
        xmlToken = "AddExplicitH,Hydrogenize",
        helpText = "Adds explicit hydrogens",
        license = "no license")
public final class AddExplicitHydrogensAction extends AbstractStandardizerAction {

    public AddExplicitHydrogensAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(final Molecule molecule) {
        final Changes changes = new Changes(molecule);
        final int ac = molecule.getAtomCount();
        Hydrogenize.convertImplicitHToExplicit(molecule);
        // The loop treats every index from the old count upward as a new atom; e.g. 5 atoms before
        // and 8 after records indices 7, 6 and 5.
        for (int i = molecule.getAtomCount() - 1; i >= ac; i--) {
            changes.addAtom(molecule.getAtom(i));
        }
        return changes;
    }

}
