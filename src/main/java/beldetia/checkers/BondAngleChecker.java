/*
 * Reports bonds that MoleculeCheckerFixer.checkBondAngles finds at wrong angles, for 2D molecules
 * only. The WrongAngleBonds object it returns is kept in the BondAngleCheckerResult next to the
 * bond list. expandMolecule hands the molecule and both maps to SGroupUtil instead of using the
 * default expansion.
 */
package beldetia.checkers;

import beldetia.calculations.clean.fixers.MoleculeCheckerFixer;
import beldetia.checkers.result.BondAngleCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.util.SGroupUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A checker to check bond angles for correction.
 *
 */
@CheckerInfo(
        name = "Bond Angle Checker",
        localMenuName = "Bond Angle",
        description = "Detects unpreferred bond angles in structural formulas",
        noErrorMessage = "No bonds found with wrong angle",
        oneErrorMessage = "wrong bond angle found",
        moreErrorMessage = "wrong bond angles found",
        actionStringToken = "bondangle",
        helpText = "Checker detects bonds NOT matching the defined bond angle rules"
)
public class BondAngleChecker extends AbstractStructureChecker {

    public BondAngleChecker() {
        super(StructureCheckerErrorType.BOND_ANGLE);
    }

    /**
     * The tolerance argument is ignored, so this constructor behaves exactly like the default one.
     */
    @Deprecated
    public BondAngleChecker(double tolerance) {
        super(StructureCheckerErrorType.BOND_ANGLE);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        // Any molecule whose dimension is not 2 is never measured and yields no result.
        if (molecule.getDim() != 2) {
            return null;
        }

        final MoleculeCheckerFixer.WrongAngleBonds wrongAngleBonds = MoleculeCheckerFixer.checkBondAngles(molecule);
        final List<MolBond> bonds = wrongAngleBonds.getWrongBonds();

        // The wrong-angle count, not the size of the bond list, decides between null and a result
        // and also picks the singular or plural description.
        return wrongAngleBonds.getWrongAngleCount() == 0 ? null :
                new BondAngleCheckerResult(this, new ArrayList<MolAtom>(), bonds, molecule, wrongAngleBonds, getErrorDescription(wrongAngleBonds.getWrongAngleCount()),
                        getName(), getLocalMenuName(), getHelpText(), getIcon()
                );
    }

    @Override
    protected Molecule expandMolecule(Molecule molecule, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        // Both maps are passed on to SGroupUtil together with the molecule being prepared for the
        // check.
        return SGroupUtil.formatGroupsForModelViewChecking(molecule, atomMap, bondMap);
    }

}
