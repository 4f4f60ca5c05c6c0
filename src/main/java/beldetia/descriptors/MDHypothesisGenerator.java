package beldetia.descriptors;

/**
 * Builds a hypothesis, a single consensus {@link MDSet}, from a number of query descriptor sets
 * (for example the minimum or the median of their descriptor values).
 */
public interface MDHypothesisGenerator {

    /**
     * Adds a query descriptor set to the sets the hypothesis is built from.
     */
    void add(MDSet hypothesisComponent);

    /**
     * Builds the hypothesis from the sets added so far.
     */
    MDSet generate();

    /**
     * The name of the hypothesis type, as given on the command line (for example "Median").
     */
    String getTypeName();
}
