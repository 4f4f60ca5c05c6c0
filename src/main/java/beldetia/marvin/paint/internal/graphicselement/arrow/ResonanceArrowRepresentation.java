/*
 * Draws an arrow with a head at each end and converts it back into an MPolyline with head settings
 * at both ends. getArrowShape traces one closed outline with a tip at the origin and another at
 * (length, 0), and createTransformedShape places it along the start-to-end segment. getMObject
 * maps the graphical end points back through invTransform and writes the head width and length for
 * index 1 and index 0, plus flag 1 for index 0.
 */
package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;

public class ResonanceArrowRepresentation extends AbstractArrowRepresentation {

    public ResonanceArrowRepresentation() {
    }

    public ResonanceArrowRepresentation(MPolyline mpl, MolPainterTransformations transformations) {
        super(mpl, transformations);
    }

    public Shape getArrowShape(double scale) {
        // If either point is missing, the method returns an empty Area rather than a partial
        // outline.
        if (startPoint != null && endPoint != null) {
            Path2D arrow = new Path2D.Double();
            double length = startPoint.distance(endPoint);

            // The path goes from the right head's base on the upper edge, left to the left head,
            // around that head's barbs and tip at the origin, and back along the lower edge to the
            // right head. With length 100, headLength 10, thickness 2, headWidth 8 and scale 1,
            // the shaft spans x 10 to 90 and the barbs reach y ±5.
            arrow.moveTo(length - headLength * scale, -thickness / 2.0 * scale);

            arrow.lineTo(headLength * scale, -thickness / 2.0 * scale);
            arrow.lineTo(headLength * scale, -thickness / 2.0 * scale - headWidth / 2.0 * scale);

            arrow.lineTo(0, 0);

            arrow.lineTo(headLength * scale, thickness / 2.0 * scale + headWidth / 2.0 * scale);
            arrow.lineTo(headLength * scale, thickness / 2.0 * scale);
            arrow.lineTo(length - headLength * scale, thickness / 2.0 * scale);
            arrow.lineTo(length - headLength * scale, thickness / 2.0 * scale + headWidth / 2.0 * scale);
            arrow.lineTo(length, 0);
            arrow.lineTo(length - headLength * scale, -thickness / 2.0 * scale - headWidth / 2.0 * scale);
            arrow.closePath();

            return createTransformedShape(arrow);
        }
        return new Area();
    }

    public MObject getMObject(MolPainterTransformations transformations) {
        MPolyline arrow = new MPolyline(new MPoint(transformations.invTransform(getStartPoint())),
                               new MPoint(transformations.invTransform(getEndPoint())));
        arrow.setArrowWidth(1, headWidth);
        arrow.setArrowLength(1, headLength);
        // SingleArrowRepresentation does not set index 0, but here index 0 also gets flag 1 and
        // its own width and length, so the start end carries head settings too.
        arrow.setArrowFlags(0, 1);
        arrow.setArrowWidth(0, headWidth);
        arrow.setArrowLength(0,  headLength);

        return arrow;
    }

    @Override
    public boolean isAvailableForReaction() {
        return true;
    }

}
