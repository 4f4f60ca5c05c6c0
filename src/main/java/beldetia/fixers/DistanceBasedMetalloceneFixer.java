package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.MetalloceneCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Transformation algorithm.
 * Input: list of 5-long rings, list of candidate bonds to break
 * Loop through metals and assign two rings to each of them.
 * <p>
 * If there are two neighbouring rings, they are used, nothing to do with distances.
 * If there is one neighbouring ring, the nearest other ring by distance from the metal is added.
 * If there are no neighbouring rings, the two nearest rings are used. The distance of a ring is the
 * minimum 3D distance between the metal and the ring atoms.
 * <p>
 * Each chosen ring becomes a multicenter S-group coordinated to the metal, and the candidate bonds
 * are removed.
 */
@Fixes({
        StructureCheckerErrorType.METALLOCENE_AMBIGUOUS,
        StructureCheckerErrorType.METALLOCENE
})
@FixerInfo(name = "Fix Multiple Metallocenes",
        actionStringToken = "converttometalloceneform",
        description = "Converts multiple metallocenes to coordinative multicenter representations"
                        + " by identifying corresponding parts by distances.",
        priority = 25)
public class DistanceBasedMetalloceneFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult result) {
        // Rings and metals come only from a metallocene result; any other result type is rejected.
        if (!(result instanceof MetalloceneCheckerResult)) {
            return false;
        }
        MetalloceneCheckerResult res = (MetalloceneCheckerResult) result;
        Molecule mol = res.getMolecule();
        List<MolBond> removableBonds = res.getBonds();
        List<List<MolAtom>> fiveLongRings = res.getFiveLongRings();
        List<MolAtom> metalAtoms = res.getMetalAtoms();

        Map<MolAtom, List<List<MolAtom>>> metalRingMap = new HashMap<>();
        for (MolAtom metalAtom : metalAtoms) {
            List<List<MolAtom>> neighbourRings = new ArrayList<>();
            List<MolAtom> nearestRing = null;
            List<MolAtom> secondNearestRing = null;

            for (List<MolAtom> currentRing : fiveLongRings) {
                boolean foundNeighbour = false;
                // Stops scanning a ring once any of its atoms is bonded to the metal, so each ring
                // is added at most once.
                for (int i = 0; i < currentRing.size() && !foundNeighbour; i++) {
                    MolAtom molAtom = currentRing.get(i);
                    if (molAtom.getBondTo(metalAtom) != null) {
                        neighbourRings.add(currentRing);
                        foundNeighbour = true;
                    }
                }
                // Every ring is ranked by distance, including neighbouring rings. On equal
                // distances the later ring becomes the nearest.
                if (nearestRing == null) {
                    nearestRing = currentRing;
                } else {
                    if (distance(metalAtom, currentRing) <= distance(metalAtom, nearestRing)) {
                        secondNearestRing = nearestRing;
                        nearestRing = currentRing;
                    } else {
                        if (secondNearestRing == null
                                || distance(metalAtom, currentRing) < distance(metalAtom, secondNearestRing)) {
                            secondNearestRing = currentRing;
                        }
                    }
                }
            }

            List<List<MolAtom>> rings = null;
            if (neighbourRings.size() == 2) {
                rings = neighbourRings;
            } else {
                if (neighbourRings.size() == 1) {
                    // With one neighbouring ring, the second ring is the nearest one other than
                    // that neighbour.
                    if (!neighbourRings.contains(nearestRing)) {
                        neighbourRings.add(nearestRing);
                    } else if (secondNearestRing != null) {
                        neighbourRings.add(secondNearestRing);
                    }
                    rings = neighbourRings;
                } else {
                    // With no neighbouring ring, or more than two, the two nearest rings are used.
                    // With a single ring in total, only that ring is used.
                    rings = new ArrayList<>();
                    rings.add(nearestRing);
                    if (secondNearestRing != null) {
                        rings.add(secondNearestRing);
                    }
                }
            }
            metalRingMap.put(metalAtom, rings);
        }

        for (MolAtom molAtom : metalRingMap.keySet()) {
            for (List<MolAtom> ring : metalRingMap.get(molAtom)) {
                MulticenterSgroup group = new MulticenterSgroup(mol);

                for (MolAtom ringAtom : ring) {
                    // Charges on the ring atoms and on the metal are reset, because the
                    // multicenter form replaces the ionic picture.
                    ringAtom.setCharge(0);
                    group.add(ringAtom);
                    for (int i = 0; i < ringAtom.getBondCount(); i++) {
                        // Every bond of each ring atom becomes type 4, including bonds that lead
                        // out of the ring.
                        ringAtom.getBond(i).setType(4);
                    }
                }
                group.addCentralAtom();
                mol.addSgroup(group, true);
                // The metal is bonded to the group's central atom with bond type 9, the
                // coordinative representation.
                mol.add(new MolBond(molAtom, group.getCentralAtom(), 9));
            }
            molAtom.setCharge(0);
        }
        // The candidate bonds are removed only after all the groups are built.
        for (MolBond molBond : removableBonds) {
            mol.removeBond(molBond);
        }
        return true;
    }

    // The distance of a ring is the smallest atom distance; for an empty ring it is
    // Double.MAX_VALUE.
    private static double distance(final MolAtom metalAtom, final List<MolAtom> list) {
        double distance = Double.MAX_VALUE;

        for (MolAtom molAtom : list) {
            double newDistance = distance(metalAtom, molAtom);
            if (newDistance < distance) {
                distance = newDistance;
            }
        }
        return distance;
    }

    // This is the plain 3D Euclidean distance; for example, (0,0,0) to (3,4,0) gives 5.
    private static double distance(final MolAtom a1, final MolAtom a2) {
        double dx = a1.getX() - a2.getX();
        double dy = a1.getY() - a2.getY();
        double dz = a1.getZ() - a2.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
