package beldetia.marvin.paint.internal.graphicselement.bond.paint.strategies;

import java.awt.Graphics;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * Fills a bond's shape with its paint on a kind of graphics.
 */
public interface PaintStrategy {

    /** Fills the shape, whose bond runs between the end points, with the paint. */
    void execute(Graphics graphics, Shape shape, Point2D[] endpoints, Paint paint);
}
