package beldetia.marvin.paint.internal.graphicselement.bond.decorator;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

import java.awt.Graphics2D;

/**
 * Draws extra marks on a bond after the bond itself.
 */
public interface BondDecorator {

    /** @return true if this decorator marks the bond */
    boolean isApplicableTo(MolBond bond);

    /** Draws the marks of the bond. */
    void decorateBond(MolBond bond, BondConfigurer config, Graphics2D graphics);
}
