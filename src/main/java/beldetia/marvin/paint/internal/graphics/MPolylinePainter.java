/*
 * Paints an MPolyline in three stages: an optional filled polygon through its points, an outline
 * drawn one segment at a time, then highlight markers for its point references. Each segment goes
 * through connect, which locates both ends and lets calcArrowHeads place heads and shorten the
 * segment. shiftEndPoint then pulls the ends back by the skip distances, and LinePainter draws the
 * result as a straight line or an arc. Arc angles are in degrees, and model lengths are multiplied
 * by the absolute transform scale.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.marvin.paint.internal.GraphicsPresentationChooser;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class MPolylinePainter implements GraphicsPainter {
    public void paint(MObject mo, Graphics2D g, CTransform3D t, MolPainterCommon common, boolean isFocused, Color c, Color selc, Color focusc) {
    	MPolyline mpl = (MPolyline)mo;
        int npoints = mo.getPointCount();
        DPoint3 p1 = new DPoint3(0,0,0);
        DPoint3 p2 = new DPoint3(0,0,0);
        Color bg = mo.getBackground();
        Color oldcolor = g.getColor();
        // The fill needs both a background colour and the face flag; the outline does not depend
        // on it.
        if(bg != null && mpl.hasFace()) {
            double[] x = new double[npoints];
            double[] y = new double[npoints];
            DPoint3 p = new DPoint3(0,0,0);
            for (int i=0; i<npoints; i++) {
                MPoint mp = mo.getPoint(i);
                mp.getLocation(p, t);
                x[i] = p.x;
                y[i] = p.y;
            }
            g.setColor(bg);
            GraphicsUtil.fillPolygon(g, x, y);
        }
        if(mpl.hasOutline()) {
            // The selection colour wins over the line colour, and c is the fallback when no line
            // colour is set.
            Color lc = mo.isSelected() ? selc : mo.getLineColor();
            if(lc == null) lc = c;
            g.setColor(lc);
            double strokew = mpl.getThickness()*Math.abs(t.getScale());
            Stroke stroke = new BasicStroke((float)strokew, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
            Stroke oldstroke = g.getStroke();
            g.setStroke(stroke);
            // Segment j joins points j−1 and j, so n points give n−1 segments and fewer than two
            // give none.
            for(int j=1; j<npoints; j++) connect(mpl, g, t, j-1, j, p1, p2, strokew);
            // closed polyline: connect the last point to the first one
            if((mpl.getFlags()&MPolyline.CLOSED) != 0) {
                connect(mpl, g, t, npoints-1, 0, p1, p2, strokew);
            }
            g.setStroke(oldstroke);
        }
        paintHilight(mpl, g, t, common, isFocused, selc, focusc);
        //restore color
        g.setColor(oldcolor);
    }
    
    /**
     * @deprecated the color parameter is ignored
     */
    @Deprecated
    public void paintHilight(MPolyline mo, Graphics2D g, CTransform3D t, MolPainterCommon common, boolean isFocused, Color c, Color selc, Color focusc) {
        paintHilight(mo, g, t, common, isFocused, selc, focusc);
    }
    
    public void paintHilight(MPolyline mo, Graphics2D g, CTransform3D t, MolPainterCommon common, boolean isFocused, Color selc, Color focusc) {    
        // Markers are drawn when a focus colour is given or the polyline is selected; for the
        // colour, selection takes priority over focus.
        if(focusc != null || mo.isSelected()) {
            Color cc = mo.isSelected() ? selc : focusc;
            for (int i=0; i<mo.getPointRefCount(); i++) {
                MPoint mp = mo.getPointRef(i, t);
                GraphicsPresentationChooser gpc = new GraphicsPresentationChooser();
                // The painter is picked by each point reference's runtime class, and cc goes in as
                // its plain colour.
                GraphicsPainter mpp = gpc.getGraphicsPainter(mp.getClass());
                mpp.paint(mp, g, t, common, isFocused, cc, selc, focusc);
            }
        }
    }
    
    protected void connect(MPolyline mo, Graphics2D g, CTransform3D t, int index1, int index2, DPoint3 point1, DPoint3 point2, double strokew) {
        DPoint3 p1 = new DPoint3(point1);
        DPoint3 p2 = new DPoint3(point2);
        getPointLocation(mo, t, index1, p1);
        getPointLocation(mo, t, index2, p2);

        // calcArrowHeads fills this with each head's screen width; it stays null for plain lines.
        double[] arrowWidth = mo.isArrow() ? new double[2] : null;
        double scale = Math.abs(t.getScale());
        double[] skips = null;
        // skips exists only if either end has a nonzero skip, and it is scaled like other lengths.
        if(mo.getSkip(0) != 0 || mo.getSkip(1) != 0) {
            skips = new double[2];
            for (int i=0; i<2; i++) skips[i] = mo.getSkip(i)*scale;
        }
        double[] ct = null;
		
        DPoint3[] q1 = null, q2 = null; //used for the ArrowHeads coords
        // These are the unshifted ends that head and skip geometry is measured from, while p1 and
        // p2 may move.
        DPoint3 p1orig = new DPoint3(p1), p2orig = new DPoint3(p2);
        // A positive 2D determinant negates the arc angle; shiftEndPoint gets the same sign, so
        // both bend the same way.
        double sign = t.determinant2D() > 0 ? -1 : 1;
        double angle = sign*mo.getArcAngle();
        if(mo.isArrow()) {
            q1 = new DPoint3[2];
            q2 = new DPoint3[2];

            double angle1[] = new double[1];
            ct = new double[2];
            DPoint3[] p12new = calcArrowHeads(mo, p1orig, p2orig, scale, angle, q1, q2, arrowWidth, angle1, ct);
            angle = angle1[0];
            // When an end was not moved, calcArrowHeads returns p1orig itself. It is copied so
            // that shiftEndPoint, which edits p1 and p2 in place, leaves p1orig intact.
            p1 = p12new[0] == p1orig ? new DPoint3(p1orig) : p12new[0];
            p2 = p12new[1] == p2orig ? new DPoint3(p2orig) : p12new[1];
        }
        
        Stroke oldstroke = null;
        // Row i receives the four coordinates of head i; rows stay null when there is neither an
        // arrow nor a skip.
        double[][] tmpx=new double[2][]; /* coords' lists of the double-headed arrows */
        double[][] tmpy=new double[2][];
        
        if(mo.isArrow() || skips != null) {
            if(mo.isArrow()) {
                oldstroke = g.getStroke();
                // Butt caps end the stroke exactly at its endpoints rather than half a width
                // beyond them.
                Stroke stroke = new BasicStroke((float)strokew, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
                g.setStroke(stroke);
            }
            for(int i=0; i<2; i++){
                tmpx[i] = new double[4];
                tmpy[i] = new double[4];
				
                DPoint3 pback = q1 != null ? q1[i] : null;
                DPoint3 pfront = q2 != null ? q2[i] : null;
                if(skips != null) {
                    // This moves one end along the segment by its skip and drags that head's
                    // points along. It returns the arc angle used up, in degrees, which shortens
                    // the arc.
                    double d = shiftEndPoint(mo, skips[i], p1orig, p2orig, p1, p2, i, pfront, pback, sign);
                    angle -= d;
                }
				
                if(mo.isArrow() && arrowWidth != null && arrowWidth[i] != 0) {
                    int arf;
                    // mirrored arrow head: swap its back and front points
                    if((mo.getArrowFlags(i)&1) != 0) {
                        DPoint3 tmp = pfront; pfront = pback; pback = tmp;
                        arf = getMirroredArrowFlags(mo, i);
                    } else {
                        arf = mo.getArrowFlags(i);
                    }
                    if(ct != null) {
                        // When end 1's flags carry 0x18, both heads are only computed into
                        // tmpx/tmpy for the line painter; otherwise each head is drawn here.
                        if((mo.getArrowFlags(1)&0x18) != 0) {
                            LinePainter.calculateArrowHead(pback, pfront, ct[i], tmpx[i], tmpy[i], arf);
                        } else {
                            LinePainter.drawArrowHead(g, pback, pfront, ct[i], tmpx[i], tmpy[i], arf);
                        }
                    }
                }
            }
        }
		
        // Bits 2 or 4 on end 1 mark half heads; then the arrow type comes from end 0, otherwise
        // from end 1.
        boolean arrow_head_half = (mo.getArrowFlags(1)&6) != 0;
        int arrowType = arrow_head_half ? mo.getArrowFlags(0) : mo.getArrowFlags(1);
        LinePainter.draw_ArrowTail_Line_Arc(g, p1, p2, angle, tmpx, tmpy, arrowType, scale, strokew);

        // oldstroke is set only on the arrow path, so only that path restores it.
        if(mo.isArrow()) g.setStroke(oldstroke);
    }
    
    protected void getPointLocation(MPolyline line, CTransform3D transform, int index, DPoint3 destPointRef) {
        MPoint pointClone = line.getPoint(index);
        pointClone.getLocation(destPointRef, transform);
    }
    
    /*Calculate arrowheads' position and coordinates*/
    protected DPoint3[] calcArrowHeads(MPolyline mo, DPoint3 p1orig, DPoint3 p2orig, double scale, double angle, DPoint3[] q1, DPoint3[] q2, double[] arrowWidth, double[] angle1, double[] ct) {
        double alpha = angle*Math.PI/180;
        boolean isArc = alpha != 0;

        for(int i=0; i<2; i++) arrowWidth[i] = mo.getArrowWidth(i)*scale;

        double lx = p2orig.x - p1orig.x;
        double ly = p2orig.y - p1orig.y;
        double lz = p2orig.z - p1orig.z;
        double l = Math.sqrt(lx*lx + ly*ly + lz*lz);
        DPoint3 p1 = p1orig, p2 = p2orig;
        double arcR = isArc ? MPolyline.getArcRadius(p1orig, p2orig, alpha*180/Math.PI) : 0;
        double dalpha = 0;

        boolean original_length;
        // Any of bits 0x20, 0x40 or 0x80 on end 1 keeps the original ends instead of stopping at
        // the heads.
        original_length = (mo.getArrowFlags(1) & 0xe0) != 0;
        // Only the exact value 128 counts as curved, and it keeps the arc angle unchanged.
        boolean curved_arrow = (mo.getArrowFlags(1) == 128);
        for(int i=0; i<2; i++) {
            double arrowLength = mo.getArrowLength(i)*scale;

            if(l != 0 && arrowLength != 0) {
                double cl = arrowLength/l;
                // tangent of the half angle of the arrowhead
                ct[i] = 0.5*arrowWidth[i]/arrowLength ;
                double lambda = 0;
                // A chord of length arrowLength on radius arcR spans 2·asin(arrowLength/(2·arcR));
                // clamping keeps asin defined when the head is longer than the diameter.
                double asin = arrowLength/(2*arcR);
                // sin -> +-1
                if (asin > 1.0) asin = 1.0;
                if (asin < -1.0) asin = -1;
                if(isArc) {
                    lambda = Math.asin(asin);
                    if(alpha < 0) lambda = -lambda;
                }
				
                if(i == 1) {
                    q1[i] = new DPoint3(p2orig.x-cl*lx,p2orig.y-cl*ly,p2orig.z-cl*lz);
                    q2[i] = new DPoint3(p2orig);
                    // p2 is the same object as q1[1], so the rotation below also moves the
                    // returned end.
                    p2 = original_length ? p2orig : q1[i];
                    if(isArc) {
                        // The end's chord makes alpha/2 with the tangent there, and the head's
                        // chord makes lambda. Turning by their difference about the tip puts the
                        // inner point on the arc.
                        double phi = alpha/2 - lambda;
                        rotate(q2[i], phi, q1[i]);
                    }
                } else {
                    q1[i] = new DPoint3(p1orig);
                    q2[i] = new DPoint3(p1orig.x+cl*lx,p1orig.y+cl*ly,p1orig.z+cl*lz);
                    p1 = original_length ? p1orig : q2[i];
                    if(isArc) {
                        double phi = alpha/2 - lambda;
                        rotate(q1[i], -phi, q2[i]);
                    }
                }
                // Each head removes its own arc span, 2·lambda, from the arc angle.
                dalpha -= 2*lambda;
            } else
                arrowWidth[i]=0.;
        }
        angle1[0] = curved_arrow ? angle : (alpha+dalpha)*180/Math.PI;
        return new DPoint3[]{p1, p2};
    }
    
    /**
     * Swaps the half-head bits, so flags 3 become 5; flags with both or neither of bits 2 and 4
     * come back unchanged.
     */
    protected int getMirroredArrowFlags(MPolyline mo, int i) {
        int f = mo.getArrowFlags(i);
        int half = f&6;
        int f0 = f & ~6;
        // swap the two half arrow head flags
        if(half == 2){
            return f0|4;
        } else if(half == 4) {
            return f0|2;
        }
        return f;
    }
    
    /**
     * Rotates p about center by dphi in the xy plane at a constant distance; centre (0,0), p (1,0)
     * and π/2 give about (0,1).
     */
    protected void rotate(DPoint3 center, double dphi, DPoint3 p) {
        double phi = Math.atan2(p.y - center.y, p.x - center.x);
        double r = center.distance2D(p);
        phi += dphi;

        p.x = center.x + r*Math.cos(phi);
        p.y = center.y + r*Math.sin(phi);
    }
    
    protected double shiftEndPoint(MPolyline l, double skip, DPoint3 p1o, DPoint3 p2o, DPoint3 p1, DPoint3 p2, int i, DPoint3 pfront, DPoint3 pback, double sign) {
        double angle = sign*l.getArcAngle();

        if(angle != 0) {
            return shiftEndPointsOfBentArrow(skip,p1o,p2o,p1,p2, i,pfront,pback, angle);
        } else {
            return shiftEndPointsOfStraightArrow(skip,p1o,p2o,p1,p2, i,pfront,pback);
        }
    }
    
    protected double shiftEndPointsOfStraightArrow(double skip, DPoint3 p1o, DPoint3 p2o, DPoint3 p1, DPoint3 p2, int i, DPoint3 pfront, DPoint3 pback) {
        double r12 = p1o.distance(p2o);
        double ex12 = (p2o.x - p1o.x)/r12;
        double ey12 = (p2o.y - p1o.y)/r12;
        double ez12 = (p2o.z - p1o.z)/r12;
        
        double dx = ex12*skip, dy = ey12*skip, dz = ez12*skip;
        // End 1 moves back toward p1 and end 0 moves forward. For end 1 the shift is then negated
        // so its head follows: p2o (10,0) with skip 2 puts p2 at (8,0).
        if(i == 1) {
            p2.x -= dx; p2.y -= dy; p2.z -= dz;
            dx = -dx; dy = -dy; dz = -dz;
        } else {
            p1.x += dx; p1.y += dy; p1.z += dz;
        }
        
        // Head points that are the same object as p1 or p2 were already moved, so they are
        // skipped.
        if(pfront != null && pfront != p1 && pfront != p2) {
            pfront.x += dx; pfront.y += dy; pfront.z += dz;
        }
        if(pback != null && pback != p1 && pback != p2) {
            pback.x += dx; pback.y += dy; pback.z += dz;
        }
        return 0;
    }
    
    protected double shiftEndPointsOfBentArrow(double skip, DPoint3 p1o, DPoint3 p2o, DPoint3 p1, DPoint3 p2, int i, DPoint3 pfront, DPoint3 pback, double angle) {
        double phi = angle*Math.PI/180;
        DPoint3 center = MPolyline.getArcCenter(p1o, p2o, angle);
        double r = center.distance(p1o);
        
        // skip/r is the arc angle in radians that the skip covers, signed like the bend; radius 30
        // and skip 3 give 0.1 rad, about 5.73°.
        double dalpha = phi < 0 ? -skip/r : skip/r;
        double dphi = dalpha;
        // End 1 turns backwards and end 0 forwards; dphi is negated for end 1 so its head points
        // turn with it.
        if(i == 1) {
            rotate(center, -dphi, p2);
            dphi = -dphi; 
        } else {
            rotate(center, dphi, p1);
        }
		
        if(pfront != null && pfront != p1 && pfront != p2) {
            rotate(center, dphi, pfront);
        }
		
        if(pback != null && pback != p1 && pback != p2) {
            rotate(center, dphi, pback); 
        }
        return dalpha*180/Math.PI;
    }
}
