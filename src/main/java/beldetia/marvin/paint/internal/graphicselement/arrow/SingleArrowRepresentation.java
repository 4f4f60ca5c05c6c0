/*
 * Draws a plain one-headed arrow and converts it back into an MPolyline. getArrowShape outlines
 * the shaft and head along the x axis, taking the length from the start-to-end distance, and
 * createTransformedShape positions the outline. getMObject maps the graphical end points back
 * through invTransform and sets the head width and length only at index 1.
 */
package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;

public class SingleArrowRepresentation extends AbstractArrowRepresentation {

    public SingleArrowRepresentation() {
        super();
    }

    public SingleArrowRepresentation(MPolyline mpl, MolPainterTransformations transformations) {
        super(mpl, transformations);
    }

    public Shape getArrowShape(double scale) {
        if (startPoint != null && endPoint != null) {
            Path2D arrow = new Path2D.Double();
            double length = startPoint.distance(endPoint);

            // Only the head size and thickness are multiplied by scale, because length is already
            // a graphical distance. If length is less than headLength·scale, the head base falls
            // at a negative x, behind the tail.
            arrow.moveTo(length - headLength * scale, -thickness / 2.0 * scale);

            arrow.lineTo(0, -thickness / 2.0 * scale);
            arrow.lineTo(0, thickness / 2.0 * scale);
            arrow.lineTo(length - headLength * scale, thickness / 2.0 * scale);

            arrow.lineTo(length - headLength * scale, thickness / 2.0 * scale + headWidth / 2.0 * scale);
            arrow.lineTo(length, 0);
            arrow.lineTo(length - headLength * scale, -thickness / 2.0 * scale - headWidth / 2.0 * scale);
            arrow.closePath();

            return createTransformedShape(arrow);
        }
        // If either point is missing, the method returns an empty Area rather than null.
        return new Area();
    }

    public MObject getMObject(MolPainterTransformations transformations) {
        MPolyline arrow = new MPolyline(new MPoint(transformations.invTransform(getStartPoint())),
                               new MPoint(transformations.invTransform(getEndPoint())));
        // The resonance and retrosynthetic arrows also write flags and head sizes for index 0;
        // this arrow writes no flag and sets head sizes only for index 1.
        arrow.setArrowWidth(1, headWidth);
        arrow.setArrowLength(1, headLength);

        return arrow;
    }

    @Override
    public boolean isAvailableForReaction() {
        return true;
    }

}
