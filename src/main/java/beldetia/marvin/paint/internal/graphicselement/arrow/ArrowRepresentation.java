/*
 * Common view of an arrow for painting and editing. It supplies a scaled shape, its endpoints,
 * control points, color and label. getMObject turns it back into a document object using the view
 * transformations.
 */
package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MObject;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.List;

public interface ArrowRepresentation {

    public Shape getArrowShape(double scale);

    public boolean isDefined();

    public void setStartPoint(Point2D point);

    public void setEndPoint(Point2D point);

    public Point2D getStartPoint();

    public Point2D getEndPoint();

    public MObject getMObject(MolPainterTransformations transformations);

    public List<Point2D> getControlPoints();
    
    public boolean isAvailableForReaction();
    
    public Color getLineColor();
    
    public String getTextToDisplay();
}
