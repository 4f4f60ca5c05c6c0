package beldetia.marvin.paint.internal;

import beldetia.struc.DPoint3;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

/**
 * Draws arrow heads, arrow shafts (straight or arc) and wavy lines.
 * <p>
 * An arrow head lies between a back point (the middle of its base) and a front point (its tip);
 * {@code ct} is half the head's width divided by its length. Its outline is kept in four points:
 * one wing, the tip, the other wing and the base centre. Arrow flags 2 and 4 ask for a half head
 * (only the first or the second wing).
 */
public class LinePainter {

    /** Reaction arrow types whose heads are drawn with the shaft. */
    private static final int RETROSYNTHETIC = 2;
    private static final int EQUILIBRIUM = 3;

    private final double lineThickness;

    public LinePainter(double lineThickness) {
        this.lineThickness = lineThickness;
    }

    /** Calculates the outline of a head into x[0..3], y[0..3] without drawing it. */
    public static void calculateArrowHead(DPoint3 back, DPoint3 front, double ct, double[] x, double[] y, int flags) {
        // The wing offset is the shaft direction turned a quarter turn and scaled by ct: back
        // (0,0), front (10,0) and ct 0.3 put the wings at (0,3) and (0,-3).
        double dx = front.x - back.x, dy = front.y - back.y;
        double wx = -dy * ct, wy = dx * ct;
        // Flag 2 collapses the first wing onto the base centre and flag 4 the second; with both
        // set only the line to the tip remains.
        boolean onlySecond = (flags & 2) != 0;
        boolean onlyFirst = (flags & 4) != 0;
        x[0] = onlySecond ? back.x : back.x + wx;
        y[0] = onlySecond ? back.y : back.y + wy;
        x[1] = front.x;
        y[1] = front.y;
        x[2] = onlyFirst ? back.x : back.x - wx;
        y[2] = onlyFirst ? back.y : back.y - wy;
        x[3] = back.x;
        y[3] = back.y;
    }

    /** Calculates the outline of a head and fills it; the head is then marked as drawn. */
    public static void drawArrowHead(Graphics2D g, DPoint3 back, DPoint3 front, double ct, double[] x, double[] y, int flags) {
        calculateArrowHead(back, front, ct, x, y, flags);
        g.fill(head(x, y));
        // NaN in x[3] marks the head as drawn, so draw_ArrowTail_Line_Arc does not fill it a
        // second time.
        x[3] = Double.NaN;
    }

    /**
     * Draws the shaft from p1 to p2, as an arc bowing by the angle (degrees) when it is not 0,
     * with the current stroke. Heads that were only calculated are drawn with it: a retrosynthetic
     * arrow gets two parallel shafts and an open head, an equilibrium arrow two parallel shafts with
     * opposite half heads, other arrows filled heads.
     */
    public static void draw_ArrowTail_Line_Arc(Graphics2D g, DPoint3 p1, DPoint3 p2, double angle,
                                               double[][] x, double[][] y, int arrowType, double scale, double strokew) {
        boolean head1Pending = isPending(x, 1);
        // The double-shaft styles apply only to straight arrows whose second head is still
        // pending; arcs and drawn heads fall through to the plain shaft.
        if (angle == 0 && head1Pending && arrowType == RETROSYNTHETIC) {
            // The shafts lie half a wing offset either side of the centre line: a wing 6 away from
            // the base centre puts them 3 to each side, inside the open head.
            double off = offset(x[1], y[1], p2) / 2;
            g.draw(shifted(p1, p2, off));
            g.draw(shifted(p1, p2, -off));
            // Drawn, not filled, and not closed: wing, tip, wing gives an open head.
            Path2D open = new Path2D.Double();
            open.moveTo(x[1][0], y[1][0]);
            open.lineTo(x[1][1], y[1][1]);
            open.lineTo(x[1][2], y[1][2]);
            g.draw(open);
            return;
        }
        if (angle == 0 && head1Pending && arrowType == EQUILIBRIUM) {
            // The shafts stay at least 1.5 stroke widths from the centre line: a wing offset of 4
            // gives 2, but a stroke of 2 raises it to 3.
            double off = Math.max(offset(x[1], y[1], p2) / 2, strokew * 1.5);
            double len = Math.hypot(p2.x - p1.x, p2.y - p1.y);
            // hl is the head's length, base centre to tip; hw below is its wing offset.
            double hl = Math.hypot(x[1][1] - x[1][3], y[1][1] - y[1][3]);
            double ux = (p2.x - p1.x) / len, uy = (p2.y - p1.y) / len;
            double nx = -uy, ny = ux;
            double hw = Math.hypot(x[1][0] - x[1][3], y[1][0] - y[1][3]);
            DPoint3 a1 = new DPoint3(p1.x + nx * off, p1.y + ny * off, 0);
            // Each shaft runs one head length past its own end, the upper one beyond p2 and the
            // lower one before p1, and its half head is drawn back from that end on the outer
            // side.
            DPoint3 a2 = new DPoint3(p2.x + ux * hl + nx * off, p2.y + uy * hl + ny * off, 0);
            DPoint3 b1 = new DPoint3(p1.x - ux * hl - nx * off, p1.y - uy * hl - ny * off, 0);
            DPoint3 b2 = new DPoint3(p2.x - nx * off, p2.y - ny * off, 0);
            g.draw(new Line2D.Double(a1.x, a1.y, a2.x, a2.y));
            g.draw(new Line2D.Double(b1.x, b1.y, b2.x, b2.y));
            Path2D halves = new Path2D.Double();
            halves.moveTo(a2.x, a2.y);
            halves.lineTo(a2.x - ux * hl + nx * hw, a2.y - uy * hl + ny * hw);
            halves.moveTo(b1.x, b1.y);
            halves.lineTo(b1.x + ux * hl - nx * hw, b1.y + uy * hl - ny * hw);
            g.draw(halves);
            return;
        }
        if (angle == 0) {
            g.draw(new Line2D.Double(p1.x, p1.y, p2.x, p2.y));
        } else {
            g.draw(arc(p1, p2, angle));
        }
        // Pending heads are filled after the shaft so they cover its ends; heads already drawn are
        // skipped.
        for (int i = 0; i < 2; i++) {
            if (isPending(x, i)) {
                g.fill(head(x[i], y[i]));
            }
        }
    }

    /** Draws a wavy line of three waves between two points in the painter's line thickness. */
    public void paintWavyLine(Graphics2D g, Point p1, Point p2) {
        double len = p1.distance(p2);
        // Equal points draw nothing, which also keeps the division by len away from zero.
        if (len == 0) {
            return;
        }
        double ux = (p2.x - p1.x) / len, uy = (p2.y - p1.y) / len;
        double nx = -uy, ny = ux;
        // Six half waves of len/6 each, with control points 0.8 of that to alternating sides: a 60
        // pixel line gives half waves of 10 pixels with control points 8 pixels off the line.
        int waves = 3;
        double step = len / (2 * waves);
        double amp = step * 0.8;
        Path2D path = new Path2D.Double();
        path.moveTo(p1.x, p1.y);
        for (int i = 0; i < 2 * waves; i++) {
            double s = (i % 2 == 0) ? amp : -amp;
            path.quadTo(p1.x + ux * step * (i + 0.5) + nx * s, p1.y + uy * step * (i + 0.5) + ny * s,
                    p1.x + ux * step * (i + 1), p1.y + uy * step * (i + 1));
        }
        Stroke old = g.getStroke();
        // At least 1 pixel wide; round caps and joins keep the bends smooth. The caller's stroke
        // is put back after drawing.
        g.setStroke(new BasicStroke((float) Math.max(lineThickness, 1), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(path);
        g.setStroke(old);
    }

    private static boolean isPending(double[][] x, int i) {
        // An array of zeros counts as a head never calculated, and NaN in x[3] as one already
        // drawn by drawArrowHead.
        if (x == null || x[i] == null || Double.isNaN(x[i][3])) {
            return false;
        }
        for (double v : x[i]) {
            if (v != 0) {
                return true;
            }
        }
        return false;
    }

    private static Path2D head(double[] x, double[] y) {
        Path2D p = new Path2D.Double();
        p.moveTo(x[0], y[0]);
        p.lineTo(x[1], y[1]);
        p.lineTo(x[2], y[2]);
        p.lineTo(x[3], y[3]);
        p.closePath();
        return p;
    }

    private static double offset(double[] x, double[] y, DPoint3 p2) {
        // The first wing's distance from the base centre, i.e. half the head's width.
        return Math.hypot(x[0] - x[3], y[0] - y[3]);
    }

    private static Line2D shifted(DPoint3 p1, DPoint3 p2, double off) {
        double len = Math.hypot(p2.x - p1.x, p2.y - p1.y);
        // The unit normal times off: a positive off shifts the line to the normal's side, a
        // negative one to the other side.
        double nx = -(p2.y - p1.y) / len * off, ny = (p2.x - p1.x) / len * off;
        return new Line2D.Double(p1.x + nx, p1.y + ny, p2.x + nx, p2.y + ny);
    }

    /** @return the arc from p1 to p2 spanning the angle (degrees), bowing to the left for positive angles */
    private static Arc2D arc(DPoint3 p1, DPoint3 p2, double angle) {
        double a = Math.toRadians(angle);
        double chord = Math.hypot(p2.x - p1.x, p2.y - p1.y);
        // Radius from chord and angle: a chord of 10 at 90 degrees gives 10 / (2 sin 45°), about
        // 7.07.
        double r = chord / (2 * Math.sin(Math.abs(a) / 2));
        double mx = (p1.x + p2.x) / 2, my = (p1.y + p2.y) / 2;
        // Distance from the chord's midpoint to the centre, 5 in that example; clamped at 0 so
        // rounding cannot give the root of a negative number.
        double d = Math.sqrt(Math.max(r * r - chord * chord / 4, 0));
        double nx = -(p2.y - p1.y) / chord, ny = (p2.x - p1.x) / chord;
        // The centre lies on the side of the chord opposite to the bow.
        double sign = a > 0 ? -1 : 1;
        double cx = mx + sign * nx * d, cy = my + sign * ny * d;
        // y is negated because Arc2D angles grow counter-clockwise with y pointing up, while pixel
        // y grows downward.
        double start = Math.toDegrees(Math.atan2(-(p1.y - cy), p1.x - cx));
        double end = Math.toDegrees(Math.atan2(-(p2.y - cy), p2.x - cx));
        double extent = end - start;
        // The extent is first taken the short way round, within -180..180 degrees.
        while (extent > 180) {
            extent -= 360;
        }
        while (extent < -180) {
            extent += 360;
        }
        // Above 180 degrees the arc is the larger part of the circle, so the long way round is
        // used instead.
        if (Math.abs(a) > Math.PI) {
            extent = extent > 0 ? extent - 360 : extent + 360;
        }
        return new Arc2D.Double(cx - r, cy - r, 2 * r, 2 * r, start, extent, Arc2D.OPEN);
    }
}
