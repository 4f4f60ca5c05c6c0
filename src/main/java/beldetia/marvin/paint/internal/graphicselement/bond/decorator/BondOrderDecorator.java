/*
 * Draws a small circled number next to each R-group atom of a bond, giving the bond's 1-based
 * position in that atom's bond list. It paints only when ligand order display is on and the
 * document's main molecule is an RgMolecule. For each R-group end, the number is drawn if
 * findRgroupIndex finds that R-group or if undefined ones are allowed. paintOrder places the
 * circle using the bond's ending points and colours it pink and red when the order exceeds the
 * R-group's maximum attachment point order.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.decorator;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

public class BondOrderDecorator extends AbstractBondDecorator {

    @Override
    public boolean isApplicableTo(MolBond bond) {
        // The decorator applies if either end is an R-group atom; decorateBond then checks each
        // end separately.
        return bond.getAtom1().getAtno() == MolAtom.RGROUP
                || bond.getAtom2().getAtno() == MolAtom.RGROUP;
    }

    @Override
    public void decorateBond(MolBond bond, BondConfigurer config, Graphics2D graphics) {
        if (!config.isLigandOrderVisible()) {
            return;
        }
        
        // Colour and font changes go to a copy, so the caller's context is left as it was; the
        // copy is disposed once both ends are handled.
        Graphics2D newGraphics = (Graphics2D) graphics.create();
        MoleculeGraph mol = bond.getParent().getDocument().getMainMoleculeGraph();

        if (mol instanceof RgMolecule) {
            // A non-negative index from findRgroupIndex, or the undefined-ligand setting, lets
            // this end be painted.
            if (bond.getAtom1().getAtno() == MolAtom.RGROUP
                    && (((RgMolecule) mol).findRgroupIndex(bond.getAtom1().getRgroup()) >= 0
                            || config.isLigandOrderVisibleForUndefined())) {
                paintOrder(bond, config, newGraphics, bond.getAtom1());
            }
            if (bond.getAtom2().getAtno() == MolAtom.RGROUP
                    && (((RgMolecule) mol).findRgroupIndex(bond.getAtom2().getRgroup()) >= 0
                            || config.isLigandOrderVisibleForUndefined())) {
                paintOrder(bond, config, newGraphics, bond.getAtom2());
            }
        }
        newGraphics.dispose();
    }
    
    private void paintOrder(MolBond bond, BondConfigurer config, Graphics2D newGraphics, MolAtom atom) {
        // Adds 1 so the first bond in the atom's array is shown as 1. If the bond is absent from
        // the array, indexOf gives -1 and the number shown is 0.
        int order = Arrays.asList(atom.getBondArray()).indexOf(bond) + 1;

        // The cast relies on decorateBond calling this only after its instanceof RgMolecule check.
        RgMolecule rgMolecule =  (RgMolecule)bond.getParent().getDocument().getMainMoleculeGraph();
        int rgOrder = rgMolecule.getMaxAttachmentPointOrder(atom.getRgroup());

        Rectangle2D orderBounds = config.getFontSettings().getBounds(String.valueOf(order), FontType.Small);
        double ascent = config.getFontSettings().getAscent(String.valueOf(order), FontType.Small);
        double descent = config.getFontSettings().getDescent(String.valueOf(order), FontType.Small);

        // The circle radius is half the digits' ascent, and the circle is built around the origin
        // before being moved onto the bond.
        double r = ascent / 2f;
        Shape circle = new Ellipse2D.Double(-r, -r, 2f * r, 2f * r);
        Point2D[] points = config.getEndingPoints(bond);

        // The ending point at this R-group atom is passed first, so the circle is placed relative
        // to this end of the bond.
        if (bond.getAtom1().equals(atom)) {
            circle = getTransformedShapeToThirdWayOnLine(circle, points[0], points[1]);
        } else {
            circle = getTransformedShapeToThirdWayOnLine(circle, points[1], points[0]);
        }

        // Paint white background
        newGraphics.setColor(Color.WHITE);
        // The white fill hides the bond line beneath the number.
        newGraphics.fill(circle);

        // Paint circle
        if(rgOrder < atom.getBondCount() && order > rgOrder) {
            newGraphics.setColor(Color.PINK);
        } else {
            newGraphics.setColor(Color.GRAY);
        }
        newGraphics.draw(circle);

        if(rgOrder < atom.getBondCount() && order > rgOrder) {
            newGraphics.setColor(Color.RED);
        } else {
            newGraphics.setColor(Color.BLACK);
        }
        newGraphics.setFont(config.getFontSettings().getSmallFont());
        // Paint order to the center of the circle
        double orderX = circle.getBounds2D().getCenterX();
        double orderY = circle.getBounds2D().getCenterY();
        // The text is shifted left by half its width. The baseline moves down by (ascent −
        // descent) / 2 to centre the glyphs vertically; ascent 10 and descent 2 put the baseline 4
        // below the centre.
        orderX -= orderBounds.getWidth() / 2f;
        orderY += (ascent - descent) / 2f;

        newGraphics.drawString(String.valueOf(order), (float) orderX, (float) orderY);

    }

}
