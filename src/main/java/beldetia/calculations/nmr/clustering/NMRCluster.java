/*
 * Clusters atoms by type code. convert assigns the focus atom of a molecule one of the NMRType
 * codes and returns its numeric id, so items group by atom type. The codes are spaced so that
 * related types sit close together, which decides where small clusters get fused.
 */
package beldetia.calculations.nmr.clustering;

import beldetia.calculations.nmr.MoleculeWithFocusAtom;
import beldetia.struc.MolAtom;

public class NMRCluster extends AbstractCluster<MoleculeWithFocusAtom> {

	private static final long serialVersionUID = -3965833458525728984L;

	/**
	 * These are the nine carbon codes and two hydrogen codes in NMRType, not counting
	 * INVALID_DATA.
	 */
	public static final int C_CLUSTER_COUNT = 9;
	public static final int H_CLUSTER_COUNT = 2;

	public static enum NMRType {

		C13_AROMATIC_C(10), C13_AROMATIC_CH(11),
		C13_SP3_C(20), C13_SP3_CH(21), C13_SP3_CH2(22), C13_SP3_CH3(23),
		C13_SP2_C(30), C13_SP2_CH_CH2(31),
		C13_SP(40),
		H1_NOHET(100), H1_HET(101),
		INVALID_DATA(Double.MAX_VALUE);

		private final double id;

		private NMRType(double id) {
			this.id = id;
		}

		private double getId() {
			return id;
		}
	}


	@Override
	public Cluster<MoleculeWithFocusAtom> getNewInstance() {
		return new NMRCluster();
	}

	@Override
	public double convert(MoleculeWithFocusAtom item) {

		// Hybridization is recomputed on the molecule at every call, before its state is read
		// below.
		item.getMolecule().calcHybridization();
		MolAtom atom;
		try {
			atom = item.getMolecule().getAtom(item.getAtomIndex());
		} catch (ArrayIndexOutOfBoundsException e) {
			return Double.NaN;
		}

		int atNo = atom.getAtno();

		NMRType type = NMRType.INVALID_DATA;

		if (atNo == 6) { //carbon
			int countH = atom.getExplicitHcount() + atom.getImplicitHcount();

			if (atom.hasAromaticBond()) {
				if (countH == 0) {
					type = NMRType.C13_AROMATIC_C;
				} else {
					type = NMRType.C13_AROMATIC_CH;
				}
			} else {
				switch (atom.getHybridizationState()) {
				case 2: //sp
					type = NMRType.C13_SP;
					break;
				case 3: //sp2
					if (countH == 0) {
						type = NMRType.C13_SP2_C;
					} else {
						type = NMRType.C13_SP2_CH_CH2;
					}
					break;
				case 4: //sp3
					if (countH == 0) {
						type = NMRType.C13_SP3_C;
					} else if (countH == 1) {
						type = NMRType.C13_SP3_CH;
					} else if (countH == 2) {
						type = NMRType.C13_SP3_CH2;
					} else if (countH == 3 || countH == 4) {
						type = NMRType.C13_SP3_CH3;
					}

					break;
				default: //other hybridization states are treated like sp3 CH3 carbons
					type = NMRType.C13_SP3_CH3;
					break;
				}
			}
		} else {
			// Every non-carbon atom ends up here. A first neighbour that is carbon gives H1_NOHET,
			// any other first neighbour gives H1_HET, and with no neighbours the type stays
			// INVALID_DATA.
			MolAtom[] neighbor = atom.getLigands();
			if (neighbor.length > 0) {
				if (neighbor[0].getAtno() == 6) {
					type = NMRType.H1_NOHET;
				} else {
					type = NMRType.H1_HET;
				}
			}
		}
		return type.getId();
	}
}
