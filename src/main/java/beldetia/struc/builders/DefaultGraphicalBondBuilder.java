package beldetia.struc.builders;

import beldetia.core.builders.graphical.GraphicalBondBuilder;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.Color;

/**
 * A bond builder that sets the bold or hashed drawing of the bond and puts it into the bond set of
 * its color and thickness.
 */
class DefaultGraphicalBondBuilder extends DefaultBondBuilder implements GraphicalBondBuilder<Integer> {

    private final DocumentStyles styles;
    private DisplayMode mode = DisplayMode.PLAIN;
    /**
     * 0 unless set, and passed to bondSet as it is.
     */
    private double thickness;
    private Color color;

    DefaultGraphicalBondBuilder(DefaultMoleculeBuilder owner, MolAtom atom1, int order1, MolAtom atom2, int order2,
            DocumentStyles styles) {
        super(owner, atom1, order1, atom2, order2);
        this.styles = styles;
    }

    @Override
    public void setDisplayMode(DisplayMode mode) {
        this.mode = mode;
    }

    @Override
    public void setThickness(double thickness) {
        this.thickness = thickness;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    void decorate(MolBond b) {
        // BOLD or HASHED is added to the flags already computed from the bond properties. PLAIN
        // adds nothing.
        if (mode == DisplayMode.BOLD) {
            b.setFlags(b.getFlags() | MolBond.BOLD);
        } else if (mode == DisplayMode.HASHED) {
            b.setFlags(b.getFlags() | MolBond.HASHED);
        }
        // This is called from DefaultBondBuilder.add, before the bond is added to the molecule.
        b.setSetSeq(styles.bondSet(color, thickness));
    }
}
