package beldetia.calculations.training;

/**
 * Fits training results to the rows of a descriptor matrix.
 * @param <R> the type of the training results
 */
public interface FittingAlgorithm<R> {

    /**
     * Fits the model to every row of the matrix.
     * @param matrix descriptor rows with their experimental values
     * @return the training results
     */
    R fit(DescriptorMatrix matrix);
}
