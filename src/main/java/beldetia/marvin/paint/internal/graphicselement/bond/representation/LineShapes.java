package beldetia.marvin.paint.internal.graphicselement.bond.representation;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * Line geometry shared by the bond representations drawn with several parallel lines.
 */
final class LineShapes {

    private LineShapes() {
    }

    /**
     * @return the end points moved sideways by offset (positive to the left of the direction on
     *         screen) and shortened by the given lengths at the start and the end
     */
    static Point2D[] offset(Point2D[] ends, double offset, double cutStart, double cutEnd) {
        double dx = ends[1].getX() - ends[0].getX(), dy = ends[1].getY() - ends[0].getY();
        double len = Math.hypot(dx, dy);
        // A zero-length bond has no direction, so its ends come back unmoved and uncut instead of
        // being divided by zero.
        if (len == 0) {
            return new Point2D[]{ends[0], ends[1]};
        }
        double ux = dx / len, uy = dy / len;
        // The normal is the direction turned a quarter turn. For ends (0,0) and (10,0) it is
        // (0,1), so offset 4 gives (0,4) and (10,4).
        double nx = -uy, ny = ux;
        return new Point2D[]{
                new Point2D.Double(ends[0].getX() + nx * offset + ux * cutStart, ends[0].getY() + ny * offset + uy * cutStart),
                new Point2D.Double(ends[1].getX() + nx * offset - ux * cutEnd, ends[1].getY() + ny * offset - uy * cutEnd)};
    }

    /** @return the outline of a solid line */
    static Shape solid(Point2D[] p, float width) {
        return new BasicStroke(width, BondConfigurer.DEFAULT_LINE_CAP, BondConfigurer.DEFAULT_LINE_JOIN)
                .createStrokedShape(new Line2D.Double(p[0], p[1]));
    }

    /** @return the outline of a dashed line whose dashes are dashFactor line widths long */
    static Shape dashed(Point2D[] p, float width, double dashFactor) {
        // Dash and gap are equal: width 1.5 and factor 2.5 give dashes 3.75 long with gaps 3.75
        // long.
        float dash = (float) (width * dashFactor);
        // Butt caps keep each dash exactly its length. Round caps would lengthen every dash by a
        // line width and narrow the gaps, which at factor 1.0 would close them.
        return new BasicStroke(width, BasicStroke.CAP_BUTT, BondConfigurer.DEFAULT_LINE_JOIN, 10f,
                new float[]{dash, dash}, 0f).createStrokedShape(new Line2D.Double(p[0], p[1]));
    }

    /**
     * @return how much the inner line of an aligned double bond is shortened at an end: nothing
     *         where a label already keeps the bond off the atom, else a part of the bond
     */
    static double innerCut(Point2D[] ends, double spacing, boolean labelled) {
        // The cut is a fifth of the bond or 1.2 spacings, whichever is less. A 30-long bond with
        // spacing 8 is cut by min(6, 9.6) = 6.
        return labelled ? 0 : Math.min(ends[0].distance(ends[1]) * 0.2, spacing * 1.2);
    }
}
