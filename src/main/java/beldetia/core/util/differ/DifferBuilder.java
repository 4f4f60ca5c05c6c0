package beldetia.core.util.differ;

/**
 * Builds a configured {@link Differ}.
 */
public interface DifferBuilder {

    /** @return a new differ with the builder's settings */
    Differ createDiffer();
}
