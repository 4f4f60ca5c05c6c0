package beldetia.core.builders;

import beldetia.core.structure.MarkushStructureForBuilder;

/**
 * Builds a Markush structure: a root structure, given when the builder is created, and the
 * members of its R-group definitions.
 *
 * @param <A> type identifying the atoms
 * @param <B> type identifying the bonds
 */
public interface MarkushStructureBuilder<A, B> {

    /** Sets the name of the structure. */
    void setName(String name);

    /**
     * Creates the builder of a new member of the R-group definition of the given number; the
     * member is added when that builder's {@code construct()} is called.
     */
    MoleculeBuilder<A, B> createRgroupMemberBuilder(int rgroupId);

    /** Returns the Markush structure built. */
    MarkushStructureForBuilder construct();

    /**
     * Sets the R-logic of the R-group definition of the given number, after its members were
     * built: its occurrence (e.g. "&gt;0", "" for any), whether the R sites left unfilled take
     * hydrogen, and the definition it depends on (0 for none).
     */
    void setRlogic(int rgroupId, String occurrence, boolean restH, int ifThenRgroupId);
}
