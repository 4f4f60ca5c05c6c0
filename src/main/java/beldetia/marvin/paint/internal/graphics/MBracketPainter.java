package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MBracket;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Path2D;

/**
 * Draws an S-group bracket object: a pair of brackets on the left and right edges of its
 * rectangle, or a single bracket through its four points (outer end, inner tip, inner tip, outer
 * end), round, square, brace or chevron shaped.
 */
public class MBracketPainter extends MRectanglePainter {

    @Override
    public void paint(MObject o, Graphics2D g, CTransform3D transform, MolPainterCommon common,
                      boolean isFocused, Color c, Color selc, Color focusc) {
        MBracket b = (MBracket) o;
        CTransform3D t = convertTransform(b, transform, true);
        DPoint3[] p = new DPoint3[4];
        for (int i = 0; i < 4; i++) {
            p[i] = new DPoint3();
            b.getPoint(i).getLocation(p[i], t);
        }
        Path2D path = new Path2D.Double();
        if (b.getBracketOrientation() == MBracket.SINGLE) {
            appendBracket(path, b.getType(), p[0], p[1], p[2], p[3]);
        } else {
            // Paired brackets use only the bounding box of the four points, so the order of the
            // points does not change the drawing.
            double minX = Math.min(Math.min(p[0].x, p[1].x), Math.min(p[2].x, p[3].x));
            double maxX = Math.max(Math.max(p[0].x, p[1].x), Math.max(p[2].x, p[3].x));
            double minY = Math.min(Math.min(p[0].y, p[1].y), Math.min(p[2].y, p[3].y));
            double maxY = Math.max(Math.max(p[0].y, p[1].y), Math.max(p[2].y, p[3].y));
            // Tips reach in 12% of the height, but never more than a third of the width, so the
            // two brackets cannot meet. For example, 100 high and 30 wide gives min(12, 10) = 10.
            double tip = Math.min((maxY - minY) * 0.12, (maxX - minX) / 3);
            // Left bracket: outer ends at the tips, inner points on the left edge. The right
            // bracket mirrors it on the right edge.
            appendBracket(path, b.getType(), new DPoint3(minX + tip, minY, 0), new DPoint3(minX, minY, 0),
                    new DPoint3(minX, maxY, 0), new DPoint3(minX + tip, maxY, 0));
            appendBracket(path, b.getType(), new DPoint3(maxX - tip, minY, 0), new DPoint3(maxX, minY, 0),
                    new DPoint3(maxX, maxY, 0), new DPoint3(maxX - tip, maxY, 0));
        }
        // Colour and stroke are restored afterwards so the next painter gets the graphics as it
        // was.
        Color old = g.getColor();
        Color lc = b.isSelected() ? selc : b.getLineColor();
        g.setColor(lc != null ? lc : c);
        Stroke oldStroke = g.getStroke();
        // The width scales with the transform but never drops below one pixel. The absolute value
        // keeps a mirroring transform from giving a negative width.
        g.setStroke(new BasicStroke((float) Math.max(b.getThickness() * Math.abs(t.getScale()), 1.0),
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(path);
        g.setStroke(oldStroke);
        g.setColor(old);
        paintHilight(b, g, t, common, isFocused, selc, focusc);
    }

    /** Appends one bracket from outer end a over the inner points b and c to outer end d. */
    private static void appendBracket(Path2D path, int type, DPoint3 a, DPoint3 b, DPoint3 c, DPoint3 d) {
        path.moveTo(a.x, a.y);
        switch (type) {
            case MBracket.ROUND:
                // The inner points are control points of a cubic, so the curve bends towards them
                // without touching them.
                path.curveTo(b.x, b.y, c.x, c.y, d.x, d.y);
                break;
            case MBracket.CHEVRONS:
                // The apex lies as far beyond the inner points as the outer end lies inside them.
                // For a left bracket with tip 10, the apex is at minX - 10.
                path.lineTo((b.x + c.x) / 2 - (a.x - b.x), (b.y + c.y) / 2);
                path.lineTo(d.x, d.y);
                break;
            case MBracket.BRACES:
                // The middle point of the brace pokes out half the tip distance. Four quadratics
                // run end, quarter point, middle, quarter point, end.
                double mx = (b.x + c.x) / 2 - (a.x - b.x) / 2, my = (b.y + c.y) / 2;
                path.quadTo(b.x, b.y, b.x, (b.y + my) / 2);
                path.quadTo(b.x, my, mx, my);
                path.quadTo(c.x, my, c.x, (c.y + my) / 2);
                path.quadTo(c.x, c.y, d.x, d.y);
                break;
            default:
                // Square brackets and any unknown type are straight lines through all four points.
                path.lineTo(b.x, b.y);
                path.lineTo(c.x, c.y);
                path.lineTo(d.x, d.y);
        }
    }
}
