package beldetia.calculations.training;

/**
 * Predicts a property of items from training results.
 * @param <T> the item type
 * @param <R> the type of the training results
 */
public interface Predictor<T, R> {

    /**
     * Sets the training results (coefficients) the predictions use.
     * @param results the training results
     */
    void setTrainingResults(R results);

    /**
     * Predicts the property of an item.
     * @param item the item
     * @return the predicted value, NaN if the item cannot be predicted
     */
    double predict(T item);

    /**
     * Sets whether only items the model can describe are predicted: if true an item without
     * descriptors gives NaN, if false it is predicted from an all-zero descriptor vector.
     * @param predictOnlyTrainables true to predict trainable items only
     */
    void setPredictOnlyTrainables(boolean predictOnlyTrainables);

    /**
     * @return whether only trainable items are predicted
     */
    boolean isPredictOnlyTrainables();
}
