package beldetia.calculations.nmr;

import beldetia.calculations.training.SinglePredictor;
import beldetia.calculations.training.TrainingModel;

/**
 * Implements a NMR Shift predictor.
 * Besides the predicted shift, it keeps the shift error and the error classification
 * of the last prediction, taken from the underlying {@link NMRShiftPredictionAlgorithm}.
 * @see NMRCoefficient
 * 
 */
public class NMRShiftPredictor extends SinglePredictor<MoleculeWithFocusAtom, double[]> {

    /**
     * Both fields hold the values of the most recent predict call and stay at their defaults (0
     * and null) until the first one.
     */
    private double shiftError;
    private NMRCoefficient.ErrorClassification classification;
    private final NMRShiftPredictionAlgorithm nmrAlgorithm;

    protected NMRShiftPredictor(NMRShiftPredictionAlgorithm algorithm, TrainingModel<MoleculeWithFocusAtom> model) {
        super(algorithm, model);
        // A typed reference to the same algorithm passed to super, kept so the NMR-specific error
        // getters and setters can be reached.
        nmrAlgorithm = algorithm;
    }
    
    @Override
    public double predict(MoleculeWithFocusAtom moleculeWithFocusAtom) {
        // keep the error information of this prediction from the algorithm
        double arr = super.predict(moleculeWithFocusAtom);
        // The error and class are read right after the prediction, so they describe this call
        // only; a later predict overwrites them.
        shiftError      = nmrAlgorithm.getShiftError();
        classification  = nmrAlgorithm.getClassification();
        return arr;
    }
    
    public double getShiftError() {
        return shiftError;
    }
    
    public NMRCoefficient.ErrorClassification getClassification() {
        return classification;
    }
    
    
    /**
     * Stores the error coefficients.
     * @param errorCoefficientsLow Lower limit errors around shift value.
     * @param errorCoefficientsUp Upper limit errors around shift value.
     */
    public void setErrorCoefficients(double[] errorCoefficientsLow, double[] errorCoefficientsUp) {
        // Both arrays go straight to the shared algorithm, so every later prediction of this
        // predictor uses them.
        nmrAlgorithm.setErrorCoefficientsLow(errorCoefficientsLow);
        nmrAlgorithm.setErrorCoefficientsUp(errorCoefficientsUp);
    }

        
    
    /**
     * Stores the cutoff values for error classes.
     * @param errorClass Cutoff values array.
     */
    public void setErrorClassification(double[] errorClass) {
        nmrAlgorithm.setErrorClass(errorClass);
    }
    
}
