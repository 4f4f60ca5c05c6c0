/*
 * Paints an MEllipse whose four corner points span a rectangle or parallelogram, drawing an
 * ellipse fitted to that box. The corners are mapped through the transform returned by
 * convertTransform. One of three cases then sets the radii and rotation: an axis-aligned box, a
 * box whose corner angle is within tolerance of a right angle, or a general parallelogram. Fill
 * and outline are drawn in the rotated frame and the rotation is undone. Then paintHilight runs
 * and the original colour is restored.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MEllipse;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;

public class MEllipsePainter extends MRectanglePainter {
    public void paint(MObject mo, Graphics2D g, CTransform3D transform, MolPainterCommon common, boolean isFocused, Color c, Color selc, Color focusc) {
        MEllipse me = (MEllipse)mo;
        CTransform3D t = transform;
        // Every later corner location and the stroke scale use this converted transform, and the
        // same t goes to paintHilight.
        t = convertTransform(me, t, true);
        Color bg = me.getBackground();
        Color oldcolor = g.getColor();
        
        double[] x = new double[4];
        double[] y = new double[4];
        DPoint3 p = new DPoint3(0,0,0);
        // Corners are read in order 0..3; p is a scratch point that still holds corner 3 after the
        // loop.
        for (int i=0; i<4; i++) {
            MPoint mp = me.getPoint(i);
            mp.getLocation(p, t);
            x[i] = p.x;
            y[i] = p.y;
        }
        // The centre is the midpoint of diagonal 0–2; corners (0,0),(10,0),(10,4),(0,4) give
        // (5,2).
        double ox = (x[0]+x[2])/2;
        double oy = (y[0]+y[2])/2;
        // This is an exact equality, so side 0–1 must be perfectly horizontal; the example above
        // gives rx = 5, ry = 2.
        if(y[0] == y[1]) {
            // axes are horizontal and vertical
            double rx = Math.abs(x[2]-x[0])/2;
            double ry = Math.abs(y[2]-y[0])/2;
            if(bg != null && me.hasFace()) {
                g.setColor(bg);
                g.fill(new Ellipse2D.Double(ox-rx, oy-ry, 2*rx, 2*ry));
            }
            if(me.hasOutline()) {
                Color lc = me.isSelected() ? selc : me.getLineColor();
                if(lc == null) lc = c;
                g.setColor(lc);
                // Thickness is in model units; using |scale| keeps the width positive when the
                // transform mirrors.
                double strokew = me.getThickness()*Math.abs(t.getScale());
                Stroke stroke = new BasicStroke((float)strokew, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
                Stroke oldstroke = g.getStroke();
                g.setStroke(stroke);
                g.draw(new Ellipse2D.Double(ox-rx, oy-ry, 2*rx, 2*ry));
                g.setStroke(oldstroke);
            }
        // rectangles only with the tolerance of angle( me.getThickness()/10)
        } else {
            // Because p still holds corner 3, alpha compares the directions from corner 3 to its
            // neighbours 0 and 2 as angle2D measures them; a value near ±π/2 means a right-angled
            // corner.
            double alpha = p.angle2D(x[0], y[0]) - p.angle2D(x[2], y[2]);
            // The tolerance in radians grows with thickness, so thickness 1 accepts π/2 ± 0.1.
            double r = 0.1*me.getThickness();
            if((Math.PI/2-r <= alpha && alpha <= Math.PI/2+r) || 
               (-Math.PI/2-r <= alpha && alpha <= -Math.PI/2+r)) {
                //half side lengths
                double rx =  Math.hypot( x[1]-x[0], y[1]-y[0])/2;
                // rx follows side 0–1 and ry follows side 3–0, so a 10×4 rectangle gives 5 and 2
                // at any tilt.
                double ry =  Math.hypot( x[0]-x[3], y[0]-y[3])/2;
                //midpoint of the side between corners 3 and 0
                double px =  x[3] + (x[0]-x[3])/2 ;
                double py =  y[3] + (y[0]-y[3])/2 ; 
                DPoint3 q = new DPoint3(px, py, 0);
                // The line from the centre through the midpoint of side 3–0 runs parallel to side
                // 0–1, so its direction lays rx along that side. The added π only flips the
                // direction, which a centred ellipse ignores.
                double phi = Math.PI + q.angle2D(ox, oy);
                g.rotate(phi, ox, oy);
                
                if(bg != null && me.hasFace()) {
                    g.setColor(bg);
                    g.fill(new Ellipse2D.Double(ox-rx, oy-ry, 2*rx, 2*ry));
                }
                if(me.hasOutline()) {
                    Color lc = me.isSelected() ? selc : me.getLineColor();
                    if(lc == null) lc = c;
                    g.setColor(lc);
                    double strokew = me.getThickness()*Math.abs(t.getScale());
                    Stroke stroke = new BasicStroke((float)strokew, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
                    Stroke oldstroke = g.getStroke();
                    g.setStroke(stroke);
                    g.draw(new Ellipse2D.Double(ox-rx, oy-ry, 2*rx, 2*ry));
                    g.setStroke(oldstroke);
                }
                // Undo the rotation so paintHilight and later painters see the unrotated graphics.
                g.rotate(-phi, ox, oy);
            } else {
                //this is a parallelogram
                double[] a = new double[4]; 
                double[] b = new double[4]; 
                // find lowest y coord
                double ymin = y[0];
                // j is the corner with the smallest y; on a tie the earlier index wins because the
                // test is strict.
                int j = 0;
                for(int i=1; i<4; i++) if(y[i] < ymin) {
                    ymin = y[i];
                    j = i;
                }
                a[0] = x[j]; b[0] = y[j];
                // &3 wraps indices into 0..3, so a[2] is the corner opposite j; for j = 2 the
                // neighbours are 3 and 1.
                a[2] = x[(j+2)&3]; b[2] = y[(j+2)&3];
                // a[1] becomes the neighbour across the longer side from j, and a[3] the one
                // across the shorter side.
                if(Math.hypot(x[j]-x[(j+1)&3], y[j]-y[(j+1)&3]) > Math.hypot(x[j]-x[(j+3)&3], y[j]-y[(j+3)&3])) {
                    a[1] = x[(j+1)&3]; b[1] = y[(j+1)&3];
                    a[3] = x[(j+3)&3]; b[3] = y[(j+3)&3];
                } else {
                    a[1] = x[(j+3)&3]; b[1] = y[(j+3)&3];
                    a[3] = x[(j+1)&3]; b[3] = y[(j+1)&3];
                }
                p.x = a[0]; p.y = b[0]; 
                // alpha is the angle at a[0] between the short and long sides; beta is the
                // adjacent interior angle.
                alpha = p.angle2D(a[3], b[3]) - p.angle2D(a[1], b[1]);
                double beta = Math.PI - Math.abs(alpha);
                //half side lengths
                double rx = Math.hypot( a[2]-a[3], b[2]-b[3])/2;
                double ry = 0;
                //avoid a zero height of the ellipse if alpha -->(+/-) PI 
                if(Math.sin(beta) == 0) {
                    // This branch runs only on an exact zero sine; the short side is then scaled
                    // by the tolerance r so some height remains.
                    ry = Math.hypot( a[3]-a[0], b[3]-b[0])/2 *r;
                } else {
                    // Half the short side times sin(beta) is half the height across the long side.
                    // For a long side of 10 and a short side of 4 at 60°, rx = 5 and ry =
                    // 2·sin(120°) ≈ 1.73.
                    ry = Math.hypot( a[3]-a[0], b[3]-b[0]) /2 *Math.sin(beta);
                }
                // The sine turns negative when |alpha| exceeds π, so the radius is made positive.
                ry = Math.abs(ry);
                // Rotate along the long side from a[0] to a[1]. The centre stays the midpoint of
                // diagonal 0–2, which both diagonals share.
                double phi = p.angle2D(a[1], b[1]);
                g.rotate(phi, ox, oy);

                if(bg != null && me.hasFace()) {
                    g.setColor(bg);
                    g.fill(new Ellipse2D.Double(ox-rx, oy-ry, 2*rx, 2*ry));
                }
                if(me.hasOutline()) {
                    Color lc = me.isSelected() ? selc : me.getLineColor();
                    if(lc == null) lc = c;
                    g.setColor(lc);
                    double strokew = me.getThickness()*Math.abs(t.getScale());
                    Stroke stroke = new BasicStroke((float)strokew, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
                    Stroke oldstroke = g.getStroke();
                    g.setStroke(stroke);
                    g.draw(new Ellipse2D.Double(ox-rx, oy-ry, 2*rx, 2*ry));
                    g.setStroke(oldstroke);
                }
                g.rotate(-phi, ox, oy);
            }
        }
        // This runs after every rotation is undone and uses the converted transform t.
        paintHilight(me, g, t, common, isFocused, selc, focusc);
        //restore color
        g.setColor(oldcolor);
    }    
}
