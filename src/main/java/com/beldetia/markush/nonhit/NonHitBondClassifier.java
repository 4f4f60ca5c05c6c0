/*
 * Marks bonds of a fragment model with ring or chain topology flags, and clears those flags again.
 */
package com.beldetia.markush.nonhit;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.search.util.rgmol.RgMolRingClassifier;
import com.beldetia.search.util.rgmol.RgMolRingClassifierFactory;

public class NonHitBondClassifier {

	public static void classifyBonds(FragmentModel model) {
		// The model is converted to one Markush, whose graph union holds all bonds, and the
		// flagged Markush is written back to the model.
		RgMolecule markush = model.convertToMarkush();
		RgMolRingClassifier classifier = RgMolRingClassifierFactory.createClassifierAndClassify(markush);

		// classify bonds based on ring membership (1024: ring, 2048: chain)
		for (MolBond bond : markush.getGraphUnion().getBondArray()) {
			TernaryBoolean isRingMember = classifier.getRingMembershipOfBond(markush.indexOf(bond.getAtom1()), markush.indexOf(bond.getAtom2()));
			// An undetermined membership leaves the bond's topology bits untouched.
			if (isRingMember == TernaryBoolean.TRUE) {
				bond.setFlags(MolBond.TOPOLOGY_RING, MolBond.TOPOLOGY_MASK);
			} else if (isRingMember == TernaryBoolean.FALSE) {
				bond.setFlags(MolBond.TOPOLOGY_CHAIN, MolBond.TOPOLOGY_MASK);
			}
		}

		model.setMarkush(markush, false);
	}
	
	public static void removeExtraProperties(FragmentModel model) {
		for (Molecule mol : model) {
			for (MolBond bond : mol.getBondArray()) {
				// Clears only the topology bits, keeping the bond's other flags.
				bond.setFlags(bond.getFlags() & ~MolBond.TOPOLOGY_MASK);
			}
		}
	}
}
