/*
 * Reports bonds whose lengths MoleculeCheckerFixer.checkBondLengths considers wrong, in 2D
 * molecules only. The WrongLengthBonds object it returns is stored in the BondLengthCheckerResult
 * alongside the bond list. No expansion hook is overridden here.
 */
package beldetia.checkers;

import beldetia.calculations.clean.fixers.MoleculeCheckerFixer;
import beldetia.checkers.result.BondLengthCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@CheckerInfo(
    name = "Bond Length Checker",
    localMenuName = "Bond Length",
    description = "Detects unpreferred bond lengths in structural formulas",
    noErrorMessage = "No wrong bond length found",
    oneErrorMessage = "bond found with wrong length",
    moreErrorMessage = "bonds found with wrong length",
    actionStringToken = "bondlength",
    helpText = "Checker detects bonds with wrong length"
)
public class BondLengthChecker extends AbstractStructureChecker {

    /** Default constructor. */
    public BondLengthChecker() {
        super(StructureCheckerErrorType.BOND_LENGTH);
    }

    /** Deprecated constructor. */
    @Deprecated
    public BondLengthChecker(Map<String, String> params) {
        // The params map is ignored, so construction matches the default constructor.
        super(StructureCheckerErrorType.BOND_LENGTH);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        // Molecules that are not two-dimensional are skipped and return null.
        if (molecule.getDim() != 2) {
            return null;
        }

        final MoleculeCheckerFixer.WrongLengthBonds wrongLengthBonds = MoleculeCheckerFixer.checkBondLengths(molecule);
        final List<MolBond> bonds = wrongLengthBonds.getWrongBonds();

        // The fixer's wrong-bond count decides whether a result exists and sets the description.
        // The atom list is empty, so only bonds are highlighted.
        return wrongLengthBonds.getWrongBondCount() == 0 ? null :
                new BondLengthCheckerResult(this, new ArrayList<MolAtom>(), bonds, molecule, wrongLengthBonds,
                        getErrorDescription(wrongLengthBonds.getWrongBondCount()),
                        getName(),
                        getLocalMenuName(),
                        getHelpText(),
                        getIcon()
                );
    }
}
