package beldetia.marvin.paint.internal.util.clip;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects areas to be kept clear (the gaps where bonds cross) and gives the clip that excludes
 * those touching a shape. Areas are filed by the quarters of the region they fall in, so only the
 * ones near the shape are subtracted.
 */
public class QuadTree {

    /**
     * A node splits once it holds more than 8 areas, unless it is already 6 levels deep, so the
     * smallest cells are 1/64 of the root region's width and height.
     */
    private static final int MAX_ITEMS = 8;
    private static final int MAX_DEPTH = 6;

    private final Rectangle2D region;
    private final int depth;
    private final List<Area> items = new ArrayList<>();
    private QuadTree[] children;

    public QuadTree(Rectangle2D region) {
        this(region, 0);
    }

    private QuadTree(Rectangle2D region, int depth) {
        this.region = region;
        this.depth = depth;
    }

    /** Adds an area to keep clear. */
    public void add(Area a) {
        // An area goes to a child only if the child's region holds its whole bounds. Areas that
        // straddle a quarter border, or lie outside the root region, stay at this node and are
        // tested on every query.
        Rectangle2D b = a.getBounds2D();
        if (children != null) {
            for (QuadTree c : children) {
                if (c.region.contains(b)) {
                    c.add(a);
                    return;
                }
            }
        }
        items.add(a);
        // Split re-adds the old items while children already exist, so this check cannot run again
        // at the same node.
        if (children == null && items.size() > MAX_ITEMS && depth < MAX_DEPTH) {
            split();
        }
    }

    /** @return the shape less every stored area that meets its bounds */
    public Area calculate(Shape shape) {
        Area clip = new Area(shape);
        subtract(clip, shape.getBounds2D());
        return clip;
    }

    private void subtract(Area clip, Rectangle2D sb) {
        for (Area a : items) {
            // Only areas whose bounds meet the shape's bounds are subtracted.
            if (a.getBounds2D().intersects(sb)) {
                clip.subtract(a);
            }
        }
        if (children != null) {
            for (QuadTree c : children) {
                // A child whose region misses the shape's bounds is skipped with everything below
                // it.
                if (c.region.intersects(sb)) {
                    c.subtract(clip, sb);
                }
            }
        }
    }

    private void split() {
        // E.g. a region at (0,0) of 100 by 100 splits into four 50 by 50 quarters at (0,0),
        // (50,0), (0,50) and (50,50).
        double w = region.getWidth() / 2, h = region.getHeight() / 2;
        double x = region.getX(), y = region.getY();
        children = new QuadTree[]{
                new QuadTree(new Rectangle2D.Double(x, y, w, h), depth + 1),
                new QuadTree(new Rectangle2D.Double(x + w, y, w, h), depth + 1),
                new QuadTree(new Rectangle2D.Double(x, y + h, w, h), depth + 1),
                new QuadTree(new Rectangle2D.Double(x + w, y + h, w, h), depth + 1)};
        List<Area> old = new ArrayList<>(items);
        items.clear();
        for (Area a : old) {
            add(a);
        }
    }
}
