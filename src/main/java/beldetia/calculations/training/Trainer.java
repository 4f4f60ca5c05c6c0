package beldetia.calculations.training;

/**
 * Collects training items with their experimental values and fits the training results.
 * @param <T> the item type
 * @param <R> the type of the training results
 */
public interface Trainer<T, R> {

    /**
     * Adds a training item.
     * @param data the item
     * @param value its experimental value
     */
    void add(T data, double value);

    /**
     * Adds a training row given by its descriptors.
     * @param variableValues the descriptor vector
     * @param value the experimental value
     * @return true if the row was taken, false if it was rejected (empty vector or NaN value)
     */
    boolean add(double[] variableValues, double value);

    /**
     * Fits the training results over every item added so far.
     * @return the training results
     */
    R getResults();
}
