/*
 * Draws an equilibrium arrow as two parallel half-headed shafts pointing in opposite directions.
 * It converts itself back into a polyline with head flags at both ends. It reports itself
 * available for reaction, unlike the base class.
 */
package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;

public class EquilibriumArrowRepresentation extends AbstractArrowRepresentation {

    public EquilibriumArrowRepresentation() {
        // Defaults for the no-argument constructor; the polyline constructor takes the head sizes
        // from the polyline instead.
        headLength = 0.15;
        headWidth = 0.2;
    }

    public EquilibriumArrowRepresentation(MPolyline mpl, MolPainterTransformations transformations) {
        super(mpl, transformations);
    }

    @Override
    public Shape getArrowShape(double scale) {
        if (startPoint == null || endPoint == null) {
            return new Area();
        }
        // Thickness divided by cos 45°, about 1.414 times thickness; it pulls the outer edge of
        // the shaft back from the tip.
        double headThickness = thickness / Math.cos(Math.PI / 4);
        double length = startPoint.distance(endPoint);

        Path2D arrow = new Path2D.Double();
        // The upper shaft lies between y = -2·thickness and -thickness, with one barb on its outer
        // side that reaches back three head lengths from the tip at (length, -thickness).
        arrow.moveTo(length - 2 * headThickness * scale, -2 * thickness * scale);
        arrow.lineTo(0, -2 * thickness * scale);
        arrow.lineTo(0, -thickness * scale);
        arrow.lineTo(length, -thickness * scale);
        arrow.lineTo(length - 3 * headLength * scale, -(4 * thickness * scale + headWidth * scale));
        arrow.lineTo(length - 3 * headLength * scale, -(3 * thickness * scale + headWidth * scale));
        arrow.closePath();
        // A copy turned half a turn about the midpoint forms the lower shaft, pointing back toward
        // the start.
        arrow.append(arrow.createTransformedShape(AffineTransform.getRotateInstance(Math.PI, length / 2, 0)), false);

        return createTransformedShape(arrow);
    }

    @Override
    public MObject getMObject(MolPainterTransformations transformations) {
        MPolyline arrow = new MPolyline(new MPoint(transformations.invTransform(getStartPoint())),
                new MPoint(transformations.invTransform(getEndPoint())));
        arrow.setArrowFlags(1, 16);
        // Both ends get the fixed head width 0.2 and length 0.15, and the start point gets flag 1
        // alongside the end-point flag 16.
        arrow.setArrowWidth(1, 0.2);
        arrow.setArrowLength(1, 0.15);
        arrow.setArrowFlags(0, 1);
        arrow.setArrowWidth(0, 0.2);
        arrow.setArrowLength(0, 0.15);

        return arrow;
    }

    @Override
    public boolean isAvailableForReaction() {
        return true;
    }

}
