/*
 * Clears the extra label of every atom. Each atom that had a non-null label is recorded as
 * modified, and one Changes object is returned whether or not any atom changed.
 */
package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Map;

@StandardizerActionInfo(name = "Remove Atom Values",
        description = "Removes atom values",
        actionStringToken = "removeatomvalues",
        iconPath = "/beldetia/standardizer/actions/icons/remove_atom_values24.png",
        xmlToken = "RemoveAtomValues",
        tags = "Data",
        helpText = "Removes atom values")
public final class RemoveAtomValuesAction extends AbstractStandardizerAction {

    public RemoveAtomValuesAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        Changes changes = new Changes(molecule);
        for(MolAtom atom : molecule.getAtomArray()){
            String original = atom.getExtraLabel();
            // The label is cleared on every atom, but an atom whose label was already null is not
            // recorded.
            atom.setExtraLabel(null);
            if(original != null){
                changes.modifyAtom(atom, false);
            }
        }
        // An empty Changes is returned when no atom had a label.
        return changes;
    }
}
