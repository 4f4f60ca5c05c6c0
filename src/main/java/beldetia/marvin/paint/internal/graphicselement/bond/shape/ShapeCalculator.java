package beldetia.marvin.paint.internal.graphicselement.bond.shape;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * Builds the filled outline of one bond line between two graphical points: a plain line, a
 * solid or hashed wedge (narrow at the first point), a wavy line, a bold or a hashed line.
 */
public abstract class ShapeCalculator {

    /** A plain line of the bond's width. */
    public static final ShapeCalculator PLAIN = new ShapeCalculator() {
        // The shared calculators hold no state, so one instance serves every bond.
        @Override
        public Shape createShape(Point2D from, Point2D to, MolBond bond, BondConfigurer config) {
            return stroke(config.getLineWidth(bond)).createStrokedShape(new Line2D.Double(from, to));
        }
    };

    /** A bold line. */
    public static final ShapeCalculator BOLD = new ShapeCalculator() {
        @Override
        public Shape createShape(Point2D from, Point2D to, MolBond bond, BondConfigurer config) {
            // The bold width is a floor: a bond whose own width is larger keeps its own.
            return stroke((float) Math.max(config.getBoldLineWidth(), config.getLineWidth(bond)))
                    .createStrokedShape(new Line2D.Double(from, to));
        }
    };

    /** A line of short dashes. */
    public static final ShapeCalculator HASHED_LINE = new ShapeCalculator() {
        @Override
        public Shape createShape(Point2D from, Point2D to, MolBond bond, BondConfigurer config) {
            float w = config.getLineWidth(bond);
            // Dashes and gaps are equal and at least two line widths long, so a small hash spacing
            // cannot give gaps narrower than the line.
            float dash = (float) Math.max(config.getHashSpacing(), 2 * w);
            BasicStroke s = new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f,
                    new float[]{dash, dash}, 0f);
            return s.createStrokedShape(new Line2D.Double(from, to));
        }
    };

    /** A solid wedge pointing up from the first point. */
    public static final ShapeCalculator WEDGE = new ShapeCalculator() {
        @Override
        public Shape createShape(Point2D from, Point2D to, MolBond bond, BondConfigurer config) {
            double half = wedgeHalfWidth(config);
            double[] n = normal(from, to);
            Path2D p = new Path2D.Double();
            // The narrow end keeps a quarter line width each side, half a line width in all, so
            // the tip does not shrink to a point.
            double tip = config.getLineWidth(bond) / 4.0;
            p.moveTo(from.getX() + n[0] * tip, from.getY() + n[1] * tip);
            // The outline goes along one side from narrow to broad end, crosses the broad end,
            // then returns along the other side, so the path never crosses itself.
            p.lineTo(to.getX() + n[0] * half, to.getY() + n[1] * half);
            p.lineTo(to.getX() - n[0] * half, to.getY() - n[1] * half);
            p.lineTo(from.getX() - n[0] * tip, from.getY() - n[1] * tip);
            p.closePath();
            return p;
        }
    };

    /** A hashed wedge pointing down from the first point: crossing strokes widening towards the second point. */
    public static final ShapeCalculator HASHED_WEDGE = new ShapeCalculator() {
        @Override
        public Shape createShape(Point2D from, Point2D to, MolBond bond, BondConfigurer config) {
            double half = wedgeHalfWidth(config);
            double[] n = normal(from, to);
            double len = from.distance(to);
            double spacing = Math.max(config.getHashSpacing(), 2.5 * config.getLineWidth(bond));
            // There are always at least two strokes, one at each end, which also keeps count - 1
            // from being zero. A 30-long bond with spacing 6 gets round(5) + 1 = 6 strokes, at t =
            // 0, 0.2, ..., 1.
            int count = Math.max(2, (int) Math.round(len / spacing) + 1);
            GeneralPath hashes = new GeneralPath();
            BasicStroke s = stroke(config.getLineWidth(bond));
            for (int i = 0; i < count; i++) {
                double t = (double) i / (count - 1);
                double x = from.getX() + (to.getX() - from.getX()) * t;
                double y = from.getY() + (to.getY() - from.getY()) * t;
                // Strokes widen linearly up to the wedge's half width but never drop below half a
                // line width, so the stroke at t = 0 still shows.
                double h = Math.max(half * t, config.getLineWidth(bond) / 2.0);
                // Appending without connecting keeps every stroke a separate sub-path.
                hashes.append(s.createStrokedShape(new Line2D.Double(x + n[0] * h, y + n[1] * h,
                        x - n[0] * h, y - n[1] * h)), false);
            }
            return hashes;
        }
    };

    /** A wavy line, for bonds of unknown stereo. */
    public static final ShapeCalculator WAVY = new ShapeCalculator() {
        @Override
        public Shape createShape(Point2D from, Point2D to, MolBond bond, BondConfigurer config) {
            double len = from.distance(to);
            double amp = Math.max(config.getLineSpacing() * 0.35, config.getLineWidth(bond));
            // There are at least two waves, each about six amplitudes long. A 60-long bond with
            // amplitude 3 gets round(60 / 18) = 3 waves, drawn as six half-wave steps of 10.
            int waves = Math.max(2, (int) Math.round(len / (6 * amp)));
            double step = len / (2 * waves);
            double ux = (to.getX() - from.getX()) / len, uy = (to.getY() - from.getY()) / len;
            double[] n = normal(from, to);
            Path2D p = new Path2D.Double();
            p.moveTo(from.getX(), from.getY());
            for (int i = 0; i < 2 * waves; i++) {
                double sign = (i % 2 == 0) ? 1 : -1;
                // Control points alternate sides at twice the amplitude. A quadratic curve reaches
                // half its control point's offset at its middle, so the peaks stand one amplitude
                // off the axis.
                double cx = from.getX() + ux * step * (i + 0.5) + n[0] * amp * sign * 2;
                double cy = from.getY() + uy * step * (i + 0.5) + n[1] * amp * sign * 2;
                p.quadTo(cx, cy, from.getX() + ux * step * (i + 1), from.getY() + uy * step * (i + 1));
            }
            return stroke(config.getLineWidth(bond)).createStrokedShape(p);
        }
    };

    /**
     * @return the outline of the line from the first to the second point
     */
    public abstract Shape createShape(Point2D from, Point2D to, MolBond bond, BondConfigurer config);

    /** @return a round stroke of the width */
    protected static BasicStroke stroke(float width) {
        return new BasicStroke(width, BondConfigurer.DEFAULT_LINE_CAP, BondConfigurer.DEFAULT_LINE_JOIN);
    }

    /** @return half the width of a wedge's broad end */
    protected static double wedgeHalfWidth(BondConfigurer config) {
        // A wedge's broad end is at least 1.2 spacings wide even when the stereo line width is
        // narrower. Spacing 8 gives a half width of at least 4.8.
        return Math.max(config.getStereoLineWidth() / 2, config.getLineSpacing() * 0.6);
    }

    /** @return the unit normal of the direction from the first to the second point */
    protected static double[] normal(Point2D from, Point2D to) {
        double dx = to.getX() - from.getX(), dy = to.getY() - from.getY();
        double len = Math.hypot(dx, dy);
        // Coincident points give a zero normal, so a wedge or its hashes collapse onto the line
        // instead of dividing by zero.
        return len == 0 ? new double[]{0, 0} : new double[]{-dy / len, dx / len};
    }
}
