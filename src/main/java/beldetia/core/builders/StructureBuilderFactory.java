package beldetia.core.builders;

import beldetia.core.structure.StructureForBuilder;

/**
 * Creates the builders of the structures an importer reads.
 *
 * @param <A> type identifying the atoms
 * @param <B> type identifying the bonds
 */
public interface StructureBuilderFactory<A, B> {

    /** Creates the builder of a molecule. */
    MoleculeBuilder<A, B> createMoleculeBuilder();

    /** Creates the builder of a reaction. */
    ReactionBuilder<A, B> createReactionBuilder();

    /**
     * Creates the builder of a Markush structure.
     *
     * @param root the root structure, as constructed by a molecule or reaction builder
     */
    MarkushStructureBuilder<A, B> createMarkushStructureBuilder(StructureForBuilder root);

    /** Creates the builder of an abbreviation. */
    AbbreviationBuilder<A, B> createAbbreviationBuilder();

    /** Creates the builder of an amino acid residue abbreviation. */
    AminoAcidBuilder<A, B> createAminoAcidBuilder();
}
