/*
 * Draws aromatic ring circles so that they are broken where a bond line crosses them. Ring
 * ellipses come from a ring calculator in graphical coordinates; each bond is intersected with
 * each ellipse, and a small disc around every crossing point is cut out of the clip before the
 * ellipses are drawn. Per-ring line thickness is applied by temporarily changing the wire
 * thickness on the shared painter settings and restoring it after each ellipse is built or drawn.
 * The set of bonds lying in aromatic rings is computed once, in the constructor.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.fontsettings.VectorGraphicsUtil;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.BondGeometry;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.aromatics.AromaticRingCalculations;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.aromatics.RingData;
import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is painter class that handles the painting of the rings in specific aromatic ring styles.
 * This class calculates the crossing points of the rings and the bonds, subtracts small circles around these
 * points from the clip of the given Graphics2D and draws the ellipses.
 *
 */
class AromaticRingPainter {

    private final MoleculeGraph umol;
    private final MolPainterCommon common;
    private final double scale;
    private final GraphicalPointCalculator gpCalc;
    /**
     * Filled once from the ring calculations; isRingBond answers from it.
     */
    private final Set<MolBond> aromaticRingBonds = new HashSet<MolBond>();
    private AromaticRingCalculations ringCalculations = null;
    private final ColorCollection colors;

    public AromaticRingPainter(final MoleculeGraph molg, final MolPainterCommon common, final double scale,
                                final GraphicalPointCalculator gpCalc, final ColorCollection colors) {
        umol = molg;
        this.common = common;
        this.scale = scale;
        this.gpCalc = gpCalc;
        this.colors = colors;
        ringCalculations = new AromaticRingCalculations(molg, colors);
        aromaticRingBonds.addAll(ringCalculations.getAromaticRingBonds());
    }

    /**
     * Paint the rings in specific aromatic ring style to the given Graphics2D.
     *
     * @param graphics the Graphics2D to paint the ellipses to
     * @param collisonDetectionFlatness flatness used when intersecting the ring ellipses with the bonds
     */
    public void paintRings(final Graphics2D graphics, final double collisonDetectionFlatness) {
        // Works on a copy, so the clip and transform changes made here never reach the caller's
        // graphics.
        final Graphics2D g = (Graphics2D) graphics.create();

        List<RingData> rings = ringCalculations.calculateAromaticRingCircles(gpCalc);
        List<Point2D> crossingPoints = calculateCrossingPoints(rings, collisonDetectionFlatness);

        Shape oldClip = g.getClip();
        // When the graphics has no clip, the padded ring bounds serve as the base area, so there
        // is something to subtract the crossing discs from.
        Area newClip = createNewClips(crossingPoints, oldClip != null ? oldClip : getRingsBounds(rings));

        if (VectorGraphicsUtil.isPDFGraphics(g)) {
            //PDF graphics: clip and ellipses are drawn with identity transform
            g.setTransform(new AffineTransform());
        }

        g.setClip(newClip);
        paintRingEllipses(g, rings);
        g.setClip(oldClip);

        g.dispose();
    }

    private void paintRingEllipses(final Graphics2D g, final List<RingData> rings) {
        for (RingData ring : rings) {

            Graphics2D g2 = (Graphics2D) g.create();

            // The previous wire thickness is kept so it can be put back once this ring is drawn;
            // getLineThickness and getEllipseOfRing are read while the ring's own thickness is in
            // effect.
            double oldThickness = setLineThickness(ring);

            g2.setStroke(new BasicStroke((float) getLineThickness()));

            // Selection colour takes priority over the ring's own colour, which takes priority
            // over the foreground.
            setRingColor(ring, g2);

            g2.draw(getEllipseOfRing(ring));
            common.setWireThickness(oldThickness);

            g2.dispose();
        }
    }



    private Shape getRingsBounds(final List<RingData> rings) {
        Area bounds = new Area();
        for (RingData ring : rings) {
            double prevThickness = setLineThickness(ring);
            Rectangle2D r = getEllipseOfRing(ring).getBounds2D();
            double t = getLineThickness();
            // Each ellipse box is grown by the line thickness on every side, so the stroke is not
            // clipped; for example, bounds (10, 10, 30, 30) with t = 2 become (8, 8, 34, 34).
            bounds.add(new Area(new Rectangle2D.Double(r.getX() - t, r.getY() - t,
                    r.getWidth() + 2 * t, r.getHeight() + 2 * t)));
            common.setWireThickness(prevThickness);
        }
        return bounds;
    }

    private Shape getEllipseOfRing(RingData ring) {
        return ring.getEllipse(getSpacingForRingCalculations(), getLineThickness());
    }


    private void setRingColor(final RingData ring, final Graphics2D g2) {
        if (ring.isSelected()) {
            g2.setColor(colors.getSelectionColor());
        } else if (ring.getColor() != null) {
            g2.setColor(ring.getColor());
        } else {
            g2.setColor(colors.getForeground());
        }
    }

    /**
     * Returns the thickness in force before the call, which the caller must restore; a ring
     * without its own thickness leaves the setting unchanged.
     */
    private double setLineThickness(final RingData ring) {
        double prevThickness = common.getWireThickness();
        Double ringThickness = ring.getThickness();
        if (ringThickness != null) {
            common.setWireThickness(ringThickness.doubleValue());
        }
        return prevThickness;
    }

    private List<Point2D> calculateCrossingPoints(final List<RingData> rings, final double collisionDetectionFlatness) {
        List<Point2D> crossingPoints = new ArrayList<Point2D>();
        // Every bond of the molecule is tested against every ring, including the bonds that form
        // the ring.
        for (MolBond b : umol.getBondArray()) {
            crossingPoints.addAll(crossingRing(rings, b, collisionDetectionFlatness));
        }
        return crossingPoints;
    }

    private Area createNewClips(final List<Point2D> crossingPoints, final Shape oldClip) {
        Area newClip = null;
        if (oldClip == null) {
            newClip = new Area();
        } else {
            newClip = new Area(oldClip);
        }
        double thickness = getLineThickness();
        for (Point2D crossingPoint : crossingPoints) {
            // A disc of radius twice the current line thickness is centred on the crossing; with
            // thickness 1.5 it spans 6 units, starting 3 units up and left of the point.
            Area point = new Area(new Ellipse2D.Double(crossingPoint.getX() - thickness*2,
                    crossingPoint.getY() - thickness*2, 4 * thickness, 4 * thickness));
            newClip.subtract(point);
        }
        return newClip;
    }

    private List<Point2D> crossingRing(final List<RingData> rings, MolBond crossingBond, final double collisionDetectionFlatness) {
        List<Point2D> result = new ArrayList<Point2D>();
        DPoint3 p1 = crossingBond.getAtom1().getLocation();
        DPoint3 p2 = crossingBond.getAtom2().getLocation();
        // The line is built from p1 and p2 after calcGP has been applied to them, so it is in the
        // same graphical coordinates as the ellipses.
        gpCalc.calcGP(p1);
        gpCalc.calcGP(p2);
        Line2D line = new Line2D.Double(p1.x, p1.y, p2.x, p2.y);
        for (RingData ring : rings) {
            // Each ring's ellipse is built with that ring's thickness, matching the shape later
            // drawn, so the crossings line up with the drawn circles.
            double prevThickness = setLineThickness(ring);

            Shape ellipse = getEllipseOfRing(ring);
            result.addAll(BondGeometry.getIntersectionPoints(ellipse, line, collisionDetectionFlatness));

            common.setWireThickness(prevThickness);
        }
        return result;
    }

    private double getSpacingForRingCalculations() {
        // Bond spacing enlarged by 1.2 and scaled; for example, spacing 0.18 at scale 20 gives
        // 4.32.
        return common.getBondSpacing() * 1.2 * scale;
    }
    private double getLineThickness() {
        double lineThicknessForScale;
        // Reads the value while holding the lock on the shared settings object, whose wire
        // thickness the methods here change around these calls.
        synchronized(common){
            lineThicknessForScale = common.getLineThicknessForScale(scale);
        }
        return lineThicknessForScale;
    }

    /**
     *
     * @param bond
     *
     * @return True if this bond is in an aromatic ring
     */
    public boolean isRingBond(MolBond bond) {
        // Answers from the set filled in the constructor, so later changes to the molecule are not
        // reflected.
        return aromaticRingBonds.contains(bond);
    }
}
