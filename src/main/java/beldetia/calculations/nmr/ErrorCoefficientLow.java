package beldetia.calculations.nmr;

/**
 * Coefficients of the lower limit of the shift error (the lower end of the 95% interval), per atom
 * class, from the trainings {@code nmr:<field name>}; {@link NMRCoefficient#NOT_TRAINED} where
 * there is no such training.
 */
public class ErrorCoefficientLow {

    /**
     * Each set is loaded once, when this class initializes. A missing training gives NOT_TRAINED,
     * so that lower limit predicts NaN.
     */
    public static final double[] AROM_C_LOW = NMRCoefficient.load("AROM_C_LOW");
    public static final double[] AROM_CH_LOW = NMRCoefficient.load("AROM_CH_LOW");
    public static final double[] SP_LOW = NMRCoefficient.load("SP_LOW");
    public static final double[] SP2_C_LOW = NMRCoefficient.load("SP2_C_LOW");
    public static final double[] SP2_CH_CH2_LOW = NMRCoefficient.load("SP2_CH_CH2_LOW");
    public static final double[] SP3_C_LOW = NMRCoefficient.load("SP3_C_LOW");
    public static final double[] SP3_CH_LOW = NMRCoefficient.load("SP3_CH_LOW");
    public static final double[] SP3_CH2_LOW = NMRCoefficient.load("SP3_CH2_LOW");
    public static final double[] SP3_CH3_LOW = NMRCoefficient.load("SP3_CH3_LOW");
    public static final double[] H_HET_LOW = NMRCoefficient.load("H_HET_LOW");
    public static final double[] H_NOHET_LOW = NMRCoefficient.load("H_NOHET_LOW");

    /**
     * Holds only constants; not instantiated.
     */
    private ErrorCoefficientLow() {
    }
}
