package beldetia.calculations.nmr;

/**
 * Coefficients of the linear model of the shift difference of diastereotopic proton pairs, from
 * the training {@code nmr:DIASTEREO_DIFF_COEFF}; {@link NMRCoefficient#NOT_TRAINED} without it.
 */
public class DiastereotopicCoefficient {

    /**
     * Loaded once, when this class is first used; later trainings are not picked up.
     */
    public static final double[] DIASTEREO_DIFF_COEFF = NMRCoefficient.load("DIASTEREO_DIFF_COEFF");

    private DiastereotopicCoefficient() {
    }
}
