/*
 * Holds the state shared by arrow representations: start and end points in view coordinates, the
 * matching document points, head size, line thickness, color and control points. The polyline
 * constructor fills these from a model polyline through the view transformations. Subclasses build
 * their outline along the positive x axis starting at the origin, then call createTransformedShape
 * to turn it toward the end point and move it to the start point.
 */
package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractArrowRepresentation implements ArrowRepresentation {

    protected Point2D startPoint;
    protected Point2D endPoint;
    protected MPoint originalStartPoint;
    protected MPoint originalEndPoint;
    /**
     * These defaults hold only for the no-argument constructor; the polyline constructor
     * overwrites them with the head length and width at index 1 and the line thickness.
     */
    protected double headLength = 0.6;
    protected double headWidth = 0.4;
    protected double thickness = 0.0625;
    protected Color lineColor;
    protected List<Point2D> controlPoints = new LinkedList<>();

    public AbstractArrowRepresentation() {

    }

    public AbstractArrowRepresentation(MPolyline mpl, MolPainterTransformations transformations) {
        headLength = mpl.getArrowLength(1);
        headWidth = mpl.getArrowWidth(1);
        thickness = mpl.getThickness();
        // Points 0 and 1 are taken as start and end, so the polyline must have at least two
        // points.
        startPoint = transformations.transform(mpl.getPoints()[0].getLocation());
        endPoint = transformations.transform(mpl.getPoints()[1].getLocation());
        originalStartPoint = mpl.getPoints()[0];
        originalEndPoint = mpl.getPoints()[1];
        lineColor = mpl.getLineColor();
        // Every point reference of the polyline becomes a control point in view coordinates, and
        // ArrowPainter reads the third of them to place the label.
        for (int i = 0; i < mpl.getPointRefCount(); i++) {
            MPoint mp = mpl.getPointRef(i, null);
            DPoint3 p = new DPoint3(mp.getLocation());
            controlPoints.add(transformations.transform(p));
        }
    }

    protected final Shape createTransformedShape(Path2D s) {
        // Angle of the start-to-end direction; for a start at (0,0) and an end at (0,10), theta is
        // π/2, so the template's x axis is turned onto the y axis.
        double theta = Math.atan2(endPoint.getY() - startPoint.getY(), endPoint.getX() - startPoint.getX());
        AffineTransform transformation = AffineTransform.getRotateInstance(theta, 0, 0);
        // Pre-concatenating applies the rotation first and the translation second, so the template
        // turns about the origin before it is moved to the start point.
        transformation.preConcatenate(AffineTransform.getTranslateInstance(startPoint.getX(), startPoint.getY()));
        return s.createTransformedShape(transformation);
    }

    @Override
    public final boolean isDefined() {
        // The no-argument constructors leave both points null until the setters are called.
        return startPoint != null && endPoint != null;
    }

    @Override
    public final void setStartPoint(Point2D point) {
        this.startPoint = point;
    }

    @Override
    public final void setEndPoint(Point2D point) {
        this.endPoint = point;
    }

    @Override
    public final Point2D getStartPoint() {
        if (startPoint == null) {
            return null;
        }
        // A new point is returned, so callers cannot move the stored one through it.
        return new Point2D.Double(startPoint.getX(), startPoint.getY());
    }

    @Override
    public final Point2D getEndPoint() {
        if (endPoint == null) {
            return null;
        }
        return new Point2D.Double(endPoint.getX(), endPoint.getY());
    }

    @Override
    public List<Point2D> getControlPoints() {
        // The stored list itself is returned, so callers' changes affect this representation.
        return controlPoints;
    }
    
    @Override
    public boolean isAvailableForReaction() {
        // Only subclasses that override this, such as the equilibrium arrow, report true.
        return false;
    }

    @Override
    public Color getLineColor() {
        return lineColor;
    }
    
    @Override
    public String getTextToDisplay() {
        return "";
    }

}
