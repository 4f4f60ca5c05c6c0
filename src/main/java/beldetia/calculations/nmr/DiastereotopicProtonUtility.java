package beldetia.calculations.nmr;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.core.calculations.stereo.StereoUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains functions that are used to determine whether a proton is diastereotopic or not.
 */
public class DiastereotopicProtonUtility {
	
	/**
	 * Gets the indexes of the atoms bearing a pair of diastereotopic protons.
	 * 
	 * @param mol Molecule
	 * @return List of the indexes of the atoms with diastereotopic protons
	 */
	public static List<Integer> getDiastereotopProtonPairs(Molecule mol) {
		// Works on a hydrogenized clone, so the caller's molecule is never changed.
		List<Integer> diastereotop = new ArrayList<Integer>();
		final Molecule molClone = mol.cloneMolecule();
		Hydrogenize.convertImplicitHToExplicit(molClone);
		final MolAtom[] atoms = molClone.getAtomArray();
		for (MolAtom atom : atoms) {
			// Only atoms with four bonds and exactly two explicit hydrogens are tested, since
			// hydrogens were made explicit on the clone.
			if (atom.getBondCount() == 4 && atom.getExplicitHcount() == 2) {
				final MolAtom[] ligands = atom.getLigands();
				MolAtom proton = null;
				// temporarily replace one of the hydrogens to test for a new stereo center
				for (MolAtom ligand : ligands) {
					if (ligand.getAtno() == 1) {
						// Turning one hydrogen into fluorine makes the two hydrogens different; if
						// that creates more than one possible stereo center, the pair is counted
						// as diastereotopic.
						ligand.setAtno(9);
						proton = ligand;
						break;
					}
				}
				int[] indexes = StereoUtil.getPossibleAtomCenteredStereoAtoms(molClone);
				if (indexes.length > 1)
					diastereotop.add(molClone.indexOf(atom));
				
				// Restores the hydrogen so that later atoms are tested against the unmodified
				// clone.
				if (proton != null)
					proton.setAtno(1);
			}
		}
		return diastereotop;
	}
	
	/**
	 * Checks whether a hydrogen atom is diastereotopic or not.
	 * 
	 * @param mol Molecule
	 * @param index index of hydrogen atom
	 * @return True, if it is diastereotopic
	 */
	public static boolean isDiastereotopicProton(Molecule mol, int index) {
		boolean isDiastereotopic = false;
		// The mass number change below is made on a clone, so the input molecule keeps its
		// isotopes.
		final Molecule molClone = mol.cloneMolecule();
		MolAtom atom = molClone.getAtom(index);
		if (atom.getAtno() == 1 && atom.getBondCount() > 0) {
			MolAtom ligand = atom.getLigand(0);
			// Needs two explicit hydrogens on the neighbour; implicit hydrogens do not count,
			// unlike getDiastereotopProtonPairs, which hydrogenizes first.
			if (ligand.getBondCount() == 4 && ligand.getExplicitHcount() == 2) {
				// Marking this hydrogen as deuterium sets it apart from its twin, so the stereo
				// check can see a new center.
				atom.setMassno(2);
				int[] indexes = StereoUtil.getPossibleAtomCenteredStereoAtoms(molClone);
				if (indexes.length > 1)
					isDiastereotopic = true;
			}
		}
		return isDiastereotopic;
	}
	
}
