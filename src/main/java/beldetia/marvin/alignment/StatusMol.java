/*
 * Holds one molecule's alignment outcome as flag bits in an int, along with its aligned
 * coordinates and dihedral count. setStatus only ORs bits in. The clean and reset methods clear
 * chosen bits. isError is true when the not-one-fragment, not-3D or BUG bit is set.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

public class StatusMol {

	/**
	 * The flags use bits 2 to 9 and 13 to 15; bits 0, 1 and 10 to 12 have no constant here.
	 */
	public static final int BUG = 1 << 2;
	public static final int MOL_IS_NOT_3D = 1 << 3;
	public static final int RING_VIOLATION = 1 << 4;
	public static final int MOL_IS_NOT_ONE_FRAGMENT = 1 << 5;
	public static final int MOL_IS_RIGID = 1 << 6;
	public static final int PATH_IS_RIGID = 1 << 7;
	public static final int PROXIMITY_VIOLATION = 1 << 8;
	public static final int LINEAR_BONDANGLE = 1 << 9;
	public static final int REOPTIMIZED = 1 << 13;
	public static final int FORCEDRIGID = 1 << 14;
	public static final int TRIPLEBOND_PRESENT = 1 << 15;

	/**
	 * Bitmask of the flag constants; zero means no flag is set.
	 */
	int status=0;

	public StatusMol(int molID) {
		this.molID = molID;
	}

	/**
	 * clone assigns this same array reference to the copy, so both objects share it.
	 */
	double[][] alignedCrd;
	int molID;
	int dihedralCount = 0;

	@Override
	protected StatusMol clone() {
		StatusMol ret = new StatusMol(this.molID);
		ret.status = this.status;
		ret.alignedCrd = this.alignedCrd;
		ret.dihedralCount = this.dihedralCount;
		return ret;
	}

	/**
	 * Example: status RING_VIOLATION|MOL_IS_RIGID = 16|64 = 80, and the mask is 256|8192|16 =
	 * 8464. 80|8464 gives 8528, and XOR with 8464 leaves 64, so only MOL_IS_RIGID survives.
	 */
	public void resetForFindNext() {
		int mask = 0;
		mask |= PROXIMITY_VIOLATION;
		mask |= REOPTIMIZED;
		mask |= RING_VIOLATION;
		// setting then toggling the masked bits clears them
		this.status |= mask;
		this.status ^= mask;
	}

	public void cleanProxViolation() {
		int mask = 0;
		mask |= PROXIMITY_VIOLATION;
		this.status |= mask;
		this.status ^= mask;
	}

	public void cleanRingViolation() {
		int mask = 0;
		mask |= RING_VIOLATION;
		this.status |= mask;
		this.status ^= mask;
	}

	public void cleanRigidMol() {
		int mask = 0;
		mask |= MOL_IS_RIGID;
		this.status |= mask;
		this.status ^= mask;
	}

	public void cleanRigidPath() {
		int mask = 0;
		mask |= PATH_IS_RIGID;
		this.status |= mask;
		this.status ^= mask;
	}

	/**
	 * This clears PATH_IS_RIGID as well, while MOL_IS_RIGID, FORCEDRIGID, TRIPLEBOND_PRESENT and
	 * the error bits are kept.
	 */
	public void resetForNewMap() {
		resetForFindNext();
		cleanRigidPath();
	}

	public boolean isRigidMol() {
		return ((status & MOL_IS_RIGID) == MOL_IS_RIGID) ? true : false;
	}

	public boolean isProximityViolated() {
		return ((status & PROXIMITY_VIOLATION) == PROXIMITY_VIOLATION) ? true : false;
	}

	boolean isReopt() {
		return ((status & REOPTIMIZED) == REOPTIMIZED) ? true : false;
	}

	public boolean isTripleBondPresent() {
		return ((status & TRIPLEBOND_PRESENT) == TRIPLEBOND_PRESENT) ? true : false;
	}

	public boolean isRigidPath() {
		return ((status & PATH_IS_RIGID) == PATH_IS_RIGID) ? true : false;
	}

	public boolean isRingViolated() {
		return ((status & RING_VIOLATION) == RING_VIOLATION) ? true : false;
	}

	/**
	 * Any bits in b are added and existing bits are never cleared. Passing several flags ORed
	 * together sets all of them.
	 */
	public void setStatus(int b) {
		this.status |= b;
	}

	/**
	 * Prints bits 0 to 30 least-significant first, so the output reads reversed from the usual
	 * binary notation; the sign bit is not printed.
	 */
	private static void integerPrinter(int integ) {

		for (int i = 0; i < 31; i++) {
			int tmp = 1 << i;
			if ((integ & tmp) == tmp) {
				System.out.print("1");
			} else {
				System.out.print("0");
			}
		}
		System.out.println("");

	}

	/**
	 * Violation, rigidity and reoptimization flags do not count as errors.
	 */
	public boolean isError() {
		if (((this.status & MOL_IS_NOT_ONE_FRAGMENT) == MOL_IS_NOT_ONE_FRAGMENT) || ((this.status & MOL_IS_NOT_3D) == MOL_IS_NOT_3D)) {
			return true;
		} else {
			return isBug();
		}
	}

	public boolean isBug() {
		if ((this.status & BUG) == BUG) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return detailedInfo();

	}

	/**
	 * Each set flag appends its tab-terminated message, in this fixed order rather than in bit
	 * order.
	 */
	public String detailedInfo() {
		String ret = "MolID: " + this.molID + " DihedralCount: " + dihedralCount + "\t";
		if ((this.status & MOL_IS_NOT_ONE_FRAGMENT) == MOL_IS_NOT_ONE_FRAGMENT) {
			ret += "One fragment molecule is requested\t";
		}
		if ((this.status & MOL_IS_NOT_3D) == MOL_IS_NOT_3D) {
			ret += "3D molecule is requested\t";
		}
		if ((this.status & MOL_IS_RIGID) == MOL_IS_RIGID) {
			ret += "Molecule is rigid\t";
		}
		if ((this.status & PATH_IS_RIGID) == PATH_IS_RIGID) {
			ret += "Path is rigid\t";
		}
		if ((this.status & BUG) == BUG) {
			ret += "Program bug, please send bug report.\t";
		}
		if ((this.status & REOPTIMIZED) == REOPTIMIZED) {
			ret += " Reoptimization was performed\t";
		}
		if ((this.status & PROXIMITY_VIOLATION) == PROXIMITY_VIOLATION) {
			ret += " Proximiy violated\t";
		}
		if ((this.status & RING_VIOLATION) == RING_VIOLATION) {
			ret += " Flexible ring violated\t";
		}
		if ((this.status & LINEAR_BONDANGLE) == LINEAR_BONDANGLE) {
			ret += "Linear bondangle found, cannot calculate dihedral\t";
		}
		if ((this.status & FORCEDRIGID) == FORCEDRIGID) {
			ret += "Forced rigid alignment\t";
		}
		if ((this.status & TRIPLEBOND_PRESENT) == TRIPLEBOND_PRESENT) {
			ret += "Triple bond present\t";
		}
		return ret;


	}



	public double[][] getAlignedCrd() {
		return alignedCrd;
	}

	/**
	 * Stores the result of MolGeom.arrayCopy rather than the passed array itself.
	 */
	public void setAlignedCrd(double[][] alignedCrd) {
		this.alignedCrd = MolGeom.arrayCopy(alignedCrd);
	}

	public int getMolID() {
		return molID;
	}

	public int getDihedralCount() {
		return dihedralCount;
	}

	public void setDihedralCount(int dihedralCount) {
		this.dihedralCount = dihedralCount;
	}
}
