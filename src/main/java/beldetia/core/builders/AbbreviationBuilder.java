package beldetia.core.builders;

import beldetia.core.structure.StructureForBuilder;

/**
 * Builds an abbreviation (a superatom group) from its atoms and bonds. {@link #construct()}
 * returns a molecule holding the group, to be placed into a molecule with
 * {@link MoleculeBuilder#createAbbrevAtomBuilder(StructureForBuilder)}.
 *
 * @param <A> type identifying the atoms
 * @param <B> type identifying the bonds
 */
public interface AbbreviationBuilder<A, B> extends MoleculeBuilder<A, B> {

    /** Sets the label of the group. */
    void setLabel(String label);

    /**
     * Makes an atom of the group an attachment point of the given order.
     *
     * @return the builder of the leaving group of that attachment point (used only if its
     *         {@code add()} is called)
     */
    LeavingGroupBuilder createAttachment(A atom, int order);
}
