package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.LinePainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Repaints one {@link MRArrow reaction arrow} object.
 */

public class MRArrowPainter extends MPolylinePainter {

    /**
     * Makes the drawing of the {@link MPolyline polyline} by the painter. 
     *
     * @param mo the object that has to be drawn.
     * @param g the {@link Graphics2D Graphics2D} object that represents
     *        the drawing device.
     * @param t the {@link CTransform3D CTransform3D} is represent the
     *        datamodel to screen coordinates transformation.
     * @param fromIndex the index of the starting point of the connection.
     * @param toIndex the index of the ending point of the connection.
     * @param point1 the starting point.
     * @param point2 the ending point.
     * @param strokew the thickness of the drawing pen.
     */
    @Override
    protected void connect(MPolyline mo, Graphics2D g, CTransform3D t, int fromIndex, int toIndex, DPoint3 point1, DPoint3 point2, double strokew) {
        // Copies are taken so that writing the transformed locations never changes the caller's
        // points.
        DPoint3 p1 = new DPoint3(point1);
        DPoint3 p2 = new DPoint3(point2);
        MRArrow mra = (MRArrow)mo;
        MPoint mp1 = mra.getPoint(fromIndex);
        mp1.getLocation(p1, t);
        MPoint mp2 = mra.getPoint(toIndex);
        mp2.getLocation(p2, t);
        
        double[] arrowHeadSizes = new double[2];
        // The scale can be negative when the transform mirrors, so only its magnitude is used for
        // sizes and skips.
        double scale = Math.abs(t.getScale());
        double[] skips = null;

        // The skip array stays null when both skips are zero, and the shortening step below then
        // runs for neither end.
        if (mra.getSkip(0) != 0 || mra.getSkip(1) != 0) {
            skips = new double[2];
            for (int i=0; i<2; i++) {
                skips[i] = mra.getSkip(i) * scale;
            }
        }

        DPoint3 p1orig = p1;
        DPoint3 p2orig = p2;

        // A transform with a positive 2D determinant flips the arc direction, so the arc angle is
        // negated to keep the bow on the same visual side.
        double sign = t.determinant2D() > 0.0 ? -1.0 : +1.0;
        double angle = sign * mra.getArcAngle();

        DPoint3[] backPts = new DPoint3[2];
        DPoint3[] frontPts = new DPoint3[2];
        double[] retangle = new double[1];
        double[] ctValues = new double[2];

        // Fills backPts, frontPts, arrowHeadSizes, ctValues and retangle as outputs and returns
        // the arrow ends moved back for the heads.
        DPoint3[] newEnds = calcArrowHeads(mra, p1orig, p2orig, scale, angle, backPts, frontPts, arrowHeadSizes, retangle, ctValues);
        // The arc angle can be adjusted by the head calculation, so the returned value replaces
        // the signed one.
        angle = retangle[0];

        p1 = newEnds[0];
        p2 = newEnds[1];

        double[][] tmpx = new double[2][];
        double[][] tmpy = new double[2][];
        Stroke oldstroke = g.getStroke();

        for (int i = 0; i < 2; i++) {
            tmpx[i] = new double[4];
            tmpy[i] = new double[4];

            DPoint3 pback = backPts[i];
            DPoint3 pfront = frontPts[i];

            if (skips != null) {
                double d = shiftEndPoint(mra, skips[i], p1orig, p2orig,
                                         p1, p2, i, pfront, pback, sign);
                // Shortening an end of a curved arrow changes the arc it spans, so the angle is
                // reduced by the returned amount.
                angle -= d;
            }

            // A zero head size means this end has no head, and its tmpx and tmpy rows stay all
            // zero.
            if (arrowHeadSizes[i] != 0.0) {
                int arf;
                // bit 1 of the arrow flags: mirrored arrow head
                if ((mra.getArrowFlags(i) & 1) != 0) {
                    DPoint3 tmp = pfront;
                    pfront = pback;
                    pback = tmp;
                    // With back and front swapped, the flags are swapped too so the head keeps its
                    // shape facing the other way.
                    arf = getMirroredArrowFlags(mra, i);
                } else {
                    arf = mra.getArrowFlags(i);
                }

                // arrow types 2 and 3 only calculate the head; it is drawn with the tail
                if (mra.getType() == MRArrow.EQUILIBRIUM
                    || mra.getType() == MRArrow.RETROSYNTHETIC) {
                    LinePainter.calculateArrowHead(pback, pfront, ctValues[i],
                            tmpx[i], tmpy[i], arf);
                } else {
                    LinePainter.drawArrowHead(g, pback, pfront, ctValues[i],
                            tmpx[i], tmpy[i], arf);
                }
            }
        }
        // The line uses butt caps so it stops where the head begins instead of poking past the
        // tip.
        Stroke stroke = new BasicStroke((float) strokew, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        g.setStroke(stroke);
        
        LinePainter.draw_ArrowTail_Line_Arc(g, p1, p2, angle, tmpx, tmpy, mra.getType(), scale, strokew);
        // The caller's stroke is put back so later painting does not inherit this width.
        g.setStroke(oldstroke);
    }
}
