package beldetia.marvin.alignment;

import beldetia.marvin.alignment.VolumeOverlap.MODE;

/**
 * Indicates which mode is to be used.
 * 
 */
public enum AlignmentAccuracyMode {

    /**
     * Atomic overlap scoring.
     */
    NORMAL(MODE.ATOMIC),

    /**
     * Full overlap scoring with an additional refinement step; slower.
     */
    ACCURATE(MODE.FULL),

    /**
     * Atomic overlap scoring without the final refinement step.
     */
    FAST(MODE.ATOMIC);

    /**
     * Volume overlap scoring mode used by this accuracy level.
     */
    private MODE mode;

    AlignmentAccuracyMode(MODE mode) {
        this.mode = mode;
    }

    /**
     * Returns the volume overlap mode.
     * 
     * @return {@link MODE}
     */
    public MODE getMode() {
        return mode;
    }

}
