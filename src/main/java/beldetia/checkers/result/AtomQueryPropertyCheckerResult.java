package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import javax.swing.Icon;
import java.util.List;

/**
 * A result of atoms with query properties; it names the query properties found.
 */
public class AtomQueryPropertyCheckerResult extends DefaultStructureCheckerResult {

    /**
     * Stored as passed and not copied; null stays null here, unlike the atom and bond lists of the
     * base class, which are never null.
     */
    private final List<String> properties;

    public AtomQueryPropertyCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds,
            StructureCheckerErrorType errorType, Molecule molecule, String description, String name,
            String localMenuName, String helpText, Icon icon, int errorCount, List<String> properties) {
        super(source, atoms, bonds, errorType, molecule, description, name, localMenuName, helpText, icon, errorCount);
        this.properties = properties;
    }

    public List<String> getProperties() {
        return properties;
    }
}
