package beldetia.struc.builders;

import beldetia.core.builders.AminoAcidBuilder;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AminoAcidSgroup;

/**
 * Builds an amino acid residue as an {@link AminoAcidSgroup} abbreviation. Until a label is set,
 * the residue is labelled with its three-letter name, or its one-letter name if it has no other.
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
        // The cast holds because the constructor always supplies an AminoAcidSgroup.
        setOneLetterName((AminoAcidSgroup) group, name);
    }

    @Override
    public void setThreeLetterName(String name) {
        setThreeLetterName((AminoAcidSgroup) group, name);
    }

    /** Sets the one-letter name, and the label if the residue has none. */
    static void setOneLetterName(AminoAcidSgroup sg, String name) {
        sg.setOneLetterName(name);
        // The one-letter name fills only an empty label. An existing label, including a
        // three-letter name, is kept.
        if (sg.getSubscript().isEmpty()) {
            sg.setSubscript(name);
        }
    }

    /** Sets the three-letter name, and the label if it is empty or the one-letter name. */
    static void setThreeLetterName(AminoAcidSgroup sg, String name) {
        String label = sg.getSubscript();
        // A label equal to the one-letter name gives way to the three-letter name. Any other
        // non-empty label, such as one set by setLabel, is kept.
        if (label.isEmpty() || label.equals(sg.getOneLetterName())) {
            sg.setSubscript(name);
        }
        sg.setThreeLetterName(name);
    }
}
