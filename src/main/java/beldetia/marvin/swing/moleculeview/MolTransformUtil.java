package beldetia.marvin.swing.moleculeview;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MoleculeGraph;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * View transformations of a molecule painter, in screen terms: moving the picture by pixels, zooming
 * about a fixed pixel, rotating about a molecule point, and fitting structures into an area.
 */
public final class MolTransformUtil {

    private MolTransformUtil() {
    }

    /**
     * The signed angle (radians) from {@code from} to {@code to} seen from {@code center}, in screen
     * coordinates (positive counterclockwise on the screen).
     */
    public static double calcAngle(Point from, Point center, Point to) {
        // Screen y grows downward, so the y difference is negated to make counterclockwise turns
        // on the screen positive.
        double a1 = Math.atan2(-(from.y - center.y), from.x - center.x);
        double a2 = Math.atan2(-(to.y - center.y), to.x - center.x);
        double d = a2 - a1;
        // The difference is folded into [-π, π] to give the shorter turn: from 170° to -170° the
        // raw -340° becomes +20° (about 0.349 rad).
        while (d > Math.PI) {
            d -= 2 * Math.PI;
        }
        while (d < -Math.PI) {
            d += 2 * Math.PI;
        }
        return d;
    }

    /** Moves the view so the picture shifts by (-dx, -dy) pixels (a point at {@code p} goes to {@code p - d}). */
    public static void translate(int dx, int dy, MolPainter painter) {
        // Moving the corner by +d moves every drawn point by -d pixels.
        Point c = painter.getCorner();
        painter.setCorner(new Point2D.Double(c.x + dx, c.y + dy));
    }

    /** Multiplies the scale by {@code factor}, keeping the molecule point under {@code fixpoint} in place. */
    public static void scale(double factor, Point fixpoint, MolPainter painter) {
        // The molecule point under the pixel is taken before rescaling. Afterwards it lands
        // elsewhere, and translating by that offset puts it back: if it moved from (100, 100) to
        // (130, 90), the view is translated by (30, -10).
        DPoint3 m = painter.calcMolP(fixpoint.x, fixpoint.y);
        painter.setScale(painter.getScale() * factor);
        Point after = pixel(m, painter);
        translate(after.x - fixpoint.x, after.y - fixpoint.y, painter);
    }

    /** Rotates the view about the molecule point {@code center} by the angles about the x, y and z axes. */
    public static void rotate(DPoint3 center, double ax, double ay, double az, MolPainter painter) {
        CTransform3D t = new CTransform3D();
        // Zero angles add no rotation. The rest are combined in x, y, z order, then applied about
        // center.
        if (ax != 0) {
            t.setRotation(1, 0, 0, ax);
        }
        if (ay != 0) {
            CTransform3D r = new CTransform3D();
            r.setRotation(0, 1, 0, ay);
            t.mul(r);
        }
        if (az != 0) {
            CTransform3D r = new CTransform3D();
            r.setRotation(0, 0, 1, az);
            t.mul(r);
        }
        t.setRotationCenter(center);
        painter.transform(t, false);
    }

    /** Fits the structures into the area with {@code center} in its middle. */
    public static void zoomToFragment(MoleculeGraph[] fragments, DPoint3 center, Dimension size, MolPainter painter) {
        zoomToFragment(fragments, center, size, painter, 1);
    }

    /**
     * Fits the structures into the area scaled by {@code factor} (1: they just fit) with the molecule point
     * {@code center} (null: the structures' center) in its middle.
     */
    public static void zoomToFragment(MoleculeGraph[] fragments, DPoint3 center, Dimension size, MolPainter painter,
                                      double factor) {
        // With no structures or an empty area the painter is left untouched.
        if (fragments.length == 0 || size.width <= 0 || size.height <= 0) {
            return;
        }
        MoleculeGraph all = fragments[0];
        // Several structures are fused into a clone, so fragments[0] is not the graph that
        // receives the others.
        if (fragments.length > 1) {
            all = fragments[0].clone();
            for (int i = 1; i < fragments.length; i++) {
                all.fuse(fragments[i].clone());
            }
        }
        // Order matters: screen and bounds are set before maxScale is asked, and the scale is
        // final before the center's pixel is computed.
        painter.setScreen(size);
        painter.setBoundsFor(all);
        painter.setScale(painter.maxScale(size) * factor);
        DPoint3 c = center != null ? center : all.calcCenter();
        Point p = pixel(c, painter);
        // Moves c to the middle pixel: c at (300, 120) in a 400×200 area translates by (100, 20).
        translate(p.x - size.width / 2, p.y - size.height / 2, painter);
    }

    /**
     * Fits the structures into the area (the caller has already picked them, e.g. the members of R-group
     * {@code rGroupNumber}; -1 for none).
     */
    public static void zoomToFragment(MoleculeGraph[] fragments, Dimension size, MolPainter painter, int rGroupNumber) {
        zoomToFragment(fragments, null, size, painter, 1);
    }

    /**
     * Works on a copy, because calcGP writes the screen position into the point it gets; the
     * result is rounded to the nearest pixel.
     */
    private static Point pixel(DPoint3 m, MolPainter painter) {
        DPoint3 p = new DPoint3(m);
        painter.calcGP(p);
        return new Point((int) Math.round(p.x), (int) Math.round(p.y));
    }
}
