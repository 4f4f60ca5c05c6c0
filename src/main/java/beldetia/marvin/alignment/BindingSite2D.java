/*
 * Puts a copy of the ligand and the pocket into one molecule with explicit hydrogens and sets up
 * MMFF94 on it, optionally optimising first. It then prints the long-range energy of every
 * ligand-atom/pocket-atom pair to standard error and returns null.
 */
package beldetia.marvin.alignment;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.struc.Molecule;

public class BindingSite2D {

	private final Molecule ligandOrig;
	private final Molecule pocketOrig;
	private final MMFF94 mmff = new MMFF94();

	public BindingSite2D(Molecule ligand, Molecule pocket) {
		this.ligandOrig = ligand.cloneMolecule();
		this.pocketOrig = pocket.cloneMolecule();
	}

	public Molecule calculate(boolean optimize) {
		Molecule ligPocketOpt = ligandOrig.cloneMolecule();
		ligandOrig.getAtomCount();
		Hydrogenize.convertImplicitHToExplicit(ligPocketOpt);
		// This count is taken before the pocket is fused, so indices below it are ligand atoms and
		// the indices from it upward are pocket atoms.
		int ligandHAtomCount = ligPocketOpt.getAtomCount();
		ligPocketOpt.fuse(pocketOrig);
		Hydrogenize.convertImplicitHToExplicit(ligPocketOpt);
		int allAtomCount = ligPocketOpt.getAtomCount();
		mmff.init(ligPocketOpt);
		if (optimize) {
			try {
				mmff.optimize(0.000001);
			} catch (GradientOptimization.GradientOptimizationException gr) {
				// A failed optimisation is rethrown unchecked, as IllegalStateException.
				throw new IllegalStateException(gr);
			}
			mmff.getMoleculeWithLastUsedCoordinates();

		}
		for (int l = 0; l < ligandHAtomCount; l++) {
			for (int p = ligandHAtomCount; p < allAtomCount; p++) {
				double e = mmff.getLongRange_E(l, p);
				System.err.println(l + " " + p + " " + e);
			}
		}

		return null;
	}
}
