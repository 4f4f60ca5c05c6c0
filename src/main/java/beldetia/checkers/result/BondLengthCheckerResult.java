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
 * A result of bonds with wrong length; it keeps the measurement so that the bond length fixer can
 * mend the checked copy.
 */
public class BondLengthCheckerResult extends DefaultStructureCheckerResult {

    private final MoleculeCheckerFixer.WrongLengthBonds wrongLengthBonds;

    public BondLengthCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds, Molecule molecule,
                                   MoleculeCheckerFixer.WrongLengthBonds wrongLengthBonds, String description,
                                   String name, String localMenuName, String helpText, Icon icon) {
        // The error type is always BOND_LENGTH and the error count is the measurement's wrong bond
        // count, so a null measurement fails here with a NullPointerException.
        super(source, atoms, bonds, StructureCheckerErrorType.BOND_LENGTH, molecule, description, name,
                localMenuName, helpText, icon, wrongLengthBonds.getWrongBondCount());
        this.wrongLengthBonds = wrongLengthBonds;
    }

    /**
     * Returns the measurement object itself, the one the bond length fixer mends the molecule
     * with.
     */
    public MoleculeCheckerFixer.WrongLengthBonds getWrongLengthBonds() {
        return wrongLengthBonds;
    }
}
