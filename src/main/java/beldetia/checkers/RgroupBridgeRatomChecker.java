/*
 * Validates R-group bridges of an RgMolecule, each bridge linking two R-groups: check1 runs three
 * passes over the bridge R-groups that mark offending groups invalid and collect related atoms
 * into the atoms field. The result reports the R-group IDs that RgroupInfo then lists as invalid,
 * one error per ID. Molecules without bridges return null before either field is touched.
 */
package beldetia.checkers;

import beldetia.checkers.result.RgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import com.beldetia.search.util.MolBreadthFirstSearch;
import com.beldetia.search.util.rgmol.RgroupInfo;
import com.google.common.annotations.Beta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checker that detects errors in R-atoms forming R-group bridges.
 */
@CheckerInfo(
        name = "R-group Bridge R-atom Checker",
        localMenuName = "R-group Bridge R-atom Error",
        description = "Detects error in R-atoms that forms bridge.",
        noErrorMessage = "No bridge R-atom errors found",
        oneErrorMessage = "Bridge R-atom has error",
        moreErrorMessage = "Bridge R-atoms have errors",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "rgroupbridgeratomerror"
)
@Beta
public class RgroupBridgeRatomChecker extends AbstractStructureChecker {

    /**
     * Per-call state filled by the check passes; check1 resets both before the passes run, since
     * the passes add to them directly.
     */
    List<MolAtom> atoms;
    List<MolBond> bonds;

    public RgroupBridgeRatomChecker() {
        super(StructureCheckerErrorType.RGROUP_BRIDGE_RATOM);
    }

    @Override
    protected StructureCheckerResult check1(Molecule mol) {
        boolean containsBridge = mol instanceof RgMolecule
                && ((RgMolecule) mol).getRgroupBridgeCount() > 0;
        if (!containsBridge) {
            return null;
        }
        atoms = new ArrayList<>();
        bonds = new ArrayList<>();
        // The passes run in this order on the same RgroupInfo objects; an invalid mark set by one
        // pass stays set, and the atoms list is not de-duplicated, so an atom may appear more than
        // once.
        Collection<RgroupInfo> rgroups = RgroupInfo.collectRgroups(mol);
        List<RgroupInfo> bridgeGroups = collectBridges(rgroups);
        checkBridgeCollision(bridgeGroups);
        checkOrdinaryRgroupWithBridgeId(bridgeGroups);
        checkBridgedRatomPairs(bridgeGroups);
        List<Integer> rgroupIds = RgroupInfo.collectInvalidRgroupIds(rgroups);
        if (rgroupIds.isEmpty()) {
            return null;
        }
        return new RgroupCheckerResult(
                this,
                StructureCheckerErrorType.RGROUP_BRIDGE_RATOM,
                atoms,
                bonds,
                rgroupIds, mol,
                getErrorDescription(rgroupIds.size()),
                getName(),
                getLocalMenuName(),
                getHelpText(),
                getIcon(),
                /*numberOfErrors=*/rgroupIds.size());
    }

    private List<RgroupInfo> collectBridges(Collection<RgroupInfo> rgroups) {
        List<RgroupInfo> bridgeGroups = new ArrayList<>();
        for (RgroupInfo rgroupInfo : rgroups) {
            if (rgroupInfo.isBridge()) {
                bridgeGroups.add(rgroupInfo);
            }
        }
        return bridgeGroups;
    }

    /**
     * Each R-group may be bridged once: the first bridge referencing it claims it, and a later
     * bridge reusing it is marked invalid with that R-group's atoms added. E.g. bridges (R1, R2)
     * then (R2, R3) invalidate the second.
     */
    private void checkBridgeCollision(List<RgroupInfo> bridges) {
        Set<RgroupInfo> usedRgroups = new HashSet<>();
        for (RgroupInfo group : bridges) {
            if (!usedRgroups.add(group.getBridgedRgroup1())) {
                group.setValid(false);
                atoms.addAll(group.getBridgedRgroup1().getAtoms());
            }
            if (!usedRgroups.add(group.getBridgedRgroup2())) {
                group.setValid(false);
                atoms.addAll(group.getBridgedRgroup2().getAtoms());
            }
        }
    }

    /**
     * A bridge R-group that has atoms of its own is invalid and its atoms are flagged.
     */
    private void checkOrdinaryRgroupWithBridgeId(List<RgroupInfo> bridges) {
        for (RgroupInfo rgroup : bridges) {
            if (!rgroup.getAtoms().isEmpty()) {
                rgroup.setValid(false);
                atoms.addAll(rgroup.getAtoms());
            }
        }
    }

    /**
     * Pairs the two bridged R-groups' atoms by parent graph: the counts must be equal, each atom
     * of the first must share its parent with exactly one atom of the second, and a breadth-first
     * search in that parent must reach it at distance 3 or more. E.g. a distance of 2 invalidates
     * the bridge.
     */
    private void checkBridgedRatomPairs(List<RgroupInfo> bridges) {
        for (RgroupInfo group : bridges) {
            List<MolAtom> atoms1 = group.getBridgedRgroup1().getAtoms();
            List<MolAtom> atoms2 = group.getBridgedRgroup2().getAtoms();
            if (atoms1.size() != atoms2.size()) {
                invalidateBridge(group);
                return;
            }
            for (MolAtom atom1 : atoms1) {
                MoleculeGraph parent = atom1.getParent();
                List<MolAtom> candidates = collectAtomsWithParent(atoms2, parent);
                if (candidates.size() != 1) {
                    invalidateBridge(group);
                    return;
                }
                MolAtom atom2 = candidates.get(0);
                MolBreadthFirstSearch bfs = new MolBreadthFirstSearch(parent);
                boolean reached = bfs.run(atom1, atom2);
                if (!reached || bfs.getDistance(atom2) < 3) {
                    invalidateBridge(group);
                    return;
                }
            }
        }
    }

    /**
     * Marks the bridge invalid and flags the atoms of both bridged R-groups.
     */
    private void invalidateBridge(RgroupInfo group) {
        group.setValid(false);
        atoms.addAll(group.getBridgedRgroup1().getAtoms());
        atoms.addAll(group.getBridgedRgroup2().getAtoms());
    }

    /**
     * Parents are compared by identity, not by equals.
     */
    private static List<MolAtom> collectAtomsWithParent(List<MolAtom> atoms, MoleculeGraph parent) {
        List<MolAtom> result = new ArrayList<>();
        for (MolAtom atom : atoms) {
            if (atom.getParent() == parent) {
                result.add(atom);
            }
        }
        return result;
    }

}
