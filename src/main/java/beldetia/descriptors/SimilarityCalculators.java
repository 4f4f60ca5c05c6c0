package beldetia.descriptors;

/**
 * Similarity calculators of binary fingerprints held in ints. Each compares the ints from index
 * {@code from} (inclusive) to {@code to} (exclusive) of the query and the target fingerprints;
 * from = to = -1 means the whole query fingerprint. With a = bits set in the query, b = bits set
 * in the target and c = bits set in both:
 */
public final class SimilarityCalculators {

    private SimilarityCalculators() {
    }

    /** Counts a, b and c over the range and hands them to {@link #similarity}. */
    private abstract static class BinarySimilarity extends SimilarityCalculator<int[]> {

        private final int from;
        private final int to;

        BinarySimilarity(int from, int to) {
            this.from = from;
            this.to = to;
        }

        /** The bit counts {a, b, c, n} of the range, n being the bit count of the range. */
        final int[] counts(int[] target) throws SimilarityException {
            // Guards against comparing before setQueryFingerprint has succeeded.
            if (queryFingerprint == null) {
                throw new SimilarityException("No query fingerprint.");
            }
            // A negative from means int 0, and a negative to means the query length.
            int start = from < 0 ? 0 : from;
            int end = to < 0 ? queryFingerprint.length : to;
            // A target shorter than the range throws instead of being padded. Ints beyond the
            // range are ignored.
            if (end > queryFingerprint.length || end > target.length) {
                throw new SimilarityException("Fingerprint too short: " + end + " ints needed, query has "
                        + queryFingerprint.length + ", target " + target.length + ".");
            }
            int a = 0;
            int b = 0;
            int c = 0;
            for (int i = start; i < end; i++) {
                a += Integer.bitCount(queryFingerprint[i]);
                b += Integer.bitCount(target[i]);
                c += Integer.bitCount(queryFingerprint[i] & target[i]);
            }
            // n is 32 bits per int: the range 0 to 4 gives 128.
            return new int[] {a, b, c, 32 * (end - start)};
        }
    }

    /** Tanimoto: c / (a + b - c); 1 for two empty fingerprints. */
    public static class BinaryTanimoto extends BinarySimilarity {

        public BinaryTanimoto(int from, int to) {
            super(from, to);
        }

        @Override
        public float getSimilarity(int[] target) throws SimilarityException {
            int[] k = counts(target);
            // a = 10, b = 8, c = 6 gives 6 / 12 = 0.5.
            int union = k[0] + k[1] - k[2];
            return union == 0 ? 1f : (float) k[2] / union;
        }
    }

    /**
     * Tversky: c / (wq (a - c) + wt (b - c) + c), the weights telling how much the bits only
     * the query or only the target has count; 1 for two empty fingerprints.
     */
    public static class BinaryTversky extends BinarySimilarity {

        private final float queryWeight;
        private final float targetWeight;

        public BinaryTversky(float queryWeight, float targetWeight, int from, int to) {
            super(from, to);
            this.queryWeight = queryWeight;
            this.targetWeight = targetWeight;
        }

        @Override
        public float getSimilarity(int[] target) throws SimilarityException {
            int[] k = counts(target);
            // With both weights 1 this equals Tanimoto. With wq = 1 and wt = 0 it is c / a.
            float d = queryWeight * (k[0] - k[2]) + targetWeight * (k[1] - k[2]) + k[2];
            return d == 0 ? 1f : k[2] / d;
        }
    }

    /**
     * Euclidean distance of the bit vectors, sqrt(a + b - 2c), as dissimilarity; the similarity
     * is 1 / (1 + distance).
     */
    public static class BinaryEuclidean extends BinarySimilarity {

        public BinaryEuclidean(int from, int to) {
            super(from, to);
        }

        @Override
        public float getDissimilarity(int[] target) throws SimilarityException {
            int[] k = counts(target);
            // a + b - 2c counts the bits set in exactly one of the two: 10 + 8 - 12 = 6 gives
            // about 2.449.
            return (float) Math.sqrt(k[0] + k[1] - 2 * k[2]);
        }

        @Override
        public float getSimilarity(int[] target) throws SimilarityException {
            // A distance of 0 gives 1, and the value falls toward 0 as the distance grows.
            return 1f / (1f + getDissimilarity(target));
        }
    }

    /**
     * Euclidean distance normalized to [0, 1]: sqrt((a + b - 2c) / n), n being the number of
     * bits compared, as dissimilarity; the similarity is one minus it.
     */
    public static class BinaryNormalizedEuclidean extends BinarySimilarity {

        public BinaryNormalizedEuclidean(int from, int to) {
            super(from, to);
        }

        @Override
        public float getSimilarity(int[] target) throws SimilarityException {
            int[] k = counts(target);
            // An empty range gives 1. With n = 128 and 6 differing bits: 1 - sqrt(6 / 128), about
            // 0.783.
            return k[3] == 0 ? 1f : 1f - (float) Math.sqrt((double) (k[0] + k[1] - 2 * k[2]) / k[3]);
        }
    }
}
