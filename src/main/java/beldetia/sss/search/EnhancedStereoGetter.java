package beldetia.sss.search;

/**
 * Gives the enhanced stereo group of the atoms of a search structure (inner indexes).
 */
public abstract class EnhancedStereoGetter {

    /**
     * Indexes are inner indexes of the search structure.
     */
    public abstract EnhancedStereoGroup getStereoGroup(int innerIndex);

    /** The inner indexes of the atoms of the group. */
    public abstract int[] getStereoGroupMembers(EnhancedStereoGroup group);
}
