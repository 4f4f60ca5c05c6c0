package beldetia.calculations.training;

/**
 * Predictor that describes the item with one training model and computes the value with one
 * prediction algorithm.
 * @param <T> the item type
 * @param <R> the type of the training results
 */
public class SinglePredictor<T, R> implements Predictor<T, R> {

    private final PredictionAlgorithm<R> algorithm;
    private final TrainingModel<T> model;
    /**
     * Defaults to true: items that cannot be described are not predicted from forced zero vectors.
     */
    private boolean predictOnlyTrainables = true;

    public SinglePredictor(PredictionAlgorithm<R> algorithm, TrainingModel<T> model) {
        this.algorithm = algorithm;
        this.model = model;
    }

    @Override
    public void setTrainingResults(R results) {
        algorithm.setCoefficients(results);
    }

    @Override
    public double predict(T item) {
        // The flag is passed inverted as forceData. While it is true, an item that cannot be
        // described reaches the algorithm as an empty vector, not as zeros.
        double[] descriptors = model.getDescriptors(item, !predictOnlyTrainables);
        return algorithm.predict(descriptors);
    }

    @Override
    public void setPredictOnlyTrainables(boolean predictOnlyTrainables) {
        this.predictOnlyTrainables = predictOnlyTrainables;
    }

    @Override
    public boolean isPredictOnlyTrainables() {
        return predictOnlyTrainables;
    }
}
