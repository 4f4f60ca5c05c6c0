package beldetia.descriptors;

/**
 * Compares target descriptors with a query descriptor. The dissimilarity is 0 for equal
 * descriptors; by default it is one minus the similarity.
 *
 * @param <T> the target descriptor representation
 */
public abstract class SimilarityCalculator<T> {

    /** The query fingerprint set last, or null. */
    protected int[] queryFingerprint;

    /**
     * Sets the query fingerprint that targets are compared with.
     *
     * @throws SimilarityException if the fingerprint is null
     */
    public SimilarityCalculator<T> setQueryFingerprint(int[] queryFingerprint) throws SimilarityException {
        // Rejects null here so that counting never meets a missing query.
        if (queryFingerprint == null) {
            throw new SimilarityException("No query fingerprint.");
        }
        // The array itself is kept, so later changes to it alter the comparisons.
        this.queryFingerprint = queryFingerprint;
        return this;
    }

    public abstract float getSimilarity(T target) throws SimilarityException;

    public float getDissimilarity(T target) throws SimilarityException {
        // Subclasses whose measure is a distance override this method and getSimilarity together.
        return 1f - getSimilarity(target);
    }
}
