/*
 * Draws a retrosynthetic arrow, two parallel shaft lines ending in an open chevron, and converts
 * it to an MPolyline with flag 8 on the end point. getArrowShape builds the upper half as one
 * closed outline, appends its mirror image across the x axis, and lets createTransformedShape
 * place the combined path. getMObject writes fixed head sizes rather than the fields. The default
 * constructor sets the head to 0.14 long and 0.2 wide, which are the same figures getMObject
 * writes.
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

public class RetrosyntheticArrowRepresentation extends AbstractArrowRepresentation {
    public RetrosyntheticArrowRepresentation() {
        headLength = 0.14;
        headWidth = 0.2;
    }

    public RetrosyntheticArrowRepresentation(MPolyline mpl, MolPainterTransformations transformations) {
        super(mpl, transformations);
    }

    public Shape getArrowShape(double scale) {
        if (startPoint != null && endPoint != null) {
            // headThickness is thickness divided by cos(45°), about 1.414 times thickness; with
            // thickness 0.1 it is about 0.141.
            double headThickness = thickness / Math.cos(Math.PI / 4.0);
            double length = startPoint.distance(endPoint);
            Path2D arrow = new Path2D.Double();

            // The upper line lies between y = -2·thickness·scale and y = -thickness·scale and
            // bends down to the tip at (length, 0). The barb runs back 3·headLength·scale from the
            // tip. With thickness 0.1, headLength 0.14, headWidth 0.2 and scale 1, the barb ends
            // near x = length − 0.42, between y -0.6 and about -0.459.
            arrow.moveTo(length - headThickness * 2.4 * scale, -thickness * 2.0 * scale);

            arrow.lineTo(0, -thickness * 2.0 * scale);
            arrow.lineTo(0, -thickness * scale);
            arrow.lineTo(length - headThickness * 1.8 * scale, -thickness * scale);

            arrow.lineTo(length - headThickness * scale, 0);
            arrow.lineTo(length, 0);

            arrow.lineTo(length - headLength * 3.0 * scale, -(thickness * 4.0 * scale + headWidth * scale));
            arrow.lineTo(length - headLength * 3.0 * scale, -(thickness * 4.0 * scale + headWidth * scale) + headThickness * scale);
            arrow.closePath();
            // mirror the upper half to get the double-lined arrow
            arrow.append(arrow.createTransformedShape(AffineTransform.getScaleInstance(1, -1)), false);

            return createTransformedShape(arrow);
        }
        return new Area();
    }

    public MObject getMObject(MolPainterTransformations transformations) {
        MPolyline arrow = new MPolyline(new MPoint(transformations.invTransform(getStartPoint())),
                               new MPoint(transformations.invTransform(getEndPoint())));

        // our custom flag refers to the retrosynthetic arrow
        arrow.setArrowFlags(1, 8);
        // These fixed values are written whatever headWidth and headLength hold, so an instance
        // built from a polyline with other head sizes still exports 0.2 and 0.14.
        arrow.setArrowWidth(1, 0.2);
        arrow.setArrowLength(1, 0.14);
        // Index 0 also gets flag 1 and head sizes, as in the resonance arrow, while index 1 keeps
        // the custom flag set above.
        arrow.setArrowFlags(0, 1);
        arrow.setArrowWidth(0, 0.2);
        arrow.setArrowLength(0, 0.14);

        return arrow;
    }

    @Override
    public boolean isAvailableForReaction() {
        return true;
    }

}
