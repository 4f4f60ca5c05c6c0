/*
 * Classifies bonds as rotatable from bond types (3 and 4 labelled triple and aromatic below),
 * neighbor counts from the connection table and element-based rules for amide-like and nitro-like
 * groups. isRotatableBond applies its rules in a fixed order where the first match decides;
 * forcedFlexible skips every rule after the terminal-atom check, so type 2 bonds then count as
 * rotatable too.
 */
package beldetia.marvin.alignment;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public final class RotatableBondDetector {

	private final Molecule m;
	private final int[][] ctab;
	private final boolean forcedFlexible;


	public RotatableBondDetector(Molecule m, boolean forcedFlexible) {
		this.m = m;
        ctab = m.getCtab();
		this.forcedFlexible = forcedFlexible;
	}

	private boolean isAromaticAtom(int i) {
		// An atom counts as aromatic when any of its bonds has type 4.
		return countBondsOfType(i, 4, -1) > 0;
	}

	private int countBondsOfType(int i, int bondType, int atomicNum) {
		int count = 0;
		for (int j = 0; j < ctab[i].length; j++) {
			// atomicNum −1 matches a neighbor of any element.
			if (m.getBond(m.getBondTable().getBondIndex(i, ctab[i][j]))
							.getType() == bondType
							&& (atomicNum == -1 || atomicNum == m.getAtom(
									ctab[i][j]).getAtno()))
				count++;
		}
		return count;
	}



	public boolean isRotatableBond(int bond) {

		int t = m.getBond(bond).getType();
		// triple and aromatic bonds
		if (t == 3 || t == 4) {
			return false;
        }

		// A bond that shares an atom of degree two with a triple bond is rejected.
		if (isAcetileneNeighborSingleBond(bond)) {
			return false;
        }

		MolAtom at1 = m.getBond(bond).getAtom1();
		MolAtom at2 = m.getBond(bond).getAtom2();
		int ai1 = m.indexOf(at1);
		int ai2 = m.indexOf(at2);

		// A terminal atom (fewer than two neighbors) at either end makes the bond rigid.
		if (ctab[ai1].length < 2 || ctab[ai2].length < 2)
			return false;

        if (forcedFlexible) return true;

		if (t == 2)
			return false;


		// 3.    N-C  NH    NH-C
		// 3.1.  N-C(=O)    NH-C(=O)
		boolean sp3N1 = at1.getAtno() == 7;
		boolean sp3N2 = at2.getAtno() == 7;
		// if one of the atoms is tervalent, ammonia like nitrogen
		if (!sp3N1 && sp3N2 || sp3N1 && !sp3N2) {
			int other = !sp3N1 ? ai1 : ai2;
			if (m.getAtom(other).getAtno() == 6) {
				if (countBondsOfType(other, 2, 8) == 1)
					return false;
				if (countBondsOfType(other, 2, 16) == 1)
					return false;
			}
			if (m.getAtom(other).getAtno() == 16
					&& countBondsOfType(other, 2, 8) == 2)
				return false;
		}

		boolean arom1 = isAromaticAtom(ai1);
		boolean arom2 = isAromaticAtom(ai2);
		// Only a bond joining an aromatic and a non-aromatic atom is examined further, and only
		// when the non-aromatic one is N.
		if ((arom1 && arom2) || (!arom1 && !arom2))
			return true;

		int nonAromatic = !arom1 ? ai1 : ai2;
		if (m.getAtom(nonAromatic).getAtno() == 7) {
			if (countBondsOfType(nonAromatic, 1, 8) == 1
					&& countBondsOfType(nonAromatic, 2, 8) == 1)
				return false;
			if (ctab[nonAromatic].length == 2
					&& countBondsOfType(nonAromatic, 2, 8) == 1)
				return false;

			// N with three single bonds is rotatable only if some carbon neighbor has one type-2
			// bond to O or S.
			if (countBondsOfType(nonAromatic, 1, -1) == 3) { // sp2
																				// amide
																				// like
				for (int i = 0; i < ctab[nonAromatic].length; i++) {
					int n = ctab[nonAromatic][i];
					if (m.getAtom(n).getAtno() == 6
							&& (countBondsOfType(n, 2, 8) == 1 || countBondsOfType(
									n, 2, 16) == 1)) {
						return true;
					}
				}
				return false;
			}

		}
		return true;
	}

	int rotatableBondCount() {
		int count = 0;
		for (int i = 0; i < m.getBondCount(); i++)
			if (isRotatableBond(i))
				count++;
		return count;
	}

	boolean isAcetileneNeighborSingleBond(int b) {
		int triple = 3;

		MolAtom a1 = m.getBond(b).getAtom1();
		MolAtom a2 = m.getBond(b).getAtom2();
		int ind1 = m.indexOf(a1);
		int ind2 = m.indexOf(a2);
		// Checks each end with exactly two neighbors for a triple bond among its two bonds.
		if (ctab[ind1].length == 2) {
			int b1 = m.getBondTable().getBondIndex(ind1, ctab[ind1][0]);
			int b2 = m.getBondTable().getBondIndex(ind1, ctab[ind1][1]);
			if (m.getBond(b1).getType() == triple
					|| m.getBond(b2).getType() == triple)
				return true;
		}
		if (ctab[ind2].length == 2) {
			int b1 = m.getBondTable().getBondIndex(ind2, ctab[ind2][0]);
			int b2 = m.getBondTable().getBondIndex(ind2, ctab[ind2][1]);
			if (m.getBond(b1).getType() == triple
					|| m.getBond(b2).getType() == triple)
				return true;
		}
		return false;
	}

}
