/*
 * Reports S-groups of GENERIC type, collecting both their atoms and the groups themselves into an
 * SgroupCheckerResult. expandMolecule returns the caller's molecule and convertResult does
 * nothing. The check therefore runs on the original molecule, and the reported atoms and groups
 * need no mapping back.
 */
package beldetia.checkers;

import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@CheckerInfo(
         name = "Brackets Checker",
         localMenuName = "Brackets",
         description = "Detects brackets",
         noErrorMessage = "No brackets found",
         oneErrorMessage = "pair of brackets found",
         moreErrorMessage = "pairs of brackets found",
         actionStringToken = "brackets",
         helpText = "Checker detects brackets (S-groups) in structures"
    )
public class BracketsChecker extends AbstractStructureChecker {

    public BracketsChecker() {
        super(StructureCheckerErrorType.BRACKETS);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        Sgroup[] sgroups = molecule.getSgroupArray();
        // A null S-group array is treated as having no S-groups.
        if (sgroups == null) {
            return null;
        }
        List<MolAtom> atoms = new ArrayList<>();
        List<Sgroup> sgroupsWithBrackets = new ArrayList<>();
        for (Sgroup sgroup : sgroups) {
            // Only GENERIC S-groups count; every other S-group type is ignored.
            if (sgroup.getSgroupType() == SgroupType.GENERIC) {
                sgroupsWithBrackets.add(sgroup);
                Collections.addAll(atoms, sgroup.getAtomArray());
            }
        }
        // The test is on atoms, so a generic group with no atoms produces a result only if another
        // generic group contributes atoms. The reported count is the number of generic groups.
        return atoms.isEmpty() ? null : new SgroupCheckerResult(this, atoms, new ArrayList<>(), StructureCheckerErrorType.BRACKETS, molecule, getErrorDescription(sgroupsWithBrackets.size()),
                sgroupsWithBrackets, getName(), getLocalMenuName(), getHelpText(), getIcon());
    }

    /**
     * Left empty because expandMolecule returns the original molecule, so the result already
     * refers to its own atoms.
     */
    @Override
    protected void convertResult(Molecule originalMolecule, Molecule expandedMolecule, StructureCheckerResult result, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
    }

    @Override
    protected Molecule expandMolecule(Molecule molecule, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        return molecule;
    }
}
