package beldetia.calculations.nmr;

import beldetia.calculations.training.PredictionAlgorithm;
import beldetia.marvin.modelling.linalg.JLinAlg;

/**
 * class implements multi linear regression algorithm.
 * 
 * NMR shift is result from formula:<br>
 *      B[0] * a[0] + B[1] * a[1] + ... + B[n] * a[n] + B[n + 1],
 * 
 *  where<br>
 *      B[i] - coefficients<br>
 *      a[i] - descriptors<br>
 *  B[n + 1] is added only if there are more coefficients than descriptors.
 */
public class NMRShiftPredictionAlgorithm implements PredictionAlgorithm<double[]> {
    
    /**
     * regression coefficients
     */
    private double[] coefficients;
    /**
     * low prediction error uncertainty coefficients
     */
    private double[] errorCoefficientsLow;
   
    /**
     * upper prediction error uncertainty coefficients
     */
    private double[] errorCoefficientsUp;
    
    /**
     * an error of the predicted shift value
     */
    private double shiftError;
    /**
     * an error classification
     */
    private NMRCoefficient.ErrorClassification classification;
    /**
     * array of error class borders, can be set. if it is not set, both borders are 0
     */
    private double[] errorClass = new double[2];
    
    @Override
    public double predict(double[] descriptors) {
        // shiftError is reset on each call, so it describes only the last prediction;
        // classification is not reset and keeps its previous value when no error coefficients are
        // set.
        shiftError = 0.0;
        // An empty descriptor vector yields NaN for both shift and error and poor classification
        // instead of a regression result.
        if (descriptors.length == 0) {
            shiftError = Double.NaN;
            classification = NMRCoefficient.ErrorClassification.poor;
            return Double.NaN;
        }
        double shift = JLinAlg.VDot(coefficients, descriptors)
                + (coefficients.length > descriptors.length ? coefficients[coefficients.length - 1] : 0.0);
        
        if ((errorCoefficientsLow != null) && (errorCoefficientsUp != null)) {
            double lowShift = JLinAlg.VDot(errorCoefficientsLow, descriptors)
                    + errorCoefficientsLow[errorCoefficientsLow.length - 1];

            double upShift = JLinAlg.VDot(errorCoefficientsUp, descriptors)
                    + errorCoefficientsUp[errorCoefficientsUp.length - 1];

            // Half the spread between the upper and lower estimates divided by 1.96 treats them as
            // a 95% interval, e.g. bounds 1.0 apart give 0.5 / 1.96 ≈ 0.255.
            shiftError = 0.5 * Math.abs(upShift - lowShift) / 1.96;
            // errorClass[0] is the good/medium border and errorClass[1] the medium/poor border;
            // with the default zeros every error ends up poor.
            if (shiftError < errorClass[0]) {
                classification = NMRCoefficient.ErrorClassification.good;
            } else if ((shiftError >= errorClass[0]) && (shiftError < errorClass[1])) {
                classification = NMRCoefficient.ErrorClassification.medium;
            } else if (shiftError >= errorClass[1]) {
                classification = NMRCoefficient.ErrorClassification.poor;
            }
        }
        
        return shift;
    }

    /**
     * sets predicted shift coefficients
     * @param results coefficients
     */
    @Override
    public void setCoefficients(double[] results) {
        // The coefficients are copied so later changes to the caller's array do not alter the
        // model.
        coefficients = new double[results.length];
        System.arraycopy(results, 0, coefficients, 0, results.length);
    }
    
    /**
     * returns predicted coefficients
     * @return coefficients
     */
    public double[] getCoefficients() {
        return coefficients;
    }

    /**
     * gets prediction progress
     * @return negative number
     */
    @Override
    public float getProgress() {
        return -1.0f;
    }
    /**
     * estimated error of the last predicted shift
     * @return shift error
     */
    public double getShiftError() {
        return shiftError;
    }
    /**
     * classification of prediction errors on three categories: good, medium and
     * poor.
     * @return error classification
     */
    public NMRCoefficient.ErrorClassification getClassification() {
        return classification;
    }
    /**
     * lower estimation coefficients for prediction error.
     * @return low error coefficients
     */
    public double[] getErrorCoefficientsLow() {
        return errorCoefficientsLow;
    }
    /**
     * set low error coefficients
     * @param errorCoefficientsLow error coefficient 
     */
    public void setErrorCoefficientsLow(double[] errorCoefficientsLow) {
        this.errorCoefficientsLow = errorCoefficientsLow;
    }
    /**
     * upper estimation coefficients for prediction error.
     * @return up error coefficients
     */
    public double[] getErrorCoefficientsUp() {
        return errorCoefficientsUp;
    }
    /**
     * set up error coefficients
     * @param errorCoefficientsUp up error coefficients
     */
    public void setErrorCoefficientsUp(double[] errorCoefficientsUp) {
        this.errorCoefficientsUp = errorCoefficientsUp;
    }
    /**
     * gets error classification value, it contains two values<br>
     *      -first value indicates border of good value<br> 
     *      -second value indicates border of medium value<br> 
     * @return error class array
     */
    public double[] getErrorClass() {
        return errorClass;
    }
    /**
     * sets error class value, it contains two values<br>
     *      -first value indicates border of good value<br> 
     *      -second value indicates border of medium value<br> 
     * @param errorClass error class array
     */
    public void setErrorClass(double[] errorClass) {
        this.errorClass = errorClass;
    }
}
