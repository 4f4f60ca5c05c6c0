package beldetia.core.builders;

/**
 * Builds an S-group over atoms already added to the molecule.
 *
 * @param <A> type identifying the atoms
 * @param <B> type identifying the bonds
 */
public interface SgroupBuilder<A, B> {

    /** Connectivity of the repeating units of a polymer S-group. */
    enum Connectivity {
        /**
         * UNKNOWN is used when the connection between repeating units is not stated as
         * head-to-tail or head-to-head.
         */
        HEAD_TO_TAIL, HEAD_TO_HEAD, UNKNOWN
    }

    /** Puts an atom of the molecule into the group. */
    void addAtom(A atom);

    /**
     * Sets the central atom of a multicenter group.
     *
     * @param atom an atom of the molecule, or null to create a new central atom at the center of
     *        the member atoms added so far
     * @return the central atom
     */
    A setCentralAtom(A atom);

    /** Sets the label (subscript) of the group. */
    void setLabel(String label);

    /** Sets the repeat count of a multiple group. */
    void setRepeatCount(int count);

    /** Sets the connectivity of a polymer group. */
    void setConnectivity(Connectivity connectivity);

    /** Marks the head and tail of a polymer group as flipped (swapped). */
    void setFlipped(boolean flipped);

    /** Sets the two crossing bonds at the head of a polymer group. */
    void setHeadCrossingBonds(B bond1, B bond2);

    /** Sets the two crossing bonds at the tail of a polymer group. */
    void setTailCrossingBonds(B bond1, B bond2);

    /** Creates the builder of data attached to the group. */
    AttachedDataBuilder<A> createAttachedDataBuilder();

    /** Adds the group to the molecule. */
    void add();
}
