package beldetia.struc.builders;

import beldetia.core.builders.AminoAcidBuilder;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AminoAcidSgroup;

/**
 * Builds an amino acid residue as an {@link AminoAcidSgroup} abbreviation.
 */
class DefaultAminoAcidBuilder extends DefaultAbbreviationBuilder implements AminoAcidBuilder<Integer, Integer> {

    DefaultAminoAcidBuilder() {
        this(new Molecule());
    }

    private DefaultAminoAcidBuilder(Molecule m) {
        super(m, new AminoAcidSgroup(m));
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
