package beldetia.checkers.result;

import beldetia.calculations.clean.fixers.MoleculeCheckerFixer;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import javax.swing.Icon;
import java.util.List;

/**
 * A result of wrong bond angles; it keeps the measurement so that the bond angle fixer can mend
 * the checked copy.
 */
public class BondAngleCheckerResult extends DefaultStructureCheckerResult {

    private final MoleculeCheckerFixer.WrongAngleBonds wrongAngleBonds;

    public BondAngleCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds, Molecule molecule,
                                  MoleculeCheckerFixer.WrongAngleBonds wrongAngleBonds, String description,
                                  String name, String localMenuName, String helpText, Icon icon) {
        // The error type is always BOND_ANGLE and the error count is the measurement's wrong angle
        // count, so a null measurement fails here with a NullPointerException.
        super(source, atoms, bonds, StructureCheckerErrorType.BOND_ANGLE, molecule, description, name,
                localMenuName, helpText, icon, wrongAngleBonds.getWrongAngleCount());
        this.wrongAngleBonds = wrongAngleBonds;
    }

    /**
     * Returns the measurement object itself, the one the bond angle fixer mends the molecule with.
     */
    public MoleculeCheckerFixer.WrongAngleBonds getAngleCheckerResult() {
        return wrongAngleBonds;
    }
}
