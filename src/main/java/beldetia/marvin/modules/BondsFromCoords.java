/*
 * Guesses bonds from 3D atom coordinates: two atoms are bonded when their distance is below the
 * desired single-bond length times a fudge factor. Atoms are first sorted into a 3D grid of cells,
 * so each atom is compared only with atoms in its own and adjacent cells. Atoms over a per-element
 * bond limit then lose their relatively longest bonds. Depending on the xyzBonds mode, charges and
 * implicit H counts are then cleared, or ion charges, valence and bond types are adjusted.
 * Settings come from an option string through initParser then parseOption, or from an argument
 * array through callback.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Vector;

public class BondsFromCoords implements CallbackIface {
	/**
	 * Fallback used when calc gets a null limit array: every element is unlimited.
	 */
	private static int[] maxBonds0 = new int[256];

	/**
	 * Indexed by atomic number; Integer.MAX_VALUE means no limit.
	 */
	private int[] maxBonds;
	private double bondFudge;
	/**
	 * Zero keeps new bonds at flag 0 and clears charges; a positive value takes orders from bond
	 * length and later fixes them from valence.
	 */
	private int xyzBonds;

	public static final double DEFAULT_BOND_CUTOFF = 1.12;

	static {
		for (int i = 0; i < maxBonds0.length; i++) {
			maxBonds0[i] = Integer.MAX_VALUE;
		}
	}

	/**
	 * Must run before parseOption, which writes into maxBonds.
	 */
	public void initParser() {
		maxBonds = new int[256];
		for (int i = 0; i < maxBonds.length; i++) {
			maxBonds[i] = Integer.MAX_VALUE;
		}
		bondFudge = DEFAULT_BOND_CUTOFF;
		xyzBonds = 0;
	}

	/**
	 * Reads one option at position i and returns the next position to read. For "f1.2" at i=0,
	 * "1.2" becomes bondFudge and 4 is returned. An unrecognized character returns i unchanged.
	 */
	public int parseOption(String opts, int i) {
		char c = opts.charAt(i);
		if (c == 'b') {
			xyzBonds = 1;
			i++;
		} else if (c == 'f') {
			int j = i + 1;
			while (j < opts.length()) {
				c = opts.charAt(j);
				// Digits and dots are both accepted, so a string like "1.2.3" fails to parse and
				// bondFudge keeps its value.
				if (c != '.' && (c < '0' || c > '9')) {
					break;
				}
				j++;
			}
			if (j > i + 1) {
				try {
					String s = opts.substring(i + 1, j);
					bondFudge = Double.valueOf(s).doubleValue();
				} catch (NumberFormatException e) {
				}
				i = j - 1;
			}
			i++;
		} else if (c >= 'A' && c <= 'Z' && i < opts.length() - 1) {
			int j = i;
			while (j < opts.length() - 1) {
				c = opts.charAt(j);
				if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
					break;
				}
				j++;
			}
			if (j > i) {
				String s = opts.substring(i, j);
				int atno = MolAtom.numOf(s);
				if (atno > 0) {
					i = j;
					int max = 0;
					while (j < opts.length()) {
						c = opts.charAt(j);
						if (c < '0' || c > '9') {
							break;
						}
						// 48 is the code of '0'.
						max = 10 * max + c - 48;
						j++;
					}
					if (j > i) {
						maxBonds[atno] = max;
					}
					i = j - 1;
				}
			}
			i++;
		}
		return i;
	}

	public boolean getFixBonds() {
		return xyzBonds != 0;
	}

	public void calc(Molecule mol) {
		calc(mol, bondFudge, xyzBonds, maxBonds);
	}

	/**
	 * Expects an Object[] of {Molecule or Molecule[], Double fudge, Integer mode, int[] limits};
	 * the method name is ignored.
	 */
	public Object callback(String method, Object arg) {
		Object[] args = (Object[]) arg;
		
		double bondFudge = ((Double) args[1]).doubleValue();
		int xyzBonds = ((Integer) args[2]).intValue();
		int[] maxBonds = (int[]) args[3];

		if (args[0] instanceof Molecule[]) {
			Molecule[] mols = (Molecule[]) args[0];
			if (mols != null) {
				for (int i = 0; i < mols.length; i++) {
					calc(mols[i], bondFudge, xyzBonds, maxBonds);
				}
			}
		} else {

			Molecule mol = (Molecule) args[0];
			if (mol != null) {
				calc(mol, bondFudge, xyzBonds, maxBonds);
			}
		}

		return null;
	}

	public static void calc(Molecule mol, double bondFudge, int xyzBonds,
			int[] maxBonds) {
		if (maxBonds == null) {
			maxBonds = maxBonds0;
		}

		int na = mol.getAtomCount();
		int[] cellIx = new int[na];
		int[] cellIy = new int[na];
		int[] cellIz = new int[na];

		Vector[][][] vv = createCells(mol, cellIx, cellIy, cellIz);

		for (int i = 0; i < na; i++) {
			MolAtom a0 = mol.getAtom(i);
			int ix = cellIx[i];
			int iy = cellIy[i];
			int iz = cellIz[i];
			int minjx = (ix > 0) ? (ix - 1) : 0;
			int minjy = (iy > 0) ? (iy - 1) : 0;
			int minjz = (iz > 0) ? (iz - 1) : 0;
			int maxjx = (ix < vv.length - 1) ? (ix + 1) : vv.length - 1;
			int maxjy = (iy < vv[0].length - 1) ? (iy + 1) : vv[0].length - 1;
			int maxjz = (iz < vv[0][0].length - 1) ? (iz + 1) : vv[0][0].length - 1;
			
			for (int jx = minjx; jx <= maxjx; jx++) {
				for (int jy = minjy; jy <= maxjy; jy++) {
					for (int jz = minjz; jz <= maxjz; jz++) {
						Vector v = vv[jx][jy][jz];
						if (v == null) {
							continue;
						}
						
						// Cells hold atom indices in ascending order, because createCells adds
						// them in index order. Scanning from the end and stopping at k <= i tests
						// each pair once.
						for (int j = v.size() - 1; j >= 0; j--) {
							int k = ((Integer) v.elementAt(j)).intValue();
							if (k <= i) {
								break;
							}
							
							MolAtom a = mol.getAtom(k);
							tryToBond(mol, a0, a, bondFudge, xyzBonds);
						}
					}
				}
			}
		}
		
		// Limits are applied only after all candidate bonds exist, so the longest ones can be
		// chosen for removal.
		fixBondMax(mol, maxBonds);
		// A negative mode does neither branch and leaves charges and the property unchanged.
		if (xyzBonds == 0) {
			for (int i = 0; i < na; i++) {
				MolAtom a = mol.getAtom(i);
				a.setCharge(0);
				a.setImplicitHcount(0);
			}

			mol.setProperty("anyBondsFromCoords", "true");
		} else if (xyzBonds > 0) {
			fixIonCharges(mol);
			mol.valenceCheck();
			fixBondTypes(mol);
			mol.setProperty("anyBondsFromCoords", null);
		}
	}

	static private Vector[][][] createCells(MoleculeGraph m, int[] cellIx,
			int[] cellIy, int[] cellIz) {
		int na = m.getAtomCount();
		double minx = Double.MAX_VALUE;
		double miny = Double.MAX_VALUE;
		double minz = Double.MAX_VALUE;
		double maxx = -Double.MAX_VALUE;
		double maxy = -Double.MAX_VALUE;
		double maxz = -Double.MAX_VALUE;
		
		for (int i = 0; i < na; i++) {
			MolAtom a = m.getAtom(i);
			double x = a.getX();
			double y = a.getY();
			double z = a.getZ();
			
			if (x < minx) {
				minx = x;
			}
			
			if (y < miny) {
				miny = y;
			}
			
			if (z < minz) {
				minz = z;
			}
			
			if (x > maxx) {
				maxx = x;
			}
			
			if (y > maxy) {
				maxy = y;
			}
			
			if (z > maxz) {
				maxz = z;
			}
		}
		
		double wx = maxx - minx;
		double wy = maxy - miny;
		double wz = maxz - minz;
		// The cell edge is the cube root of bounding-box volume per atom, at least 5. For 1000
		// atoms in a 20-unit cube: 8000/1000=8, giving 2, which is raised to 5, so
		// nx=(int)(20/5+0.5)=4. A flat molecule has volume 0 and also gets 5.
		double d = Math.pow((wx * wy * wz) / na, 1.0 / 3.0);
		if (d < 5.0) {
			d = 5.0;
		}
		
		int nx = (int) (wx / d + 0.5);
		int ny = (int) (wy / d + 0.5);
		int nz = (int) (wz / d + 0.5);
		if (nx == 0) {
			nx = 1;
		}
		
		if (ny == 0) {
			ny = 1;
		}
		
		if (nz == 0) {
			nz = 1;
		}
		
		Vector[][][] vv = new Vector[nx][ny][nz];

		// Widening keeps the atom at the maximum coordinate in cell n-1 rather than out of range
		// at n.
		wx += 0.001;
		wy += 0.001;
		wz += 0.001;

		for (int i = 0; i < na; i++) {
			MolAtom a = m.getAtom(i);
			int ix = (int) (nx * (a.getX() - minx) / wx);
			int iy = (int) (ny * (a.getY() - miny) / wy);
			int iz = (int) (nz * (a.getZ() - minz) / wz);

			Vector v = vv[ix][iy][iz];
			if (v == null) {
				vv[ix][iy][iz] = v = new Vector();
			}
			
			v.addElement(new Integer(i));

			cellIx[i] = ix;
			cellIy[i] = iy;
			cellIz[i] = iz;
		}
		
		return vv;
	}

	static private void tryToBond(MoleculeGraph m, MolAtom a0, MolAtom a,
			double bondFudge, int xyzBonds) {
		double x = a.getX() - a0.getX();
		double y = a.getY() - a0.getY();
		double z = a.getZ() - a0.getZ();
		double rsq = x * x + y * y + z * z;
		// Uses the single-bond length; comparing squared distances avoids a square root.
		double d = m.getDesiredLength(a0.getAtno(), a.getAtno(), 1) * bondFudge;
		
		if (rsq < d * d) {
			MolBond b = new MolBond(a0, a);
			
			int type = 0;
			if (xyzBonds == 0) {
				type = 0;
			} else {
				type = b.calcOrderFromLength();
			}

			b.setFlags(type);
			m.add(b);
		}
	}

	/**
	 * For example, with a limit of 3 and 5 bonds, the two bonds with the largest ratio of actual
	 * to desired length are removed. The remaining bonds get flag 1, including when the count
	 * already equals the limit.
	 */
	static private void fixBondMax(Molecule mol, int[] maxBonds) {
		for (int i = 0; i < mol.getAtomCount(); i++) {
			MolAtom atom = mol.getAtom(i);
			int a = atom.getAtno();
			int nb = atom.getBondCount();
			int max = maxBonds[a];
			
			if (nb >= max) {
				for (; nb > max; nb--) {
					MolBond bmax = atom.getBond(0);
					double lmax = bmax.getLength() / mol.getDesiredLength(bmax);
					
					for (int j = 1; j < nb; j++) {
						MolBond b = atom.getBond(j);
						double l = b.getLength() / mol.getDesiredLength(b);
						if (l > lmax) {
							bmax = b;
							lmax = l;
						}
					}
					
					mol.removeBond(bmax);
				}
				
				for (int j = 0; j < nb; j++) {
					MolBond b = atom.getBond(j);
					b.setFlags(1);
				}
			}
		}
	}

	static private void fixIonCharges(Molecule mol) {
		for (int i = 0; i < mol.getAtomCount(); i++) {
			MolAtom a = mol.getAtom(i);
			int Z = a.getAtno();
			// Only unbonded non-carbon atoms get the charge from ionChargeOf.
			if (a.getBondCount() == 0 && Z != 6) {
				a.setCharge(MolAtom.ionChargeOf(Z));
			}
		}
	}

	static private void fixBondTypes(Molecule mol) {
		for (int i = 0; i < mol.getAtomCount(); i++) {
			MolAtom a = mol.getAtom(i);
			if (a.hasValenceError() || a.getImplicitHcount() != 0) {
				for (int j = 0; j < a.getBondCount(); j++) {
					MolBond b = a.getBond(j);
					if (b.getType() == MolBond.TRIPLE) {
						int t = b.calcOrderFromValence();
						b.setType(t);
					}
				}
			}

			// Tested again after triple bonds are re-typed, so all of the atom's bonds are
			// re-typed only if it still reports a problem.
			if (a.hasValenceError() || a.getImplicitHcount() != 0) {
				for (int j = 0; j < a.getBondCount(); j++) {
					MolBond b = a.getBond(j);
					int t = b.calcOrderFromValence();
					b.setType(t);
				}
			}

			fixNplusCH(a);
		}
	}

	static private void fixNplusCH(MolAtom a) {
		int chg = a.getCharge();
		int negox = a.getAtno() >= 0 && a.getAtno() < 116 ? MolAtom.negOxOf(a
				.getAtno()) : 0;
		// After the flip, chg is 1 for a +1 atom with nonzero negOxOf, or for a -1 atom with zero.
		// Atomic numbers outside 0..115 count as zero.
		if (negox == 0) {
			chg = -chg;
		}
		
		if (chg == 1) {
			for (int j = 0; j < a.getBondCount(); j++) {
				MolBond b = a.getBond(j);
				MolAtom aa = b.getOtherAtom(a);
				// The first single bond to a neighbour with one implicit H becomes double, and the
				// atom's charge is cleared.
				if (b.getType() == MolBond.SINGLE && aa.getImplicitHcount() == chg) {
					b.setType(MolBond.DOUBLE);
					a.setCharge(0);
					break;
				}
			}
		}
	}
}
