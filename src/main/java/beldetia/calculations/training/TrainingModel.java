package beldetia.calculations.training;

/**
 * Turns a training or prediction item into its descriptor vector.
 * @param <T> the item type (a molecule, an atom of a molecule, ...)
 */
public interface TrainingModel<T> {

    /**
     * Computes the descriptors of an item.
     * @param data the item
     * @param forceData if true a vector is returned in any case (all zero where the item cannot be
     * described); if false an item that cannot be described gives an empty array
     * @return the descriptor vector, empty if the item is not trainable
     */
    double[] getDescriptors(T data, boolean forceData);
}
