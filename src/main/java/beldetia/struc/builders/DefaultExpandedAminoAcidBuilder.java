package beldetia.struc.builders;

import beldetia.core.builders.ExpandedAminoAcidBuilder;
import beldetia.struc.sgroup.AminoAcidSgroup;

/**
 * Builds an amino acid residue, an {@link AminoAcidSgroup}, over atoms of the molecule. Until a
 * label is set, the residue is labelled with its three-letter name, or its one-letter name if it
 * has no other.
 */
public class DefaultExpandedAminoAcidBuilder extends DefaultExpandedAbbreviationBuilder
        implements ExpandedAminoAcidBuilder<Integer, Integer> {

    DefaultExpandedAminoAcidBuilder(DefaultMoleculeBuilder owner, AminoAcidSgroup group) {
        super(owner, group);
    }

    @Override
    public void setOneLetterName(String name) {
        // This uses the same labelling rules as DefaultAminoAcidBuilder. The cast holds because
        // the constructor takes an AminoAcidSgroup.
        DefaultAminoAcidBuilder.setOneLetterName((AminoAcidSgroup) group, name);
    }

    @Override
    public void setThreeLetterName(String name) {
        DefaultAminoAcidBuilder.setThreeLetterName((AminoAcidSgroup) group, name);
    }
}
