/*
 * Fills a bond shape on a copy of the graphics; a GradientPaint is replaced by its two flat
 * colors, the second over the whole shape and the first only where the shape lies inside a circle
 * around the first end point.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.paint.strategies;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

/**
 * For gradient unsupported cases, we need to do simple gradient casting.
 */
public class GradientUnsupportedPaintStrategy implements PaintStrategy {

	@Override
	public void execute(Graphics graphics, Shape shape, Point2D[] endpoints, Paint paint) {
		Graphics2D g2d = (Graphics2D) graphics.create();
        if (paint instanceof GradientPaint) {
        	Color c1 = ((GradientPaint) paint).getColor1();
        	Color c2 = ((GradientPaint) paint).getColor2();
        	// The circle's radius is half the bond length, so for end points (0,0) and (10,0) the
        	// first color covers the part of the shape within 5 units of (0,0), roughly its first
        	// half.
        	double distance = endpoints[0].distance(endpoints[1]);
        	g2d.setPaint(c2);
        	g2d.fill(shape);
        	double r = distance / 2;
        	g2d.setClip(new Ellipse2D.Double(endpoints[0].getX() - r, endpoints[0].getY() - r, 2 * r, 2 * r));
        	g2d.setPaint(c1);
        	g2d.fill(shape);
        } else {
        	g2d.setPaint(paint);
        	g2d.fill(shape);
        }
        g2d.dispose();
	}
	
}
