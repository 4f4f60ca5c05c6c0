/*
 * Detects R-groups that refer back to themselves through their chain of parent R-groups. check1
 * collects RgroupInfo objects and, for each group with a non-negative id, walks its parents with
 * findReference. A group found in its own ancestry, directly or as one side of a bridge, is marked
 * invalid and its atoms are collected. The invalid ids are read back afterwards with
 * collectInvalidRgroupIds, so setValid must run before that call. expandMolecule returns the
 * molecule unchanged and convertResult does nothing, so results refer to the caller's molecule.
 */
package beldetia.checkers;

import beldetia.checkers.result.RgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.util.rgmol.RgroupInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A special structure checker to detect circular R-group reference errors in a structure.
 * 
 * 
 */
@CheckerInfo(
        name = "Circular R-group Reference Checker",
        localMenuName = "Circular R-group Reference Checker",
        description = "Detects molecules containing circular R-group reference errors",
        noErrorMessage = "No circular R-group reference found",
        oneErrorMessage = "circular R-group reference found",
        moreErrorMessage = "circular R-group references found",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "circularrgroup,circularrgroupreference",
        helpText = "Checker detects circular R-group references"
)
public class CircularRGroupReferenceChecker extends AbstractStructureChecker {

    public CircularRGroupReferenceChecker() {
        super(StructureCheckerErrorType.CIRCULAR_RGROUP_REFERENCE);
    }

    /** {@inheritDoc} */
    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        final Collection<RgroupInfo> rgroups = RgroupInfo.collectRgroups(molecule);
        // Atoms of every circular group gather here, and whether the list is empty decides if a
        // result is returned.
        List<MolAtom> atoms = new ArrayList<>();

        for (RgroupInfo group : rgroups) {
            // groups with a negative id are skipped
            if (group.getId() < 0) {
                continue;
            }

            for (RgroupInfo parent : group.getParentRgroups()) {
                // Each parent starts a fresh visited set, so the search from one parent does not
                // block ancestors reached from another; null parents are skipped.
                if (parent != null && findReference(group, parent, new HashSet<RgroupInfo>())) {
                    atoms.addAll(group.getAtoms());
                    group.setValid(false);
                    // One circular path is enough, and break keeps the group's atoms from being
                    // added again for another parent.
                    break;
                }
            }
        }

        if (!atoms.isEmpty()) {
            // The reported count is the number of invalid R-group ids, not of atoms; for example,
            // two circular groups with three atoms each report 2.
            final List<Integer> rgroupIds = RgroupInfo.collectInvalidRgroupIds(rgroups);

            return new RgroupCheckerResult(this,
                    StructureCheckerErrorType.CIRCULAR_RGROUP_REFERENCE,
                    atoms,
                    null,
                    rgroupIds,
                    molecule,
                    getErrorDescription(rgroupIds.size()),
                    getName(),
                    getLocalMenuName(),
                    getHelpText(),
                    getIcon(),
                    rgroupIds.size()
            );
        }

        return null;
    }

    // Helper method to recursively search the parent rgroups for an RgroupInfo reference.
    private static boolean findReference(RgroupInfo group, RgroupInfo container, Set<RgroupInfo> visited) {
        // Identity comparison: if the container is the group itself, the chain has looped back to
        // its start.
        if (group == container) {
            return true;
        }
        for (RgroupInfo parent : container.getParentRgroups()) {
            // The visited set prevents endless recursion when parent links form a loop that does
            // not pass through the group.
            if (parent == null || visited.contains(parent)) {
                continue;
            }
            visited.add(parent);

            // A bridge parent that bridges the group counts as a reference, even though the group
            // is not that parent itself.
            if (parent.isBridge() && (parent.getBridgedRgroup1() == group || parent.getBridgedRgroup2() == group)) {
                return true;
            }
            if (group == parent) {
                return true;
            }

            // Depth-first descent; because the visited set is shared, each ancestor is expanded at
            // most once per top-level search.
            if (findReference(group, parent, visited)) {
                return true;
            }
        }

        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected void convertResult(Molecule originalMolecule, Molecule expandedMolecule, StructureCheckerResult result, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
    }


    @Override
    protected Molecule expandMolecule(Molecule molecule, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        return molecule;
    }
}
