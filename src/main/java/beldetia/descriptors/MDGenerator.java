package beldetia.descriptors;

import beldetia.struc.Molecule;

/**
 * Base of the molecular descriptor generators: computes a descriptor's value for a molecule.
 * A generator can also collect statistics over the descriptors it generates: how many of them
 * have each descriptor cell set ({@link #freqCount}).
 */
public abstract class MDGenerator {

    /** Whether {@link #generate} collects statistics of the generated descriptors. */
    protected boolean createStatistics = false;
    /** Per descriptor cell, the number of generated descriptors that have it set. */
    protected int[] freqCount;

    /**
     * Computes the descriptor of the molecule into {@code md}.
     *
     * @return the names of the molecule properties the generator set, or an empty array
     */
    public abstract String[] generate(Molecule m, MolecularDescriptor md) throws MDGeneratorException;

    /** Adds a generated descriptor to the statistics. */
    protected void updateStatistics(MolecularDescriptor d) {
        if (freqCount == null) {
            // Sized by the first descriptor seen; cells beyond that length in later descriptors
            // are not counted.
            freqCount = new int[d.toFloatArray().length];
        }
        calcFreqCount(d);
    }

    /**
     * Counts the set (non-zero) cells of the descriptor into {@link #freqCount}; returns the
     * number of cells set.
     */
    protected int calcFreqCount(MolecularDescriptor d) {
        float[] v = d.toFloatArray();
        int n = 0;
        // Any non-zero float value counts as set. The count returned covers only cells within
        // freqCount.
        for (int i = 0; i < v.length && i < freqCount.length; i++) {
            if (v[i] != 0) {
                freqCount[i]++;
                n++;
            }
        }
        return n;
    }
}
