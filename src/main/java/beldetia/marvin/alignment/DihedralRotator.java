/*
 * Sets the dihedral a1-a2-a3-a4 of a molecule by rigidly rotating, about the a2-a3 axis, every
 * atom reachable from a3 without passing through a2. The coordinate array is fetched once at
 * construction; each rotation updates it and writes it back to the molecule. The traversal buffers
 * are reused across calls.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.util.BitSet;

public class DihedralRotator {

	int[][] ctab;
	Molecule m;
	double[][] crd;
	BitSet visited;
	int visitedCount = 0;
	int[] atomsToRotate;

	public DihedralRotator(Molecule m) {
		this.m = m;
		ctab = m.getCtab();
		crd = MolGeom.getCoordniates(m);
		visited = new BitSet(m.getAtomCount());
		atomsToRotate = new int[m.getAtomCount()];
	}

	/**
	 * Rotates by the signed difference from the current dihedral; on a linear bond angle the error
	 * is printed and the molecule is returned unmoved.
	 */
	public Molecule rotateTo(double angle, int a1, int a2, int a3, int a4) {
		try {
			double anCurrent = MolGeom.getDihedral(a1, a2, a3, a4, crd, true);
			double diff = MolGeom.dihedralDifference(angle, anCurrent);
			rotateBy(diff, a1, a2, a3, a4);
		} catch (MolGeom.LinearBondAngleException ex) {
			ex.printStackTrace();
		}
		return m;
	}

	public Molecule rotateBy(double angle, int a1, int a2, int a3, int a4) {
		getAtomsToRotate(a2, a3);
		int[] rot = new int[visitedCount];
		for (int i = 0; i < visitedCount; i++) {
			rot[i] = atomsToRotate[i];
		}
		MolGeom.rigidRotateQ(crd, rot, angle, a2, a3, new double[3]);
		MolGeom.putCoordinates(m, crd);
		return m;
	}

	private void traverseOnBonds(int atom) {
		for (int i = 0; i < ctab[atom].length; i++) {
			int neigh = ctab[atom][i];
			if (!visited.get(neigh)) {
				//put to array
				atomsToRotate[visitedCount++] = neigh;
				//mark visited
				visited.set(neigh, true);
				//recursive call
				traverseOnBonds(neigh);
			}
		}
	}

	private void getAtomsToRotate(int atom2, int atom3) {
		visitedCount = 0;
		visited.clear();
		//mark atom2 as visited
		visited.set(atom2);
		//recursive call
		traverseOnBonds(atom3);
	}
}
