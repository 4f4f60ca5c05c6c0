package beldetia.core.builders;

/**
 * Builds an amino acid residue as an abbreviation.
 *
 * @param <A> type identifying the atoms
 * @param <B> type identifying the bonds
 */
public interface AminoAcidBuilder<A, B> extends AbbreviationBuilder<A, B> {

    /** Sets the one-letter code of the residue. */
    void setOneLetterName(String name);

    /** Sets the three-letter code of the residue. */
    void setThreeLetterName(String name);
}
