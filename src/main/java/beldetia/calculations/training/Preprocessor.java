package beldetia.calculations.training;

/**
 * Transforms an item before it is classified or described (for example standardizes a molecule).
 * @param <T> the item type
 */
public interface Preprocessor<T> {

    /**
     * @param item the item
     * @return the preprocessed item (may be the same object)
     */
    T preprocess(T item);
}
