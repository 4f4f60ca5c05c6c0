package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports atoms that carry an alias text. The error type tells what the aliases can become:
 * {@link StructureCheckerErrorType#ALIAS_ATOM} when every alias names an element,
 * {@link StructureCheckerErrorType#ALIAS_GROUP} when every alias names a known abbreviated group,
 * {@link StructureCheckerErrorType#ALIAS_NONE} when none can be converted, and
 * {@link StructureCheckerErrorType#ALIAS} for a mixture.
 */
@CheckerInfo(name = "Alias Checker", localMenuName = "Alias",
        description = "Detects atoms with alias",
        noErrorMessage = "No alias found",
        oneErrorMessage = "alias found",
        moreErrorMessage = "aliases found",
        actionStringToken = "alias",
        helpText = "Checker detects atoms with alias text")
public class AliasChecker extends AtomChecker {

    public AliasChecker() {
        super(StructureCheckerErrorType.ALIAS);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        String alias = atom.getAliasstr();
        // Empty aliases and special atoms are not reported.
        return alias != null && !alias.isEmpty() && !StructureCheckerUtility.isSpecialAtom(atom);
    }

    @Override
    protected StructureCheckerResult createResult(Molecule molecule, List<MolAtom> atoms) {
        if (atoms.isEmpty()) {
            return null;
        }
        // May be null; then every alias that is not an element counts as unconvertible.
        AbbrevGroupStorage groups = StructureCheckerHelper.getDefaultAbbrevgroups();
        boolean anyAtom = false;
        boolean anyGroup = false;
        boolean anyNone = false;
        for (MolAtom atom : atoms) {
            String alias = atom.getAliasstr();
            // Element comes first, so an alias that is both an element and a group counts as an
            // element.
            if (isElement(alias)) {
                anyAtom = true;
            } else if (groups != null && groups.getAbbrevGroup(alias) != null) {
                anyGroup = true;
            } else {
                anyNone = true;
            }
        }
        StructureCheckerErrorType type;
        // Each specific type needs every alias in one class; any mix falls to ALIAS.
        if (anyAtom && !anyGroup && !anyNone) {
            type = StructureCheckerErrorType.ALIAS_ATOM;
        } else if (anyGroup && !anyAtom && !anyNone) {
            type = StructureCheckerErrorType.ALIAS_GROUP;
        } else if (anyNone && !anyAtom && !anyGroup) {
            type = StructureCheckerErrorType.ALIAS_NONE;
        } else {
            type = StructureCheckerErrorType.ALIAS;
        }
        return new DefaultStructureCheckerResult(this, atoms, new ArrayList<MolBond>(), type, molecule,
                getErrorDescription(atoms.size()), getName(), getLocalMenuName(), getHelpText(), getIcon(), atoms.size());
    }

    private static boolean isElement(String alias) {
        // "*" counts as an element.
        if ("*".equals(alias)) {
            return true;
        }
        try {
            // Text that is not a symbol ends in a non-positive number or this exception, and both
            // mean not an element.
            return PeriodicSystem.findAtomicNumber(alias) > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
