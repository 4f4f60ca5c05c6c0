package com.beldetia.overlap.io;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Maps the indexes of stored descriptors back to the positions of their molecules in the input
 * (the two differ when some input records failed).
 */
public final class IndexProjector implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int[] inputIndexes;

    /**
     * @param inputIndexes for each stored descriptor, the input position of its molecule
     */
    public IndexProjector(int[] inputIndexes) {
        // Copied, so later changes to the caller's array do not move the mapping.
        this.inputIndexes = inputIndexes.clone();
    }

    /** The input position of the molecule of the i-th stored descriptor. */
    public int project(int descriptorIndex) {
        // An index outside 0 to size() - 1 throws ArrayIndexOutOfBoundsException.
        return inputIndexes[descriptorIndex];
    }

    /** The number of descriptors mapped. */
    public int size() {
        return inputIndexes.length;
    }

    @Override
    public String toString() {
        // The indexes are listed only up to 10 entries, so the text stays short.
        return "index projector of " + inputIndexes.length + " descriptors"
            + (inputIndexes.length <= 10 ? " " + Arrays.toString(inputIndexes) : "");
    }
}
