/*
 * Draws a straight arrow whose shaft is a row of dashes ending in a solid head, and converts
 * itself back into a polyline with end-point head flag 32.
 */
package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

public class DashedArrowRepresentation extends AbstractArrowRepresentation {

    public DashedArrowRepresentation() {

    }

    public DashedArrowRepresentation(MPolyline mpl, MolPainterTransformations transformations) {
        super(mpl, transformations);
    }

    @Override
    public Shape getArrowShape(double scale) {
        if (startPoint == null || endPoint == null) {
            return new Area();
        }
        Path2D arrow = new Path2D.Double();
        double length = startPoint.distance(endPoint);

        // Head triangle, with its base at length minus the scaled head length and its tip at
        // (length, 0).
        arrow.moveTo(length - headLength * scale, (thickness / 2) * scale);
        arrow.lineTo(length - headLength * scale, (thickness / 2) * scale + headWidth / 2 * scale);
        arrow.lineTo(length, 0);
        arrow.lineTo(length - headLength * scale, -(thickness / 2) * scale - headWidth / 2 * scale);
        arrow.closePath();

        double i = 0;

        // A dash starts every scaled head length, each half that long, and the last is cut at the
        // head's base; for length 100, head length 0.6 and scale 20 the step is 12, so dashes
        // start at 0, 12 and so on up to 84, each 6 long except the last, which is cut to 4.
        while (i < length - headLength * scale) {
            double width = Math.min(headLength / 2 * scale, (length - headLength * scale) - i);
            arrow.append(new Rectangle2D.Double(i, -thickness / 2 * scale, width, thickness * scale), false);
            i += headLength * scale;
        }
        return createTransformedShape(arrow);
    }

    @Override
    public MObject getMObject(MolPainterTransformations transformations) {
        MPolyline arrow = new MPolyline(new MPoint(transformations.invTransform(getStartPoint())),
                new MPoint(transformations.invTransform(getEndPoint())));
        arrow.setArrowFlags(1, 32);
        arrow.setArrowWidth(1, headWidth);
        arrow.setArrowLength(1, headLength);
        return arrow;
    }

}
