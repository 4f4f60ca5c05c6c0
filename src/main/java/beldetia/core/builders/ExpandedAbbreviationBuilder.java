package beldetia.core.builders;

/**
 * Builds an abbreviation (a superatom group) over atoms already added to the molecule; the group
 * is added expanded.
 *
 * @param <A> type identifying the atoms
 * @param <B> type identifying the bonds
 */
public interface ExpandedAbbreviationBuilder<A, B> {

    /** Sets the label of the group. */
    void setLabel(String label);

    /**
     * Puts an atom of the molecule into the group.
     *
     * @return the atom, as to be given to {@link #createAttachment(Object, int)}
     */
    A addAtom(A atom);

    /**
     * Makes an atom of the group an attachment point of the given order.
     *
     * @return the builder of the leaving group of that attachment point
     */
    LeavingGroupBuilder createAttachment(A atom, int order);

    /** Creates the builder of data attached to the group. */
    AttachedDataBuilder<A> createAttachedDataBuilder();

    /** Adds the group to the molecule. */
    void add();
}
