package beldetia.calculations.nmr;

import beldetia.calculations.training.TrainerUtils;

import java.io.IOException;

/**
 * Trained coefficients of the linear shift models (see {@link NMRShiftPredictionAlgorithm}), one
 * set per atom class, and the error class borders of each class. The sets are the results of shift
 * trainings ({@link NMRShiftTrainer}) stored under the training ids {@code nmr:<field name>}
 * (see {@link TrainerUtils}); a set that has not been trained is {@link #NOT_TRAINED}, which
 * predicts NaN.
 */
public class NMRCoefficient {

    /** Quality of a predicted shift, from its estimated error. */
    public enum ErrorClassification {
        good, medium, poor
    }

    /** Coefficients of an untrained model: every prediction is NaN. */
    public static final double[] NOT_TRAINED = { Double.NaN };

    /**
     * Static fields initialize in textual order. These must stay below NOT_TRAINED, or load would
     * return null for a missing training.
     */
    public static final double[] C13_AROMATIC_C = load("C13_AROMATIC_C");
    public static final double[] C13_AROMATIC_CH = load("C13_AROMATIC_CH");
    public static final double[] C13_SP = load("C13_SP");
    public static final double[] C13_SP2_C = load("C13_SP2_C");
    public static final double[] C13_SP2_CH_CH2 = load("C13_SP2_CH_CH2");
    public static final double[] C13_SP3_C = load("C13_SP3_C");
    public static final double[] C13_SP3_CH = load("C13_SP3_CH");
    public static final double[] C13_SP3_CH2 = load("C13_SP3_CH2");
    public static final double[] C13_SP3_CH3 = load("C13_SP3_CH3");
    public static final double[] H1_HET = load("H1_HET");
    public static final double[] H1_NOHET = load("H1_NOHET");

    /*
     * Error class borders {good/medium, medium/poor}, in ppm, of each atom class: the shift error
     * of a fitted model is about its standard error, so its 1x and 2x give the borders.
     */
    public static final double[] C13_AROMATIC_C_ERROR_CLASS = errorClass("C13_AROMATIC_C");
    public static final double[] C13_AROMATIC_CH_ERROR_CLASS = errorClass("C13_AROMATIC_CH");
    public static final double[] C13_SP_ERROR_CLASS = errorClass("C13_SP");
    public static final double[] C13_SP2_C_ERROR_CLASS = errorClass("C13_SP2_C");
    public static final double[] C13_SP2_CH_CH2_ERROR_CLASS = errorClass("C13_SP2_CH_CH2");
    public static final double[] C13_SP3_C_ERROR_CLASS = errorClass("C13_SP3_C");
    public static final double[] C13_SP3_CH_ERROR_CLASS = errorClass("C13_SP3_CH");
    public static final double[] C13_SP3_CH2_ERROR_CLASS = errorClass("C13_SP3_CH2");
    public static final double[] C13_SP3_CH3_ERROR_CLASS = errorClass("C13_SP3_CH3");
    public static final double[] H1_HET_ERROR_CLASS = errorClass("H1_HET");
    public static final double[] H1_NOHET_ERROR_CLASS = errorClass("H1_NOHET");

    /**
     * Everything here is static; the constructor creates no state.
     */
    NMRCoefficient() {
    }

    /**
     * The coefficients of the training {@code nmr:<name>}, {@link #NOT_TRAINED} if there is none.
     */
    static double[] load(String name) {
        try {
            // Only an IOException counts as "not trained". Every untrained set is the same
            // NOT_TRAINED array, so none of them may be written to.
            return TrainerUtils.loadParameters("nmr:" + name).getCoefficients();
        } catch (IOException e) {
            return NOT_TRAINED;
        }
    }

    /** Error class borders from the standard error of the training, NaN if there is none. */
    private static double[] errorClass(String name) {
        try {
            // A standard error of 1.5 ppm gives {1.5, 3.0}: 1.5 separates good from medium, 3.0
            // medium from poor.
            double se = TrainerUtils.loadParameters("nmr:" + name).getStandardError();
            return new double[] { se, 2 * se };
        } catch (IOException e) {
            // Without a training both borders are NaN, matching the NaN predictions of its
            // coefficients.
            return new double[] { Double.NaN, Double.NaN };
        }
    }
}
