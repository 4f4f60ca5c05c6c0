package beldetia.core.builders;

import beldetia.core.structure.StructureForBuilder;
import beldetia.struc.SgroupType;

/**
 * Builds a molecule: creates the builders of its atoms, bonds, abbreviated groups and S-groups,
 * each of which adds its piece to the molecule, and finally returns the molecule.
 *
 * @param <A> type identifying the atoms added
 * @param <B> type identifying the bonds added
 */
public interface MoleculeBuilder<A, B> {

    /** Sets the name of the molecule. */
    void setName(String name);

    /** Creates the builder of a new atom. */
    AtomBuilder<A> createAtomBuilder();

    /**
     * Creates the builder of a new abbreviated-group atom standing for the given abbreviation, as
     * returned by {@link AbbreviationBuilder#construct()}.
     */
    AbbreviationAtomBuilder<A> createAbbrevAtomBuilder(StructureForBuilder abbreviation);

    /** Creates the builder of a bond between two atoms added before. */
    BondBuilder<B> createBondBuilder(A atom1, A atom2);

    /**
     * Creates the builder of a bond between an atom and an abbreviated-group atom (either end may
     * be the group atom); the bond is attached to the group at the attachment point of the given
     * order.
     */
    BondBuilder<B> createBondBuilder(A atom1, A atom2, int attachmentOrder);

    /**
     * Creates the builder of a bond between two abbreviated-group atoms, attached at the given
     * attachment points of each.
     */
    BondBuilder<B> createBondBuilder(A abbrev1, int attachmentOrder1, A abbrev2, int attachmentOrder2);

    /** Creates the builder of an abbreviated group whose atoms are already in the molecule. */
    ExpandedAbbreviationBuilder<A, B> createExpandedAbbreviationBuilder();

    /** Creates the builder of an amino acid residue whose atoms are already in the molecule. */
    ExpandedAminoAcidBuilder<A, B> createExpandedAminoAcidBuilder();

    /** Creates the builder of an S-group of the given type. */
    SgroupBuilder<A, B> createSgroupBuilder(SgroupType type);

    /** Returns the molecule built. */
    StructureForBuilder construct();

    /** Creates the builder of data attached to atoms of the molecule (a data S-group). */
    AttachedDataBuilder<A> createAttachedDataBuilder();
}
