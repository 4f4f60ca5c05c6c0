/*
 * Predicts an NMR shift for one focus atom. It tries a HOSE-code predictor first and keeps that
 * result when the match radius reaches limitRadius or no M5P predictor exists. Otherwise it takes
 * the M5P value and then runs calcError. calcError picks one of two NMRShiftPredictor instances,
 * reconfigures its coefficients for the atom's class, and copies the error and classification it
 * computes into the Shift. Those two predictors are shared fields, so their coefficient settings
 * are overwritten on each fallback prediction.
 */
package beldetia.calculations.nmr;

import beldetia.calculations.nmr.clustering.ClusteringPredictor;
import beldetia.calculations.nmr.clustering.TreeNode;
import beldetia.calculations.nmr.hose.HoseShiftPredictionResult;
import beldetia.calculations.nmr.hose.HoseShiftPredictor;
import beldetia.calculations.training.Predictor;
import beldetia.struc.MolAtom;

/**
 * A stitched together predictor.
 * 
 * The predictor uses HOSE code predictions basically, and falls back on the
 * M5P predictor if the radius of the HOSE code match is below the limit radius. Without the
 * M5P model (not in the build) the HOSE code match of any radius is used.
 */
public class MixedNMRPredictor implements Predictor<MoleculeWithFocusAtom, double[]> {

	private final HoseShiftPredictor hoseShiftPredictor;
	/**
	 * Can be null when the factory supplies no model for the nucleus; predictWithReport checks for
	 * that before using it.
	 */
	private final ClusteringPredictor<MoleculeWithFocusAtom, TreeNode<MoleculeWithFocusAtom, double[]>> m5pPredictor;
	/**
	 * Both predictors are reconfigured inside calcError before every use, so none of their
	 * settings carry meaning between calls.
	 */
	private final NMRShiftPredictor sumShiftPredictor;
	private final NMRShiftPredictor detailedShiftPredictor;
	
	/**
	 * A HOSE match whose radius is at least this value is used directly; a smaller radius falls
	 * back to the M5P predictor, if there is one.
	 */
	private final int limitRadius;
	
	private final NMRSpectrum.Nucleus nucleus;
	
	/**
	 * Bundles a shift with where it came from. For an M5P result, hoseCodeUsed is false, radius
	 * and hit count are -1, and the hit bounds are 0.0.
	 */
	protected class ResultWithReport {
		private final boolean hoseCodeUsed;
		private final int radius;
		private final Shift shift;
		private final int numberOfHits;
		private final double minimalHit;
		private final double maximalHit;
		
		public ResultWithReport(Shift shift, boolean hoseCodeUsed, int radius, int numberOfHits, double minimalHit, double maximalHit) {
			super();
			this.shift = shift;
			this.hoseCodeUsed = hoseCodeUsed;
			this.radius = radius;
			this.numberOfHits = numberOfHits;
			this.minimalHit = minimalHit;
			this.maximalHit = maximalHit;
		}

		public boolean isHoseCodeUsed() {
			return this.hoseCodeUsed;
		}

		public int getRadius() {
			return radius;
		}

		public Shift getShift() {
			return shift;
		}

		public int getNumberOfHits() {
			return numberOfHits;
		}

		public double getMinimalHit() {
			return minimalHit;
		}

		public double getMaximalHit() {
			return maximalHit;
		}

	}
	
	/**
	 * Uses a relative limit of 3, which the private constructor raises to 4 for H1 and keeps at 3
	 * for other nuclei.
	 */
	public MixedNMRPredictor(NMRSpectrum.Nucleus nucleus) {
		this(nucleus, 3, true);
	}
	
	/**
	 * The given radius is used as is for every nucleus, with no H1 adjustment.
	 */
	protected MixedNMRPredictor(NMRSpectrum.Nucleus nucleus, int limitRadius) {
		this(nucleus, limitRadius, false);
	}
	
	private MixedNMRPredictor(NMRSpectrum.Nucleus nucleus, int limitRadius, boolean relativeRadius) {
		hoseShiftPredictor = new HoseShiftPredictor(nucleus);
		m5pPredictor = NMRShiftPredictorFactory.createM5PNMRShiftPredictor(nucleus);
		sumShiftPredictor = NMRShiftPredictorFactory.createNMRShiftPredictor();
		detailedShiftPredictor = NMRShiftPredictorFactory.createNMRShiftPredictor(NMRShiftPredictorFactory.DescriptorType.DETAILED);
		// Example: limitRadius 3 with relativeRadius true gives 4 for H1 and 3 for C13. With
		// relativeRadius false, 3 stays 3.
		this.limitRadius = relativeRadius && NMRSpectrum.Nucleus.H1.equals(nucleus) ? limitRadius + 1 : limitRadius;
		this.nucleus = nucleus;
	}

	@Override
	public void setTrainingResults(double[] results) {
		//NOP
	}

	@Override
	public double predict(MoleculeWithFocusAtom item) {
		// Only the numeric shift is returned; the report fields are dropped.
		return predictWithReport(item).getShift().getShift();
	}

	protected ResultWithReport predictWithReport(MoleculeWithFocusAtom item) {
		final HoseShiftPredictionResult hoseResult = hoseShiftPredictor.predict(item);
		// Example with limit 4: a HOSE match of radius 4 or 5 is returned directly, and radius 3
		// falls back to M5P. If there is no M5P predictor, a match of any radius is returned.
		if (hoseResult.getRadius() >= limitRadius || m5pPredictor == null) {
			return new ResultWithReport(hoseResult.getShift(), true, hoseResult.getRadius(), hoseResult.getNumberOfHits(), hoseResult.getMinimalHit(), hoseResult.getMaximalHit());
		}
		
		double shifts = 0.0;
		shifts = m5pPredictor.predict(item);
		
		// The Shift gets the focus atom's index and the M5P value; calcError then fills in its
		// error and classification.
		final Shift shift = new Shift(item.getAtomIndex(), shifts);
		calcError(shift, item);
		return new ResultWithReport(shift, false, -1, -1, 0.0, 0.0);
	}
	
	@Override
	public void setPredictOnlyTrainables(boolean predictOnlyTrainables) {
		m5pPredictor.setPredictOnlyTrainables(predictOnlyTrainables);
	}

	@Override
	public boolean isPredictOnlyTrainables() {
		return m5pPredictor.isPredictOnlyTrainables();
	}
	
	/**
	 * Chooses the error model from the atom's element, aromaticity, hybridization state and
	 * hydrogen count. Each branch sets training results, error coefficients and error
	 * classification before the predict call at the end, because that call computes the error and
	 * class from those settings.
	 */
	private void calcError(Shift shift, MoleculeWithFocusAtom item){
		NMRShiftPredictor shiftPredictor = sumShiftPredictor;
		MolAtom atom = item.getMolecule().getAtom(item.getAtomIndex());
		if (atom.getAtno() == 6) { //For the carbon
			// Counting both explicit and implicit hydrogens gives the same count whether or not
			// the hydrogens are drawn as atoms.
			int countH = atom.getExplicitHcount()+atom.getImplicitHcount();
			if (atom.hasAromaticBond()) {  //For the Aromatic carbon
				// Aromatic carbons split only on whether any hydrogen is attached: countH 0 gives
				// C, and any other count gives CH.
				if (countH == 0) {
					shiftPredictor = sumShiftPredictor;
					shiftPredictor.setTrainingResults(NMRCoefficient.C13_AROMATIC_C);
					shiftPredictor.setErrorCoefficients(ErrorCoefficientLow.AROM_C_LOW, ErrorCoefficientUp.AROM_C_UP);
					shiftPredictor.setErrorClassification(NMRCoefficient.C13_AROMATIC_C_ERROR_CLASS);
				} else {
					shiftPredictor = sumShiftPredictor;
					shiftPredictor.setTrainingResults(NMRCoefficient.C13_AROMATIC_CH);
					shiftPredictor.setErrorCoefficients(ErrorCoefficientLow.AROM_CH_LOW, ErrorCoefficientUp.AROM_CH_UP);
					shiftPredictor.setErrorClassification(NMRCoefficient.C13_AROMATIC_CH_ERROR_CLASS);
				}
			} else {
				// Per the case comments, 2, 3 and 4 mean sp, sp2 and sp3. Any other value uses the
				// sp3 CH3 settings.
				switch (atom.getHybridizationState()) {
				case 2:  //for the sp carbon
					shiftPredictor = sumShiftPredictor;
					shiftPredictor.setTrainingResults(NMRCoefficient.C13_SP);
					shiftPredictor.setErrorCoefficients(ErrorCoefficientLow.SP_LOW, ErrorCoefficientUp.SP_UP);
					shiftPredictor.setErrorClassification(NMRCoefficient.C13_SP_ERROR_CLASS);
					break;
				case 3: //for the sp2 carbon
					if (countH == 0) {
						// Carbons with no hydrogens use the detailed descriptor predictor; sp2
						// carbons that carry hydrogens use the sum predictor.
						shiftPredictor = detailedShiftPredictor;
						shiftPredictor.setTrainingResults(NMRCoefficient.C13_SP2_C);
						shiftPredictor.setErrorCoefficients(ErrorCoefficientLow.SP2_C_LOW, ErrorCoefficientUp.SP2_C_UP);
						shiftPredictor.setErrorClassification(NMRCoefficient.C13_SP2_C_ERROR_CLASS);
					} else {
						shiftPredictor = sumShiftPredictor;
						shiftPredictor.setTrainingResults(NMRCoefficient.C13_SP2_CH_CH2);
						shiftPredictor.setErrorCoefficients(ErrorCoefficientLow.SP2_CH_CH2_LOW,ErrorCoefficientUp.SP2_CH_CH2_UP);
						shiftPredictor.setErrorClassification(NMRCoefficient.C13_SP2_CH_CH2_ERROR_CLASS);
					}
					break;
				case 4: //for the sp3 carbon
					if (countH == 0) {
						shiftPredictor = detailedShiftPredictor;
						shiftPredictor.setTrainingResults(NMRCoefficient.C13_SP3_C);
						shiftPredictor.setErrorCoefficients(ErrorCoefficientLow.SP3_C_LOW, ErrorCoefficientUp.SP3_C_UP);
						shiftPredictor.setErrorClassification(NMRCoefficient.C13_SP3_C_ERROR_CLASS);
					} if (countH == 1) {
						shiftPredictor = detailedShiftPredictor;
						shiftPredictor.setTrainingResults(NMRCoefficient.C13_SP3_CH);
						shiftPredictor.setErrorCoefficients(ErrorCoefficientLow.SP3_CH_LOW, ErrorCoefficientUp.SP3_CH_UP);
						shiftPredictor.setErrorClassification(NMRCoefficient.C13_SP3_CH_ERROR_CLASS);
					} if (countH == 2) {
						shiftPredictor = sumShiftPredictor;
						shiftPredictor.setTrainingResults(NMRCoefficient.C13_SP3_CH2);
						shiftPredictor.setErrorCoefficients(ErrorCoefficientLow.SP3_CH2_LOW, ErrorCoefficientUp.SP3_CH2_UP);
						shiftPredictor.setErrorClassification(NMRCoefficient.C13_SP3_CH2_ERROR_CLASS);
					} if (countH == 3 || countH == 4) {
						shiftPredictor = sumShiftPredictor;
						shiftPredictor.setTrainingResults(NMRCoefficient.C13_SP3_CH3);
						shiftPredictor.setErrorCoefficients(ErrorCoefficientLow.SP3_CH3_LOW,ErrorCoefficientUp.SP3_CH3_UP);
						shiftPredictor.setErrorClassification(NMRCoefficient.C13_SP3_CH3_ERROR_CLASS);
					}
					break;
				default:
					shiftPredictor = sumShiftPredictor;
					shiftPredictor.setTrainingResults(NMRCoefficient.C13_SP3_CH3);
					shiftPredictor.setErrorCoefficients(ErrorCoefficientLow.SP3_CH3_LOW,ErrorCoefficientUp.SP3_CH3_UP);
					shiftPredictor.setErrorClassification(NMRCoefficient.C13_SP3_CH3_ERROR_CLASS);
				}
			}
		} else { //For the other atoms (protons)
			// For a non-carbon atom, only the first ligand decides the model: a carbon neighbour
			// selects the H1_NOHET settings, and any other element selects H1_HET.
			MolAtom[] neighbor = atom.getLigands();
			if (neighbor.length > 0) {
				if (neighbor[0].getAtno() == 6) {
					shiftPredictor = sumShiftPredictor;
					shiftPredictor.setTrainingResults(NMRCoefficient.H1_NOHET);
					shiftPredictor.setErrorCoefficients(ErrorCoefficientLow.H_NOHET_LOW,ErrorCoefficientUp.H_NOHET_UP);
					shiftPredictor.setErrorClassification(NMRCoefficient.H1_NOHET_ERROR_CLASS);
				} else {
					shiftPredictor = sumShiftPredictor;
					shiftPredictor.setTrainingResults(NMRCoefficient.H1_HET);
					shiftPredictor.setErrorCoefficients(ErrorCoefficientLow.H_HET_LOW,ErrorCoefficientUp.H_HET_UP);
					shiftPredictor.setErrorClassification(NMRCoefficient.H1_HET_ERROR_CLASS);
				}
			}
		}
		// The predicted value is not used; predict runs only so that getShiftError and
		// getClassification return results for this item.
		shiftPredictor.predict(item);
		shift.setShiftError(shiftPredictor.getShiftError());
		shift.setClassification(shiftPredictor.getClassification());
	}
}
