/*
 * Draws an assigner arrow with one head and converts it back into an MAssigner that carries an
 * order number. getArrowShape lays the outline along the x axis, using the distance from the start
 * point to the end point as its length, and createTransformedShape moves it into place. getMObject
 * rebuilds the model object and reuses the original points when both are set. The stored order is
 * shown one higher by getTextToDisplay, so order 0 appears as "1".
 */
package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;

public class MergeAssignArrowRepresentation extends AbstractArrowRepresentation {

    private int order;

    public MergeAssignArrowRepresentation() {
        super();
        // getLineColor below returns a fixed constant and never reads this field; getMObject is
        // what copies this field onto the exported assigner.
        lineColor = new Color(0, 126, 0);
    }

    public MergeAssignArrowRepresentation(MPolyline mpl, MolPainterTransformations transformations) {
        super(mpl, transformations);
        // The cast means a polyline that is not an MAssigner fails here with a ClassCastException.
        order = ((MAssigner)mpl).getOrder();
    }

    public Shape getArrowShape(double scale) {
        if (startPoint != null && endPoint != null) {
            Path2D arrow = new Path2D.Double();
            double length = startPoint.distance(endPoint);

            // The path starts where the shaft meets the head on the upper edge and runs back to
            // the tail at x=0. It then runs forward along the lower edge and around the head to
            // the tip at (length, 0). With length 100, headLength 10, thickness 2, headWidth 8 and
            // scale 1, the shaft spans x 0 to 90 between y -1 and 1, and the barbs reach y ±5.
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
        // If either point is missing, the method returns an empty Area instead of null, so callers
        // always get a usable shape.
        return new Area();
    }

    public MObject getMObject(MolPainterTransformations transformations) {
        MAssigner arrow;

        // Prefers the untransformed original points and otherwise maps the current graphical
        // points back through invTransform.
        if (originalEndPoint != null && originalStartPoint != null) {
            arrow = new MAssigner(originalStartPoint, originalEndPoint);
        } else {
            arrow = new MAssigner(new MPoint(transformations.invTransform(getStartPoint())),
                                 new MPoint(transformations.invTransform(getEndPoint())));
        }

        // Copying the order keeps the assignment number through the conversion back to the model.
        arrow.setOrder(order);

        if (lineColor != null) {
            arrow.setLineColor(lineColor);
        }

        return arrow;
    }

    @Override
    public boolean isAvailableForReaction() {
        // Unlike the other arrow types in this package, which return true, assigner arrows report
        // themselves as not available for reactions.
        return false;
    }

    public int getOrder() {
        return order;
    }

    public Color getLineColor() {
        return ColorCollection.DARK_GREEN;
    }

    public String getTextToDisplay() {
        return String.valueOf(order + 1);
    }

}
