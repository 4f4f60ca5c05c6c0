package beldetia.marvin.paint.internal.graphicselement.bond.decorator;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Base of the bond decorators, with the placement of a mark along the bond.
 */
public abstract class AbstractBondDecorator implements BondDecorator {

    /**
     * @param shape a mark centred on the origin
     * @return the mark moved to the point a third of the way from the first point to the second
     */
    public Shape getTransformedShapeToThirdWayOnLine(Shape shape, Point2D from, Point2D to) {
        // One third of the way from the first point, e.g. from (0,0) to (9,3) gives (3,1). The
        // mark is moved only, not rotated.
        double x = from.getX() + (to.getX() - from.getX()) / 3.0;
        double y = from.getY() + (to.getY() - from.getY()) / 3.0;
        return AffineTransform.getTranslateInstance(x, y).createTransformedShape(shape);
    }
}
