/*
 * Flags atoms that lie closer than 0.77 coordinate units to some other atom, and does so only for
 * 2D drawings. check1 filters out dimension 0 and 3, then defers to the AtomChecker base, which
 * uses check as the per-atom test. expandMolecule hands the molecule and its atom and bond maps to
 * SGroupUtil.formatGroupsForModelViewChecking.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.util.SGroupUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Map;

/**
 * Checker checks if there are overlapping atoms in the molecule.
 * 
 */
@CheckerInfo(name = "Overlapping Atoms Checker",localMenuName = "Overlapping Atoms",
		description = "Detects atoms that are too close to each other",
		noErrorMessage = "No overlapping atom found",
		oneErrorMessage = "overlapping atom found",
		moreErrorMessage = "overlapping atoms found",
		actionStringToken = "overlappingatoms",
		helpText = "Checker detects overlapping atoms, i.e., atoms closer than the set percentage of default atom radius")
public class OverlappingAtomsChecker extends AtomChecker {

    public OverlappingAtomsChecker() {
        super(StructureCheckerErrorType.OVERLAPPING_ATOMS);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        // Molecules with dimension 0 or 3 have no 2D layout to judge, so they always report
        // nothing.
        if (molecule.getDim() == 0 || molecule.getDim() == 3) {
            return null;
        }
        return super.check1(molecule);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        // Each atom is compared with every atom, so n atoms cost n*n distance checks. Both atoms
        // of a close pair are flagged, because each one finds the other.
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom molAtom = molecule.getAtom(i);
            // The equals test skips the atom itself, which would otherwise be at distance 0 and
            // always match.
            if (!atom.equals(molAtom)
                    && StructureCheckerHelper.distance(atom, molAtom) < 0.77) {
                return true;
            }
        }
        return false;
    }

	@Override
	protected Molecule expandMolecule(Molecule molecule, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
		return SGroupUtil.formatGroupsForModelViewChecking(molecule, atomMap, bondMap);
	}
}
