/*
 * Clears the atom-map number of every mapped atom and records each atom it changes.
 */
package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Map;

@StandardizerActionInfo(
        name = "Unmap",
        description = "Unmaps a molecule",
        actionStringToken = "unmap",
        iconPath = "/beldetia/standardizer/actions/icons/unmap_reaction24.png",
        xmlToken = "UnmapReaction,Unmap",
        tags = "Reaction",
        helpText = "Unmaps a molecule"
)
public final class UnmapAction extends AbstractStandardizerAction {

    public UnmapAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        Changes change = new Changes(molecule);

        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);
            // Atoms with map 0 are skipped and not reported; a mapped atom is recorded before its
            // map is reset, so an atom with map 3 is logged and then set to 0.
            if (atom.getAtomMap() != 0) {
                change.modifyAtom(atom, false);
                atom.setAtomMap(0);
            }
        }

        return change;
    }
}
