/*
 * Paints a rounded rectangle given by four corner points in one of three ways, picked from where
 * those points land after the transform. If edge 0–1 is horizontal, a plain RoundRectangle2D is
 * filled and outlined. If the corners form a right angle that is merely rotated, the graphics
 * context is rotated and the same rectangle is drawn. Otherwise the shape is drawn as a skewed
 * parallelogram: paint3DArc traces each corner arc and straight lines join their ends, while
 * fillRoundRect3D and create3DArc build the fill from the same arc geometry.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MRoundedRectangle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;

/**
 * Repaints one {@link MRoundedRectangle rounded rectangle} object.
 */

public class MRoundedRectanglePainter extends MRectanglePainter {
	
	@Override
	public void paint(MObject object, Graphics2D g, CTransform3D transform, MolPainterCommon common, boolean isFocused, Color defaultColor, Color selectedColor, Color focusColor) {
		MRoundedRectangle mrr = (MRoundedRectangle)object;
		CTransform3D shapeTransform = convertTransform(mrr, transform, true);
		Color bg = mrr.getBackground();
		Color oldcolor = g.getColor();
		
		// After this loop p still holds corner 3's screen location, which the rotated-case test
		// below measures from.
		double[] x = new double[4];
		double[] y = new double[4];
		DPoint3 p = new DPoint3(0, 0, 0);
		for (int i = 0; i < 4; i++) {
			MPoint mp = mrr.getPoint(i);
			mp.getLocation(p, shapeTransform);
			x[i] = p.x;
			y[i] = p.y;
		}
		
		// Corners 0 and 2 are opposite, so their deltas give the full width and height whenever
		// the shape is axis aligned.
		double w = Math.abs(x[2]-x[0]);
		double h = Math.abs(y[2]-y[0]);
		
		// Edge 0–1 is horizontal, so the rectangle is axis aligned and only the corner with the
		// smallest x and y is needed as its origin.
		if (y[0] == y[1]) {
			int i = 0;
			
			// Example: corners (10,0),(0,0),(0,5),(10,5) give x1<x0 and y3>y0, so i becomes 1, the
			// corner at (0,0).
			if (x[1] < x[0] && y[3] > y[0]) {
				i = 1;
			}
			if (x[1] > x[0] && y[3] < y[0]) {
				i = 3;
			}
			if (x[1] < x[0] && y[3] < y[0]) {
				i = 2;
			}
			
			if (bg != null && mrr.hasFace()) {
				g.setColor(bg);
				// The arc sizes are multiplied by 50 here to give RoundRectangle2D its corner arc
				// diameters.
				g.fill(new RoundRectangle2D.Double (x[i], y[i], w, h, mrr.getArcWidth()*50, mrr.getArcHeight()*50));
			}
			
			
			if (mrr.hasOutline()) {
				Color lc = mrr.isSelected() ? selectedColor : mrr.getLineColor();
				if (lc == null) {
					lc = defaultColor;
				}
				
				g.setColor(lc);
				// The pen width scales with the transform, so zooming thickens the outline.
				double strokew = mrr.getThickness()*Math.abs(shapeTransform.getScale());
				Stroke stroke = new BasicStroke((float) strokew, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
				Stroke oldstroke = g.getStroke();
				g.setStroke(stroke);
				g.draw(new RoundRectangle2D.Double (x[i], y[i], w, h, mrr.getArcWidth()*50, mrr.getArcHeight()*50));
				g.setStroke(oldstroke);
			}
		}
		
		else {
			double[] ax = new double[4];
			double[] ay = new double[4];
			
			// Finds the topmost corner, the first one on ties; the skewed cases start from it.
			double ymin = y[0];
			int mincp = 0;
			for (int i = 1; i < 4; i++) {
				if (y[i] < ymin) {
					ymin = y[i];
					mincp = i;
				}
			}
			
			for (int i = 0; i < 4; i++) {
				// Since + binds tighter than &, this is (mincp+i) mod 4, so the corners are
				// renumbered cyclically from the topmost one.
				ax[i] = x[mincp+i & 3];
				ay[i] = y[mincp+i & 3];
			}
			
			// The difference of the directions toward corners 0 and 2 as seen from corner 3; near
			// 90, 270 or -90 degrees the shape is a true rectangle that is only rotated.
			double alpha = p.angle2D(x[0], y[0]) - p.angle2D(x[2], y[2]);
			// The allowed deviation grows with line thickness, so a thick line at zero scale still
			// needs a near-exact right angle.
			double tolerance = 0.1*mrr.getThickness();
			
			if ((alpha <= Math.PI/2+tolerance && alpha >= Math.PI/2-tolerance)
					|| (alpha <= Math.PI/2*3+tolerance && alpha >= Math.PI/2*3-tolerance)
					|| (alpha <= -Math.PI/2+tolerance && alpha >= -Math.PI/2-tolerance)) {
				
				p.x = ax[0];
				p.y = ay[0];
				
				
				// If corner 1 lies at a larger angle than corner 3 from the top corner, corners 0
				// and 2 are swapped so that the rectangle is laid out from a consistent starting
				// corner.
				if (p.angle2D(ax[1], ay[1]) > p.angle2D(ax[3], ay[3])) {
					double tx0 = x[0];
					double ty0 = y[0];
					
					x[0] = x[2];
					y[0] = y[2];
					
					x[2] = tx0;
					y[2] = ty0;
				}
				
				w = Math.hypot(x[1]-x[0], y[1]-y[0]);
				h = Math.hypot(x[0]-x[3], y[0]-y[3]);
				
				// phi is the direction from the midpoint of edge 3–0 to the rectangle's centre,
				// which sets how much the context is turned.
				DPoint3 center = new DPoint3(x[3] + (x[0]-x[3])/2, y[3] + (y[0]-y[3])/2, 0);
				double phi = center.angle2D((x[0]+x[2])/2, (y[0]+y[2])/2);
				
				// Rotating about corner 0 lets the unrotated RoundRectangle2D at that corner fall
				// onto the real edges.
				g.rotate(phi, x[0], y[0]);
				
				if (bg != null && mrr.hasFace()) {
					g.setColor(bg);
					g.fill(new RoundRectangle2D.Double (x[0], y[0], w, h, mrr.getArcWidth()*50, mrr.getArcHeight()*50));
				}
				
				
				if (mrr.hasOutline()) {
					Color lc = mrr.isSelected() ? selectedColor : mrr.getLineColor();
					if (lc == null) {
						lc = defaultColor;
					}
					
					g.setColor(lc);
					double strokew = mrr.getThickness()*Math.abs(shapeTransform.getScale());
					Stroke stroke = new BasicStroke((float) strokew, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
					
					Stroke oldstroke = g.getStroke();
					g.setStroke(stroke);
					
					g.draw(new RoundRectangle2D.Double (x[0], y[0], w, h, mrr.getArcWidth()*50, mrr.getArcHeight()*50));
					g.setStroke(oldstroke);
					
				}
				
				// Undoes the rotation so that paintHilight and later painting use the original
				// transform.
				g.rotate(-phi, x[0], y[0]);
			}
			
			else {
				
				// Set when the longer edge at the top corner is edge 1–2 or 3–0 rather than 0–1 or
				// 2–3, so the corner code knows arc width and height run along the swapped sides.
				boolean arcchanged = false;
				
				
				// Puts the neighbour across the longer edge in slot 1 and the one across the
				// shorter edge in slot 3; slot 2 keeps the opposite corner.
				if (Math.hypot(x[mincp]-x[mincp+1&3], y[mincp]-y[mincp+1&3]) > Math.hypot(x[mincp]-x[mincp+3&3], y[mincp]-y[mincp+3&3])) {
					ax[1] = x[mincp+1&3];
					ay[1] = y[mincp+1&3];
					ax[3] = x[mincp+3&3];
					ay[3] = y[mincp+3&3];
					if ((mincp&1) == 1) {
						arcchanged = true;
					}
				}
				else {
					ax[1] = x[mincp+3&3];
					ay[1] = y[mincp+3&3];
					ax[3] = x[mincp+1&3];
					ay[3] = y[mincp+1&3];
					if ((mincp&1) == 0) {
						arcchanged = true;
					}
				}
				
				p.x = ax[0];
				p.y = ay[0];
				
				double d01 = Math.hypot(ax[0]-ax[1], ay[0]-ay[1]);
				double d03 = Math.hypot(ax[0]-ax[3], ay[0]-ay[3]);
				
				double[] beta = new double[2];
				
				// beta holds the tilt of the two edges leaving the top corner; when the longer
				// edge turns the other way, both are mirrored and sideSign and sideFlag flip the
				// arc direction.
				beta[0] = Math.PI-p.angle2D(ax[1], ay[1]);
				beta[1] = p.angle2D(ax[3], ay[3]);
				
				int sideSign = 1;
				int sideFlag = 1;
				
				if (p.angle2D(ax[1], ay[1]) < beta[1]) {
					beta[0] = Math.PI-beta[0];
					beta[1] = Math.PI-beta[1];
					sideSign = -1;
					sideFlag = 0;
				}
				
				int uSign = -1;
				int vSign = +1;
				
				boolean changeback = false;
				
				// temporarily swap the arc sizes so that the width is the larger one
				if (mrr.getArcHeight() >= mrr.getArcWidth()) {
					arcchanged = !arcchanged;
					double temp = mrr.getArcHeight();
					mrr.setArcHeight(mrr.getArcWidth());
					mrr.setArcWidth(temp);
					// The object is changed here and reset by the changeback block below, so after
					// painting it keeps its own arc sizes.
					changeback = true;
				}
				
				if (bg != null && mrr.hasFace()) {
					g.setColor(bg);
					fillRoundRect3D(g, mrr.getArcWidth(), mrr.getArcHeight(), d01, d03, beta[0], beta[1], ax, ay, arcchanged, sideSign, sideFlag);
				}
				
				if (mrr.hasOutline()) {
					Color lc = mrr.isSelected() ? selectedColor : mrr.getLineColor();
					if (lc == null) {
						lc = defaultColor;
					}
					
					g.setColor(lc);
					double strokew = mrr.getThickness()*Math.abs(shapeTransform.getScale());
					Stroke stroke = new BasicStroke((float) strokew, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
					
					Stroke oldstroke = g.getStroke();
					g.setStroke(stroke);
					
					double[][] startPts = new double[4][2];
					double[][] endPts = new double[4][2];
					
					for (int i = 0; i < 4; i++) {
						// The u and v signs go through (-1,1), (1,1), (1,-1), (-1,-1) for corners
						// 0 to 3, one quadrant per corner.
						double[] ends = paint3DArc(mrr, g, d01, d03, ax[i], ay[i], i, arcchanged, sideSign, sideFlag, uSign, vSign, beta[0], beta[1]);
						if (ends.length == 4) {
							// startPts holds x and endPts holds y. Odd corners keep the arc's end
							// order, even corners swap it, so slot 0 always meets edges 0–1 and
							// 2–3 and slot 1 always meets edges 1–2 and 3–0.
							if (i == 1 || i == 3) {
								startPts[i][0] = ends[0];
								endPts[i][0] = ends[1];
								startPts[i][1] = ends[2];
								endPts[i][1] = ends[3];
							}
							else {
								startPts[i][1] = ends[0];
								endPts[i][1] = ends[1];
								startPts[i][0] = ends[2];
								endPts[i][0] = ends[3];
							}
						}
						uSign = vSign;
						if (i == 1) {
							vSign = -1;
						}
						
					}
					
					// straight edges between the corner arcs
					for (int i = 0; i < 2; i++) {
						// For i = 1 the second call wraps from corner 3 to corner 0, closing the
						// outline.
						GraphicsUtil.drawLine(g, startPts[i][i], endPts[i][i], startPts[i+1][i], endPts[i+1][i]);
						GraphicsUtil.drawLine(g, startPts[i+2][i], endPts[i+2][i], startPts[i+3&3][i], endPts[i+3&3][i]);
					}
					
					g.setStroke(oldstroke);
				}
				
				if (changeback) {
					double temp = mrr.getArcHeight();
					mrr.setArcHeight(mrr.getArcWidth());
					mrr.setArcWidth(temp);
				}
			}
		}
		
		
		// The highlight is painted last so that it lies over both fill and outline.
		paintHilight(mrr, g, shapeTransform, common, isFocused, selectedColor, focusColor);
		g.setColor(oldcolor);
	}

	
	
	/**
	 * Draws one corner arc of the skewed shape and returns its two end points as x0, y0, x1, y1,
	 * already rotated the way they were drawn.
	 */
	private double[] paint3DArc(MRoundedRectangle mrr, Graphics2D g, double d01, double d03,
			double anchorX, double anchorY, int i, boolean changed, int sideSign, int sideFlag, int uStart, int vStart, double betaA, double betaB) {
		
		int v = vStart;
		int u = uStart;
		double beta0 = betaA;
		double[] leps = new double[4];
		
		// Neighbouring corners of a parallelogram have supplementary angles, so even corners use
		// pi minus the angle sum and odd ones the sum itself.
		double gamma = (i&1) == 0 ? Math.PI-(beta0+betaB) : beta0+betaB;
		
		// The radius grows from half size at a near-flat corner to full size at a right angle; an
		// arc height of 2 at 90 degrees gives 50.
		double arh = mrr.getArcHeight()*25*(0.5+Math.abs(Math.sin(gamma)/2));
		double arw = mrr.getArcWidth()*25*(0.5+Math.abs(Math.sin(gamma)/2));
		
		// Clamps the radius to half the matching edge and scales the other one in proportion; with
		// d03 = 30, arh = 20 and arw = 40 this gives arh = 15 and arw = 30.
		if (d03 < 2*arh && !changed) {
			arw = d03/(arh*2)*arw;
			arh = d03/2;
		}
		if (d01 < 2*arw && !changed) {
			arh = d01/(arw*2)*arh;
			arw = d01/2;
		}
		if (d03 < 2*arw && changed) {
			arh = d03/(arw*2)*arh;
			arw = d03/2;
		}
		if (d01 < 2*arh && changed) {
			arw = d01/(arh*2)*arw;
			arh = d01/2;
		}
		
		double ac = arh*Math.cos(gamma);
		double as = arh*Math.sin(gamma);
		double h = Math.abs(arw*as/(arw+ac));
		
		double pw = (arw+arw*(arw-ac)/(arw+ac))/2;
		double s = (arh-h/Math.sin(gamma))*Math.cos(gamma);
		
		double w = Math.sqrt(Math.abs(pw*pw-pw*s));
		
		// With swapped sides v becomes -u, and u flips on even corners only, so the arc turns into
		// the neighbouring quadrant.
		if (changed) {
			v = v-(u+v);
			u = u+((i&1)-1)*u*2;
			beta0 = -betaB;
		}
		
		double ex = anchorX+u*sideSign*ac;
		double ey = anchorY+v*as;
		
		// origo is the centre of the ellipse; Arc2D below is framed with half-width w and
		// half-height h around it.
		DPoint3 origo = new DPoint3(anchorX+u*sideSign*arw, anchorY+v*h, 0);
		double epsilon = Math.toDegrees(origo.angle2D(ex, ey));
		
		double delta = epsilon >0 ? 90.0 + u*v*sideSign*(((1-u)/2+u*sideFlag)*180-epsilon)*Math.E :
			90.0 - u*v*sideSign*(((1-u)/2+u*sideFlag)*180+epsilon)*Math.E;
		
		// Sharp corners below 1.1 rad and wide ones above 2.6 rad get a shorter sweep.
		if ((i == 0 || i == 2) && gamma < 1.1) {
			delta *= 0.89;
		}
		
		if ((i == 1 || i == 3) && gamma > 2.6) {
			delta *= 0.83;
		}
		
		if ((i == 0 || i == 2) && gamma > 2.6) {
			delta *= 0.83;
		}
		
		// The arc is built in the unrotated frame, so the context is turned about the anchor only
		// for the draw call and then turned back.
		g.rotate(-sideSign*beta0, anchorX, anchorY);
		
		Arc2D arc0 = new Arc2D.Double((anchorX + u*sideSign*arw-w), anchorY + (v-1)*h, 2*w, 2*h, v*90 - ((u*(u+v))/2-u*v*sideFlag) * delta, delta, Arc2D.OPEN);
		
		g.draw(arc0);

		g.rotate(sideSign*beta0, anchorX, anchorY);
		
		Point2D po0 = sideSign == 1 ? arc0.getStartPoint() : arc0.getEndPoint();
		DPoint3 dpo0 = new DPoint3(po0.getX(), po0.getY(), 0);
		
		
		// 2r·sin(beta/2) is the chord a point at radius r moves when turned by beta about the
		// anchor; adding it along kszi gives that end where it was drawn.
		double z = 2*Math.hypot(dpo0.x-anchorX,dpo0.y-anchorY)*Math.sin(beta0/2);
		double kszi = Math.PI/2-sideSign*beta0/2-2*Math.PI+dpo0.angle2D(anchorX, anchorY);
		
		leps[0] = dpo0.x+sideSign*z*Math.cos(kszi);
		leps[1] = dpo0.y+sideSign*z*Math.sin(kszi);
		
		Point2D po1 = sideSign == 1 ? arc0.getEndPoint() : arc0.getStartPoint();
		DPoint3 dpo1 = new DPoint3(po1.getX(), po1.getY(), 0);

		double zs = 2*Math.hypot(dpo1.x-anchorX,dpo1.y-anchorY)*Math.sin(beta0/2);
		double pszi = Math.PI/2-sideSign*beta0/2-2*Math.PI+dpo1.angle2D(anchorX, anchorY);
		
		leps[2] = dpo1.x+sideSign*zs*Math.cos(pszi);
		leps[3] = dpo1.y+sideSign*zs*Math.sin(pszi);
		
		return leps;
	}
	
	
	/**
	 * Fills the skewed rounded rectangle with one closed path made of the four corner arcs; the
	 * arc sizes passed in must already be in the caller's swapped order.
	 */
	public static void fillRoundRect3D(Graphics2D g, double arcWidth, double arcHeight, double d01, double d03,
			double beta0, double beta1, double[] ax, double[] ay, boolean changed, int sideSign, int sideFlag) {
		
		Object oldsc = GraphicsUtil.beginPureStrokeControl(g);
		GeneralPath gp = new GeneralPath();
		
		int u = -1;
		int v = 1;
		
		Shape[] arc = new Shape[4];
		
		for (int i = 0; i < 4; i++) {
			arc[i] = create3DArc(g, arcWidth, arcHeight, d01, d03, ax[i], ay[i], i, changed, sideSign, sideFlag, u, v, beta0, beta1);
			u = v;
			if (i == 1) {
				v = -1;
			}
		}
		
		// With connect set to true, each arc is joined to the last by a straight edge; when
		// sideSign is -1 the arcs are added in reverse so the path still runs around the outline
		// in order.
		if (sideSign == 1) {
			for (int j = 0; j < 4 ; j++) {
				gp.append(arc[j], true);
			}
		}
		else {
			for (int j = 3; j >= 0 ; j--) {
				gp.append(arc[j], true);
			}
		}
		
		gp.closePath();
		
		g.fill(gp);
		GraphicsUtil.endPureStrokeControl(g, oldsc);
	}
	
	/**
	 * Uses the same arc geometry as paint3DArc but returns the arc rotated about its anchor, in
	 * the user space of g, for building a path.
	 */
	private static Shape create3DArc(Graphics2D g, double arcWidth, double arcHeight, double d01, double d03,
			double anchorX, double anchorY, int i, boolean changed, int sideSign, int sideFlag, int uStart, int vStart, double betaA, double betaB) {
		
		int u = uStart;
		int v = vStart;
		double beta0 = betaA;
		
		double gamma = (i&1) == 0 ? Math.PI-(beta0+betaB) : beta0+betaB;
		
		double arh = arcHeight*25*(0.5+Math.abs(Math.sin(gamma)/2));
		double arw = arcWidth*25*(0.5+Math.abs(Math.sin(gamma)/2));
		
		if (d03 < 2*arh && !changed) {
			arw = d03/(arh*2)*arw;
			arh = d03/2;
		}
		if (d01 < 2*arw && !changed) {
			arh = d01/(arw*2)*arh;
			arw = d01/2;
		}
		if (d03 < 2*arw && changed) {
			arh = d03/(arw*2)*arh;
			arw = d03/2;
		}
		if (d01 < 2*arh && changed) {
			arw = d01/(arh*2)*arw;
			arh = d01/2;
		}
		
		
		double ac = arh*Math.cos(gamma);
		double as = arh*Math.sin(gamma);
		double h = Math.abs(arw*as/(arw+ac));
		
		double pw = (arw+arw*(arw-ac)/(arw+ac))/2;
		double s = (arh-h/Math.sin(gamma))*Math.cos(gamma);
		
		double w = Math.sqrt(Math.abs(pw*pw-pw*s));
		
		if (changed) {
			v = v-(u+v);
			u = u+((i&1)-1)*u*2;
			beta0 = -betaB;
		}
		
		double ex = anchorX+u*sideSign*ac;
		double ey = anchorY+v*as;
		
		DPoint3 origo = new DPoint3(anchorX+u*sideSign*arw, anchorY+v*h, 0);
		double epsilon = Math.toDegrees(origo.angle2D(ex, ey));
		
		double delta = epsilon >0 ? 90.0 + u*v*sideSign*(((1-u)/2+u*sideFlag)*180-epsilon)*Math.E :
			90.0 - u*v*sideSign*(((1-u)/2+u*sideFlag)*180+epsilon)*Math.E;
		
		if ((i == 0 || i == 2) && gamma < 1.1) {
			delta *= 0.89;
		}
		
		if ((i == 1 || i == 3) && gamma > 2.6) {
			delta *= 0.83;
		}
		
		if ((i == 0 || i == 2) && gamma > 2.6) {
			delta *= 0.83;
		}
		
		AffineTransform at = g.getTransform();
		AffineTransform t = new AffineTransform();
		t.setToRotation(-sideSign*beta0, anchorX, anchorY);
		at.rotate(-sideSign*beta0, anchorX, anchorY);
		
		Arc2D arc0 = new Arc2D.Double((anchorX + u*sideSign*arw-w), anchorY + (v-1)*h, 2*w, 2*h, v*90 - ((u*(u+v))/2-u*v*sideFlag) * delta, delta, Arc2D.OPEN);
		
		return t.createTransformedShape(arc0);
	}
}
