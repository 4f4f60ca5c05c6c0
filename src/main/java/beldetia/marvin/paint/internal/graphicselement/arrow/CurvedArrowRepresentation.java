/*
 * Draws a curved arrow as a circular band from start to end with a triangular head at the end. It
 * converts itself back into a polyline with end-point head flag 128 and the same arc angle.
 */
package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class CurvedArrowRepresentation extends AbstractArrowRepresentation {

    /**
     * Arc extent in degrees as passed to Arc2D; a negative value also flips the head rotation
     * below. It stays 90 for the no-argument constructor.
     */
    private double angle = 90;

    public CurvedArrowRepresentation() {

    }

    public CurvedArrowRepresentation(MPolyline mpl, MolPainterTransformations transformations) {
        super(mpl, transformations);
        angle = mpl.getArcAngle();
    }

    @Override
    public Shape getArrowShape(double scale) {
        if (startPoint == null || endPoint == null) {
            return new Area();
        }
        double length = startPoint.distance(endPoint);
        // The arc is built in the template frame, from the origin to (length, 0), and its radius
        // is the distance from the computed centre to the origin.
        DPoint3 center = MPolyline.getArcCenter(new DPoint3(), new DPoint3(length, 0, 0), angle);
        double r = center.toPoint2D().distance(new Point2D.Double());
        // Direction from the centre to the end point in Arc2D's angle convention, where y is
        // flipped; the arc starts there and sweeps by angle.
        double startAngle = Math.atan2(center.y - 0, length - center.x);

        Arc2D arc = new Arc2D.Double(center.x - r, center.y - r, 2 * r, 2 * r, startAngle * 180 / Math.PI, angle,
                Arc2D.CHORD);

        // The inner arc is thickness smaller in radius, so subtracting it from the outer one
        // leaves a band of that thickness.
        Arc2D arc2 = new Arc2D.Double(center.x - r + thickness * scale, center.y - r + thickness * scale,
                2 * (r - thickness * scale), 2 * (r - thickness * scale), startAngle * 180 / Math.PI, angle, Arc2D.CHORD);

        // Clearing the strip along the baseline between the endpoints removes what the two chords
        // leave there, so only the curved band remains.
        Rectangle2D clip = new Rectangle2D.Double(0, -thickness * scale, length, 2 * thickness * scale);
        Area area = new Area(arc);
        area.subtract(new Area(arc2));
        area.subtract(new Area(clip));

        Path2D head = new Path2D.Double();
        head.moveTo(length - thickness * scale - headLength * scale, -headWidth * scale / 2 - thickness * scale);
        head.lineTo(length, 0);
        head.lineTo(length - headLength * scale - thickness * scale, headWidth * scale / 2 + thickness * scale);
        head.closePath();
        // The head is rotated about the tip from the x axis toward the arc's end, using
        // startAngle, and a negative arc angle turns it a further half turn; only 95 percent of
        // this rotation is applied below.
        double headRotateAngle = (Math.PI - startAngle) - Math.PI / 2;
        if (angle < 0) {
            headRotateAngle -= Math.PI;
        }
        AffineTransform headRotate = AffineTransform.getRotateInstance(headRotateAngle * 0.95, length, 0);
        area.add(new Area(head.createTransformedShape(headRotate)));

        // The combined area becomes a path so the shared rotation and translation can be applied.
        Path2D arrow = new Path2D.Double(area);
        return createTransformedShape(arrow);
    }

    @Override
    public MObject getMObject(MolPainterTransformations transformations) {
        MPolyline arrow = new MPolyline(new MPoint(transformations.invTransform(getStartPoint())),
                new MPoint(transformations.invTransform(getEndPoint())));
        arrow.setArrowWidth(1, headWidth);
        arrow.setArrowLength(1, headLength);
        arrow.setArrowFlags(1, 128);
        // The arc angle is written as the angle read from the source polyline.
        arrow.setArcAngle(angle);

        return arrow;
    }

}
