package beldetia.calculations.training;

/**
 * Computes a property value from a descriptor vector with trained coefficients.
 * @param <R> the type of the training results (coefficients)
 */
public interface PredictionAlgorithm<R> {

    /**
     * Predicts the value belonging to the descriptors.
     * @param descriptors the descriptor vector
     * @return the predicted value
     */
    double predict(double[] descriptors);

    /**
     * Sets the training results used by {@link #predict(double[])}.
     * @param results the coefficients
     */
    void setCoefficients(R results);

    /**
     * @return progress of the running prediction between 0 and 1, negative if not known
     */
    float getProgress();
}
