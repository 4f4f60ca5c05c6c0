package beldetia.jchem.base.search.filter.similarity;

/**
 * Shared threshold test for the similarity filters.
 */
public class DescriptorUtil {

    /**
     * @param dissimilarityThresholdExcluded whether the threshold itself is excluded
     * @param dissimilarity the computed dissimilarity
     * @param threshold the dissimilarity threshold
     * @return true if the dissimilarity is within the threshold
     */
    static boolean isHit(boolean dissimilarityThresholdExcluded, float dissimilarity, double threshold) {
        // Excluded: a dissimilarity equal to the threshold is not a hit, e.g. 0.3 with threshold
        // 0.3 is rejected. Otherwise it is accepted.
        if (dissimilarityThresholdExcluded) {
            return dissimilarity < threshold;
        }
        
        return dissimilarity <= threshold;
    }

}
