package beldetia.descriptors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>This implementation of MDHypothesisGenerator generates a consensus hypothesis by
 * calculating the median value of all descriptor matrices fed to it. In the hypothesis
 * calculation the following steps are taken for each matrix cell individually:
 * <ul>
 * <li>Sort all original descriptor cells with the particular index in ascending order.</li>
 * <li>If the percentage of zero values in this matrix cell reaches a certain
 * threshold 
 * ({@link MDMedHypothesisGenerator#getZeroPercentageThreshold() getZeroPercentageThreshold()}),
 * set the resulting cell to 0. Otherwise, take the median of the non-zero values.</li>
 * </ul>  
 * </p>
 */
public class MDMedHypothesisGenerator implements MDHypothesisGenerator {
    
    /**
     * The list of hypothesis component {@link beldetia.descriptors.MDSet MDSet} instances to be
     * analyzed for generating a consensus hypothesis.
     */
    private List<MDSet> hypoComponents = null;
    
    /**
     * Defines a threshold for assigning 0 to a cell, if the percentage of zero values in that 
     * cell reaches this value. If left unspecified, it is initialized to 50.0;
     */
    private float zeroThreshold = 50.0f;

    /**
     * <p>Adds the MDSet to the list of hypothesis components. This method stores
     * a copy of the argument so that the original instance can be changed safely.</p>
     *
     * @see beldetia.descriptors.MDHypothesisGenerator#add(MDSet)
     */
    @Override
    public void add(MDSet hypothesisComponent) {
        if (hypoComponents == null) {
            hypoComponents = new ArrayList<MDSet>();
        }
        // A clone is stored so that later changes to the caller's MDSet do not alter the stored
        // values.
        this.hypoComponents.add((MDSet)hypothesisComponent.clone());
    }
    
    /**
     * Sets the percentage threshold for zero-valued hypothesis cells.
     * If this threshold's value is set to 60.0, then any cell in the
     * matrix having at least 60 percent of zero valued cells in the respective
     * position will be set to 0. If left unspecified, it is set to
     * 50.0 by default.
     * @param threshold The percentage threshold, must be between 0.0 and 100.0.
     */
    public void setZeroPercentageThreshold(float threshold) {
        // Values outside 0 to 100 are rejected. Both ends are allowed.
        if ((threshold < 0.0f) || (threshold > 100.0f)) {
            throw new IllegalArgumentException("Median hypothesis zero"
                    + " threshold is out of bounds");
        }
        this.zeroThreshold = threshold; 
    }
    
    /**
     * @return The percentage threshold for zero-valued hypothesis cells.
     * @see MDMedHypothesisGenerator#setZeroPercentageThreshold(float)
     */
    public float getZeroPercentageThreshold() {
        return zeroThreshold;
    }

    /**
     * <p>Hypothesis calculation is made by applying the aforementioned
     * algorithm to each descriptor in the MDSets of the input.
     * The values of the first input instance are used for setting up
     * parameters and other non-descriptor attributes of the result.</p>
     *
     * @see beldetia.descriptors.MDHypothesisGenerator#generate()
     */
    @Override
    public MDSet generate() {
        // The list is created lazily by add, so null here means add was never called.
        if (hypoComponents == null) {
            throw new RuntimeException("Bad usage. No components have been"
                    + " added yet.");
        }
        // The first added set is the template for the result, so its parameters and non-descriptor
        // attributes are kept.
        MDSet stencil = this.hypoComponents.get(0);
        int nDescriptors = stencil.size();
        int nHypoComponents = this.hypoComponents.size();
        MDSet rv = new MDSet(stencil);
        // The row array is refilled for each descriptor index, so calcMedianValues only ever sees
        // arrays of one descriptor.
        float[][] floatDescrs = new float[nHypoComponents][];
        for (int d = 0; d < nDescriptors; d++) {
            for (int c = 0; c < nHypoComponents; c++) {
                floatDescrs[c] = this.
                        hypoComponents.get(c).getDescriptor(d).toFloatArray();
            }
            rv.getDescriptor(d).fromFloatArray(
                    calcMedianValues(floatDescrs));
        }
        return rv;
    }
    
    /**
     * @see beldetia.descriptors.MDHypothesisGenerator#getTypeName()
     */
    @Override
    public String getTypeName() {
        return "Median";
    }
    
    /**
     * Calculates the median values for all cells of a matrix
     * having the same dimensions, in their respective position in
     * the matrices.
     * @param descriptors The input matrices
     * @return The median matrix as a 1D float array
     */
    private float[] calcMedianValues(float[][] descriptors) {
        int nDescriptors = descriptors.length;
        // All matrices are assumed to have the length of the first one. A shorter matrix makes the
        // copy loop throw.
        int nCells = descriptors[0].length;
        float[] toReturn = new float[nCells];
        float[] sortedCells = new float[nDescriptors];
        // The zero count is rounded up, so with a 50 percent threshold and 5 components a cell
        // becomes 0 only when at least 3 of the 5 values are zero. With a threshold of 0,
        // nCountingZeros is 0 and every cell becomes 0.
        int nCountingZeros = (int)Math.ceil(this.zeroThreshold
                / 100.0f * nDescriptors);
        int nZeros, nNonZeros;
        for (int i = 0; i < nCells; i++) {
            for (int j = 0; j < nDescriptors; j++) {
                sortedCells[j] = descriptors[j][i];
            }
            Arrays.sort(sortedCells);
            nZeros = 0;
            // Zeros are counted from the sorted front, which only counts all zeros when no value
            // is negative. Negative values sort before the zeros and stop the count early.
            while ((nZeros < nDescriptors) && (sortedCells[nZeros] == 0.0f)) {
                nZeros++;
            }
            // When the zero count reaches the threshold, the non-zero values are ignored and the
            // cell is set to 0.
            if (nZeros >= nCountingZeros) {
                toReturn[i] = 0.0f;
                continue;
            }
            nNonZeros = nDescriptors - nZeros;
            // The median is taken over the non-zero tail only. For example, sorted values {0, 0,
            // 1, 3, 5, 7} give nZeros 2, nNonZeros 4 and medIndex 4, so the result is (3 + 5) / 2
            // = 4.
            int medIndex = nZeros + nNonZeros / 2;
            if ((nNonZeros) % 2 == 0) {
                toReturn[i] = (sortedCells[medIndex - 1]
                               + sortedCells[medIndex]) / 2.0f;
            } else {
                toReturn[i] = sortedCells[medIndex];
            }
        }
        return toReturn;
    }
}
