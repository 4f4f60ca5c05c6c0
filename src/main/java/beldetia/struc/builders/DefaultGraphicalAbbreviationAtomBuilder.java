package beldetia.struc.builders;

import beldetia.core.builders.graphical.GraphicalAbbreviationAtomBuilder;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Color;
import java.awt.Font;

/**
 * An abbreviated-group atom builder that puts the superatom into the atom set of its color and
 * font.
 */
class DefaultGraphicalAbbreviationAtomBuilder extends DefaultAbbreviationAtomBuilder
        implements GraphicalAbbreviationAtomBuilder<Integer> {

    private final DocumentStyles styles;
    private Color color;
    private Font font;

    DefaultGraphicalAbbreviationAtomBuilder(DefaultMoleculeBuilder owner, Molecule group, DocumentStyles styles) {
        super(owner, group);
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
        // place adds the superatom to the molecule. Its atom set is then chosen from color and
        // font, and null values are passed on as they are.
        SgroupAtom sa = place();
        sa.setSetSeq(styles.atomSet(color, font));
        return owner.register(sa);
    }
}
