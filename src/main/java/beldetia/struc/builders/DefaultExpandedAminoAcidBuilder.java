package beldetia.struc.builders;

import beldetia.core.builders.ExpandedAminoAcidBuilder;
import beldetia.struc.sgroup.AminoAcidSgroup;

/**
 * Builds an amino acid residue, an {@link AminoAcidSgroup}, over atoms of the molecule.
 */
public class DefaultExpandedAminoAcidBuilder extends DefaultExpandedAbbreviationBuilder
        implements ExpandedAminoAcidBuilder<Integer, Integer> {

    DefaultExpandedAminoAcidBuilder(DefaultMoleculeBuilder owner, AminoAcidSgroup group) {
        super(owner, group);
    }

    @Override
    public void setOneLetterName(String name) {
        ((AminoAcidSgroup) group).setOneLetterName(name);
    }

    @Override
    public void setThreeLetterName(String name) {
        ((AminoAcidSgroup) group).setThreeLetterName(name);
    }
}
