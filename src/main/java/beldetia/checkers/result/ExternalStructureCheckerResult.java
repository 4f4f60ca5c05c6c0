package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import javax.swing.Icon;
import java.util.List;

/**
 * A result of a checker outside this package (error type EXTERNAL); its error code tells the
 * problems of such checkers apart.
 */
public class ExternalStructureCheckerResult extends DefaultStructureCheckerResult {

    /**
     * Stored only on the result; the runner picks external fixers by the source checker's own
     * error code, not by this field.
     */
    private final String errorCode;

    public ExternalStructureCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds,
            StructureCheckerErrorType errorType, Molecule molecule, String description, String name,
            String localMenuName, String helpText, Icon icon, int errorCount, String errorCode) {
        super(source, atoms, bonds, errorType, molecule, description, name, localMenuName, helpText, icon, errorCount);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
