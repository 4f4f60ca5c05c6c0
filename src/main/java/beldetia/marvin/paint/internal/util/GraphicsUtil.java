package beldetia.marvin.paint.internal.util;

import beldetia.common.util.BasicEnvironment;
import beldetia.struc.DPoint3;
import beldetia.struc.graphics.MPolyline;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

/**
 * This class stores a few graphical utility methods used by render and it's
 * "details". 
 */
public class GraphicsUtil {

    /**
     * Sets antialias for all now and future rendering properties of the given Graphics2D object.
     */
    static public void setAntialias(Graphics2D g, boolean on) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            on ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            on ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }


    // switches the stroke control hint to pure and returns the value to restore later
    static public Object beginPureStrokeControl(Graphics2D g) {
        // If the hint is absent, pure control is added and that same value is returned, so the
        // matching end call leaves it set to pure rather than removing it.
        RenderingHints rh = g.getRenderingHints();
        if (rh.containsKey(RenderingHints.KEY_STROKE_CONTROL)) {
            Object oldsc = g.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            return oldsc;
        } else {
            // Adding a fresh hint set merges the single key into the existing hints without
            // resetting the others.
            g.addRenderingHints(new RenderingHints(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE));
            return g.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
        }            
    }

    // restores the given stroke control hint value
    static public void endPureStrokeControl(Graphics2D g, Object oldsc) {
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, oldsc);
    }

    public static void drawArc(Graphics2D g, DPoint3 start, DPoint3 end, double angle) {
        DPoint3 center = MPolyline.getArcCenter(start, end, angle);
        double r = center.distance2D(start);
        // The y difference is reversed because screen y grows downward while Arc2D angles run
        // counterclockwise in degrees.
        double startAngle = Math.atan2(center.y - end.y, end.x - center.x);
        g.draw(new Arc2D.Double(center.x - r, center.y - r, 2.0 * r, 2.0 * r, startAngle * 180.0/Math.PI, angle, Arc2D.OPEN));
    }

    public static void fillPolygon(Graphics2D g, double[] pxs, double[] pys) {
        // When the two arrays differ in length no lineTo runs, but the first point is still read,
        // so empty arrays throw.
        int n = pxs.length == pys.length ? pxs.length : 0;

        // Stroke control is switched to pure for the fill and restored afterwards, so callers keep
        // their own hint.
        Object oldsc = beginPureStrokeControl(g);
        GeneralPath gp = new GeneralPath();
        gp.moveTo((float)pxs[0], (float)pys[0]);
        for (int i = 1; i < n; i++) {
            gp.lineTo((float)pxs[i], (float)pys[i]);
        }
        g.fill(gp);
        endPureStrokeControl(g, oldsc);
    }

    /**
     * Draws a line with width of one pixel if the antialias is switched off and
     * the length of the line is less then a pixel. Otherwise the line is drawn
     * with the current stroke.
     */
    public static void drawLine(Graphics2D g, double x1, double y1, double x2, double y2) {
       
        Object antialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        Object oldsc = beginPureStrokeControl(g);

        /**
         * This is a workaround for a painting problem that occours under the following circumstances:
         * <br/>
         * 1: Antialiasing is OFF.
         * <br/>
         * 2: The length of the line that needs to be drawn is less then one pixel
         * <br/>
         * The result is that there is no line visible on the image.
         * <br/>
         * If these circumstances occur we need to draw those lines that have width
         * less than one as if they had a widht of one because of the special stroke control hint.
         * <br/>
         * The actual thickness is set to 1.000001.
         */
        boolean shortline = ((int)x1) == ((int)x2) && ((int)y1) == ((int)y2) || Math.round(x1) == Math.round(x2) && Math.round(y1) == Math.round(y2);
        Stroke oldstroke = g.getStroke();
        Stroke stroke = oldstroke;
        // The stroke is widened only when antialiasing is off, the line is short and the stroke is
        // a BasicStroke no wider than one pixel; all other cases draw with the current stroke.
        if (antialiasing == RenderingHints.VALUE_ANTIALIAS_OFF && shortline && stroke != null && stroke instanceof BasicStroke) {
            BasicStroke bstroke = (BasicStroke)stroke;
            float thickness = bstroke.getLineWidth();//default value is 1.0
            if (thickness <= 1.0) {//making sure we ignore strokes with width greater then one
                int cap = bstroke.getEndCap();//default value is BasicStroke.CAP_SQUARE
                int join = bstroke.getLineJoin();//default value is BasicStroke.JOIN_MITER
                float miterlimit = bstroke.getMiterLimit();//default value is 10.0
                float dash[] = bstroke.getDashArray();//default value is null
                float phase = bstroke.getDashPhase();//default value is 0.0
                // The width is just above one so that pure stroke control still covers at least
                // one pixel, while keeping the original caps, joins and dashes.
                stroke = new BasicStroke(1.000001f, cap, join, miterlimit, dash, phase);
                g.setStroke(stroke);
            }
        }

        // short lines are filled as stroked shapes on Mac OS
        if (shortline && BasicEnvironment.isMacOs()) {
            try {
                // Here the outline of the stroke is filled instead of drawn.
                g.fill(stroke.createStrokedShape(new Line2D.Double(x1, y1, x2, y2)));
            } catch (NullPointerException e) {
                // just to be safe
                e.printStackTrace();
            }
        } else {
            g.draw(new Line2D.Double(x1, y1, x2, y2));
        }

        // The original stroke is put back only when it was replaced, by identity comparison.
        if (stroke != oldstroke) {
            g.setStroke(oldstroke);
        }
        endPureStrokeControl(g, oldsc);   
    }

    public static void setColor(Graphics2D g, Color c, Color background, double screenCoordZ, double minZ, double maxZ, double strongness) {
        Color color = c;
        if(strongness != 0){
            color = applyFog(c, background, calcFogFactor(screenCoordZ, minZ, maxZ, strongness));
        }
        
        g.setColor(color);
    }

    public static double calcFogFactor(double screenCoordZ, double minZ, double maxZ, double strongness) {
        // The factor is 0 at maxZ and 1 at minZ; if the range is empty it is 0, giving the plain
        // color.
        double factor = (maxZ - minZ)!=0 ? (maxZ - screenCoordZ) / (maxZ - minZ) : 0;
        // The 0.9 cap keeps some of the original color: with strongness 1, a point at minZ gets
        // factor 0.9.
        return factor * strongness * 0.9;
    }

    /**
     * Blends the two given colors.
     * 
     * @param c1
     *            the first color
     * @param c2
     *            the second color
     * @param factor
     *            the blending factor from 0 to 1; 0 corresponds to the first color; 1 corresponds to the second color. Note this do not 
     *            check whether the factor is in range, use {@link #calcFogFactor(double, double, double, double)}
     *            for example to calculate it from a z coordinate  
     */
    public static Color applyFog(Color c1, Color c2, double factor) {
        // A factor outside 0 to 1 can give channels outside 0 to 255, which makes the Color
        // constructor throw.
        return (new Color((int)((1-factor)*c1.getRed() + factor*c2.getRed()),
                (int)((1-factor)*c1.getGreen() + factor*c2.getGreen()),
                (int)((1-factor)*c1.getBlue() + factor*c2.getBlue())));
    }
    
}
