/*
 * Turns selected bonds between a metal and a non-metal into type 9 bonds, which the code marks as
 * coordinate bonds, recording both endpoint atoms in the returned Changes.
 */
package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.Map;

@StandardizerActionInfo(
        name =  "Convert Pi-metal Bonds",
        description = "Converts pi-metal single bonds of the molecule to coordinate bonds",
        actionStringToken = "convertpimetalbonds",
        iconPath = "/beldetia/standardizer/actions/icons/ferrocene24.png",
        xmlToken = "ConvertPiMetalBonds",
        helpText = "Converts pi-metal single bonds of the molecule to coordinate bonds")

public class ConvertPiMetalBondsAction extends AbstractStandardizerAction {

    public ConvertPiMetalBondsAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(Molecule molecule)
        throws IllegalArgumentException {
        Changes changes = new Changes(molecule);
        for(MolBond b: molecule.getBondArray()) {
            // A bond qualifies only when exactly one end is a metal and at least one end has
            // atomic number 137; bonds between two metals or between two non-metals never change.
            if(PeriodicSystem.isMetal(b.getAtom1().getAtno()) != PeriodicSystem.isMetal(b.getAtom2().getAtno()) && (b.getAtom1().getAtno() == 137 || b.getAtom2().getAtno() == 137)) {
                // coordinate bond
                b.setType(9);
                changes.modifyAtom(b.getAtom1(), false);
                changes.modifyAtom(b.getAtom2(), false);
            }
        }
        return changes;
    }
}
