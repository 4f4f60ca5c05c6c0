/*
 * Draws a straight arrow with two crossing bars at its middle, and converts itself back into a
 * polyline whose end-point head flag is 64, the flag the factory maps to this class.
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
import java.awt.geom.Rectangle2D;

public class CrossedArrowRepresentation extends AbstractArrowRepresentation {

    public CrossedArrowRepresentation() {

    }

    public CrossedArrowRepresentation(MPolyline mpl, MolPainterTransformations transformations) {
        super(mpl, transformations);
    }

    @Override
    public Shape getArrowShape(double scale) {
        // With an endpoint missing, an empty area is returned, so nothing is painted.
        if (startPoint == null || endPoint == null) {
            return new Area();
        }
        Path2D arrow = new Path2D.Double();
        double length = startPoint.distance(endPoint);
        // The outline runs from the shaft top back to the origin, down the shaft, out to the lower
        // barb, to the tip at (length, 0) and back along the upper barb; sizes are scaled, while
        // length is already in view units.
        arrow.moveTo(length - headLength * scale, -thickness / 2 * scale);
        arrow.lineTo(0, -thickness / 2 * scale);
        arrow.lineTo(0, thickness / 2 * scale);
        arrow.lineTo(length - headLength * scale, thickness / 2 * scale);
        arrow.lineTo(length - headLength * scale, thickness / 2 * scale + headWidth / 2 * scale);
        arrow.lineTo(length, 0);
        arrow.lineTo(length - headLength * scale, -thickness / 2 * scale - headWidth / 2 * scale);
        arrow.closePath();

        // Each bar is twice crossLength long, and crossLength is capped at a sixth of the arrow
        // length; for length 60 and scale 20, crossLength is min(10, 17.5) = 10, so each bar is 20
        // long.
        double crossLength = Math.min(length / 6, 0.875 * scale);
        Path2D cross = new Path2D.Double(new Rectangle2D.Double(length / 2 - crossLength, -thickness / 2 * scale,
                crossLength * 2, thickness * scale));
        // The bar is turned 45 degrees about the arrow's midpoint, then a copy is turned a further
        // 90 degrees, which forms the X.
        cross = new Path2D.Double(cross.createTransformedShape(AffineTransform.getRotateInstance(Math.PI / 4,
                length / 2, 0)));
        arrow.append(cross, false);
        cross = new Path2D.Double(cross.createTransformedShape(AffineTransform.getRotateInstance(Math.PI / 2,
                length / 2, 0)));
        arrow.append(cross, false);

        return createTransformedShape(arrow);
    }

    @Override
    public MObject getMObject(MolPainterTransformations transformations) {
        // The view points go back through the inverse transformation to document coordinates.
        MPolyline arrow = new MPolyline(new MPoint(transformations.invTransform(getStartPoint())),
                new MPoint(transformations.invTransform(getEndPoint())));
        arrow.setArrowFlags(1, 64);
        arrow.setArrowWidth(1, headWidth);
        arrow.setArrowLength(1, headLength);

        return arrow;
    }

}
