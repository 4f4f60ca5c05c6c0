package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

/**
 * A result that names the R-groups (by R-group id) involved.
 */
public class RgroupCheckerResult extends DefaultStructureCheckerResult {

    private final List<Integer> rgroupIds;

    /**
     * The error type comes before the atom and bond lists here, unlike in the other results'
     * constructors.
     */
    public RgroupCheckerResult(StructureChecker source, StructureCheckerErrorType errorType, List<MolAtom> atoms,
                               List<MolBond> bonds, List<Integer> rgroupIds, Molecule molecule, String description,
                               String name, String localMenuName, String helpText, Icon icon, int errorCount) {
        super(source, atoms, bonds, errorType, molecule, description, name, localMenuName, helpText, icon, errorCount);
        // Null becomes an empty list so the ids can always be iterated; a given list is kept, not
        // copied.
        this.rgroupIds = rgroupIds == null ? new ArrayList<>() : rgroupIds;
    }

    /** The ids of the R-groups involved. */
    public List<Integer> getRgroupIds() {
        return rgroupIds;
    }
}
