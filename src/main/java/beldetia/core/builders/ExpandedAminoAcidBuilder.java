package beldetia.core.builders;

/**
 * Builds an amino acid residue over atoms already added to the molecule.
 *
 * @param <A> type identifying the atoms
 * @param <B> type identifying the bonds
 */
public interface ExpandedAminoAcidBuilder<A, B> extends ExpandedAbbreviationBuilder<A, B> {

    /** Sets the one-letter code of the residue. */
    void setOneLetterName(String name);

    /** Sets the three-letter code of the residue. */
    void setThreeLetterName(String name);
}
