package beldetia.calculations.nmr;

/**
 * Coefficients of the upper limit of the shift error (the upper end of the 95% interval), per atom
 * class, from the trainings {@code nmr:<field name>}; {@link NMRCoefficient#NOT_TRAINED} where
 * there is no such training.
 */
public class ErrorCoefficientUp {

    /**
     * Each set is loaded once, when this class initializes. A missing training gives NOT_TRAINED,
     * so that upper limit predicts NaN.
     */
    public static final double[] AROM_C_UP = NMRCoefficient.load("AROM_C_UP");
    public static final double[] AROM_CH_UP = NMRCoefficient.load("AROM_CH_UP");
    public static final double[] SP_UP = NMRCoefficient.load("SP_UP");
    public static final double[] SP2_C_UP = NMRCoefficient.load("SP2_C_UP");
    public static final double[] SP2_CH_CH2_UP = NMRCoefficient.load("SP2_CH_CH2_UP");
    public static final double[] SP3_C_UP = NMRCoefficient.load("SP3_C_UP");
    public static final double[] SP3_CH_UP = NMRCoefficient.load("SP3_CH_UP");
    public static final double[] SP3_CH2_UP = NMRCoefficient.load("SP3_CH2_UP");
    public static final double[] SP3_CH3_UP = NMRCoefficient.load("SP3_CH3_UP");
    public static final double[] H_HET_UP = NMRCoefficient.load("H_HET_UP");
    public static final double[] H_NOHET_UP = NMRCoefficient.load("H_NOHET_UP");

    /**
     * Holds only constants; not instantiated.
     */
    private ErrorCoefficientUp() {
    }
}
