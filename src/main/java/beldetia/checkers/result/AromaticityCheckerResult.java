package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import javax.swing.Icon;
import java.util.List;

/**
 * A result of wrong aromaticity; it tells the aromatization method (one of the
 * MoleculeGraph aromatization constants) with which the rings are to be rearomatized.
 */
public class AromaticityCheckerResult extends DefaultStructureCheckerResult {

    /**
     * Passed through unchecked; its meaning comes from the aromatization constants named above,
     * and the fixer rearomatizes the rings with it.
     */
    private final int aromataType;

    public AromaticityCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds,
            StructureCheckerErrorType errorType, Molecule molecule, String description, String name,
            String localMenuName, String helpText, Icon icon, int errorCount, int aromataType) {
        super(source, atoms, bonds, errorType, molecule, description, name, localMenuName, helpText, icon, errorCount);
        this.aromataType = aromataType;
    }

    public int getAromataType() {
        return aromataType;
    }
}
