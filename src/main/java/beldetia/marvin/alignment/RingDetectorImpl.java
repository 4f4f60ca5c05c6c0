/*
 * Answers ring queries by delegating to a Ring calculation set up once on a copy of the given
 * molecule; the assertions check that the copy kept its atom and bond counts, so indices passed to
 * isRingBond refer to the same bonds as in the original.
 */
package beldetia.marvin.alignment;

import beldetia.calculations.Ring;
import beldetia.struc.Molecule;

final class RingDetectorImpl implements RingDetector {

	private final Ring ring;
		
	public RingDetectorImpl(Molecule m) {		
		Molecule toCalc = m.cloneMolecule();
		ring = new Ring();		
		ring.setLicenseEnvironment("3D Alignment");
		ring.setMolecule(toCalc, 1);
		
		assert toCalc.getAtomCount() == m.getAtomCount();
		assert toCalc.getBondCount() == m.getBondCount();
	}

	@Override
	public boolean isRingBond(int bondSeq) {		
		return ring.isRingBond(bondSeq);
	}

	@Override
	public int[][] aromaticRings() {		
		return ring.aromaticRings();
	}

	@Override
	public int[][] aliphaticRings() {		
		return ring.aliphaticRings();
	}	
}
