package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

/**
 * A result that names the S-groups involved; the error count is their number.
 */
public class SgroupCheckerResult extends DefaultStructureCheckerResult {

    private final List<Sgroup> sgroups;

    public SgroupCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds,
                               StructureCheckerErrorType errorType, Molecule molecule, String description,
                               List<Sgroup> sgroups, String name, String localMenuName, String helpText, Icon icon) {
        // The error count is derived from the S-groups, e.g. three S-groups give a count of 3;
        // null counts as 0.
        super(source, atoms, bonds, errorType, molecule, description, name, localMenuName, helpText, icon,
                sgroups == null ? 0 : sgroups.size());
        // Null becomes an empty list, matching the count of 0 above.
        this.sgroups = sgroups == null ? new ArrayList<>() : sgroups;
    }

    /** The S-groups involved. */
    public List<Sgroup> getSgroups() {
        return sgroups;
    }
}
