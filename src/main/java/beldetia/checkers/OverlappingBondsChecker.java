package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.util.SGroupUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.Map;

/**
 * Checker checks if there are overlapping bonds.
 * 
 */
@CheckerInfo(name = "Overlapping Bonds Checker",localMenuName = "Overlapping Bonds",
		description = "Detects bonds that are too close to each other",
		noErrorMessage = "No overlapping bond found",
		oneErrorMessage = "overlapping bond found",
		moreErrorMessage = "overlapping bonds found",
		actionStringToken = "overlappingbonds",
		helpText = "Checker detects overlapping bonds: bonds crossing each other or bonds closer to each other than the set minimal value")
public class OverlappingBondsChecker extends BondChecker {

	/**
	 * default ctors, sets the right error type
	 */
	public OverlappingBondsChecker() {
        super(StructureCheckerErrorType.OVERLAPPING_BONDS);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        // Geometry is tested on the x and y coordinates only, so 0D and 3D molecules are skipped.
        if (molecule.getDim() == 0 || molecule.getDim() == 3) {
            return null;
        }
        return super.check1(molecule);
    }

    @Override
    protected boolean check(Molecule molecule, MolBond bond) {
        // Bonds of type 9 are left out here and as partners below.
        if(bond.getType() == 9){
            return false;
        }

        // Bonds that share an atom touch at that atom by construction, so they are excluded before
        // the crossing test.
        List<MolBond> neighbourBonds = StructureCheckerHelper.createNeighbourBonds(
                molecule, bond, false);
        for (int j = 0; j < molecule.getBondCount(); j++) {
            final MolBond bond2 = molecule.getBond(j);
            if(bond2.getType() == 9
                    || bond.equals(bond2) || neighbourBonds.contains(bond2)){
                continue;
            }

            // A bond is flagged if it crosses, or comes within 0.616 of, any bond that is not
            // adjacent to it.
            if (isBondCrossing(bond, bond2) || isBondOverlapping(bond, bond2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if two bonds cross each other. Bonds crossing at the edges are also crossing.
     * <b>Atoms are considered as points.</b>
     * 
     * @param bond1
     * @param bond2
     * @return true if the bonds cross, otherwise false
     */
    private static boolean isBondCrossing(MolBond bond1, MolBond bond2) {
        double x1 = bond1.getAtom1().getX();
        double x2 = bond1.getAtom2().getX();
        double x3 = bond2.getAtom1().getX();
        double x4 = bond2.getAtom2().getX();
        double y1 = bond1.getAtom1().getY();
        double y2 = bond1.getAtom2().getY();
        double y3 = bond2.getAtom1().getY();
        double y4 = bond2.getAtom2().getY();
        // This is the 2D cross product of the two direction vectors. Exactly zero means parallel
        // or collinear, and collinear overlaps are left to isBondOverlapping.
        double denominator = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);
        if (denominator == 0) {
            // They are parallel
            return false;
        }
        // ua is the parameter of the intersection along bond1, where 0 is atom1 and 1 is atom2.
        double ua = ((x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3)) / denominator;
        double interSectionX = x1 + ua * (x2 - x1);
        double interSectionY = y1 + ua * (y2 - y1);
        // The intersection must fall inside both bounding boxes. The comparisons are inclusive, so
        // touching endpoints also count as crossing.
        return Math.min(x1, x2) <= interSectionX && Math.max(x1, x2) >= interSectionX
                && Math.min(y1, y2) <= interSectionY
                && Math.max(y1, y2) >= interSectionY
                && Math.min(x3, x4) <= interSectionX
                && Math.max(x3, x4) >= interSectionX
                && Math.min(y3, y4) <= interSectionY
                && Math.max(y3, y4) >= interSectionY;
    }

	/**
	 * Calculate the closest distance of a point and a line segment
	 * @param atom the atom
	 * @param bond the bond as line segment
	 * @return the distance of the atom and the bond
	 */
	private static double distanceAtomBond(MolAtom atom, MolBond bond){
		// vector from 1st atom of the bond to the 2nd
		double dx = bond.getAtom2().getX() - bond.getAtom1().getX();
		double dy = bond.getAtom2().getY() - bond.getAtom1().getY();
		double dpxx1 = atom.getX() - bond.getAtom1().getX();
		double dpyy1 = atom.getY() - bond.getAtom1().getY();
		// dx*dx + dy*dy == distance*distance
		// if bond is zero-length, return the distance from atom
		if(Double.valueOf(dx).equals(0.0)
				&& Double.valueOf(dx).equals(dy)){
			// For a zero-length bond the distance is simply the distance to its first atom.
			return Math.hypot(dpxx1, dpyy1);
		}

		// t is the position of the atom's projection (foot of the perpendicular) along the bond
		double t = (dpxx1 * dx + dpyy1 * dy) / (dx * dx + dy * dy);
		if(t < 0){
			// nearest point is the first point
			dx = dpxx1;
			dy = dpyy1;
		} else if(t > 1){
			// nearest point is the second point
			dx = atom.getX() - bond.getAtom2().getX();
			dy = atom.getY() - bond.getAtom2().getY();
		} else {
			// the perpendicular line is inside the bond
			dx = atom.getX() - (bond.getAtom1().getX() + t * dx);
			dy = atom.getY() - (bond.getAtom1().getY() + t * dy);
		}

		return Math.hypot(dx, dy);
	}


	/**
	 * Returns true if the two bond are overlapping, i.e. an atom of one bond is
	 * closer to the other bond than the minimal distance.
     * <b>Every atom is on a 2D plane</b>.
	 *
	 * @param bond1 1st bond
	 * @param bond2 2nd bond
	 * @return returns true if the bonds are overlapping otherwise false
	 */
    private static boolean isBondOverlapping(MolBond bond1, MolBond bond2) {
		// The search starts at the threshold, so the result stays below 0.616 only if some
		// atom-to-bond distance is smaller than 0.616.
		double distance = 0.616;

		distance = Math.min(distance, distanceAtomBond(bond1.getAtom1(), bond2));
		distance = Math.min(distance, distanceAtomBond(bond1.getAtom2(), bond2));

		distance = Math.min(distance, distanceAtomBond(bond2.getAtom1(), bond1));
		distance = Math.min(distance, distanceAtomBond(bond2.getAtom2(), bond1));

        return distance < 0.616;
    }

	/**
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 * <p>
	 * Expands the molecule's S-groups to real molecule fragments for checking.
	 * </p>
	 */
	@Override
	protected Molecule expandMolecule(Molecule molecule, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
		// The bonds checked are those of the expanded copy; the bondMap lets results be traced
		// back to the original bonds.
		return SGroupUtil.formatGroupsForModelViewChecking(molecule, atomMap, bondMap);
	}
}
