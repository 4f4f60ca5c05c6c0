package beldetia.struc.builders;

import beldetia.core.builders.graphical.GraphicalAtomBuilder;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.Font;

/**
 * An atom builder that puts the atom into the atom set of its color and font.
 */
class DefaultGraphicalAtomBuilder extends DefaultAtomBuilder implements GraphicalAtomBuilder<Integer> {

    private final DocumentStyles styles;
    private Color color;
    private Font font;

    DefaultGraphicalAtomBuilder(DefaultMoleculeBuilder owner, DocumentStyles styles) {
        super(owner);
        this.styles = styles;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public void setFont(Font font) {
        this.font = font;
    }

    @Override
    public Integer add() {
        MolAtom a = createAtom();
        // The set is assigned before addAtom, so the atom enters the molecule already styled. An
        // unset color or font reaches atomSet as null.
        a.setSetSeq(styles.atomSet(color, font));
        return owner.addAtom(a);
    }
}
