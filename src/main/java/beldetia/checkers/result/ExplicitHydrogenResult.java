package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import javax.swing.Icon;
import java.util.List;

/**
 * A result of explicit hydrogens; it tells which hydrogens are to be made implicit, as the
 * flags of Hydrogenize.convertExplicitHToImplicit.
 */
public class ExplicitHydrogenResult extends DefaultStructureCheckerResult {

    /**
     * Passed through unchecked as the flags for converting explicit hydrogens to implicit ones;
     * the fixer reads it when making them implicit.
     */
    private final int implicitizeFlag;

    public ExplicitHydrogenResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds,
            StructureCheckerErrorType errorType, Molecule molecule, String description, String name,
            String localMenuName, String helpText, Icon icon, int errorCount, int implicitizeFlag) {
        super(source, atoms, bonds, errorType, molecule, description, name, localMenuName, helpText, icon, errorCount);
        this.implicitizeFlag = implicitizeFlag;
    }

    public int getImplicitizeFlag() {
        return implicitizeFlag;
    }
}
