package beldetia.clustering.gui.component;

import beldetia.clustering.MBaseNode;
import beldetia.clustering.MGraph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Draws the cluster hierarchy as a dendrogram: the top-level clusters at the top, each level of
 * depth one row lower, the input structures spread along the horizontal axis in hierarchy
 * order and every cluster centred over its members. Marked nodes are filled, the active node is
 * ringed. The drawing is zoomed and panned by the factors and offsets the viewer's sliders set.
 */
public class DendogramPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    /** Horizontal space of one input structure, in content units. */
    private static final int UNIT = 16;
    /** Vertical space of one level, in content units. */
    private static final int LEVEL = 40;
    private static final int RADIUS = 4;

    private MGraph graph;
    /**
     * Keyed by node identity, so nodes that are equal but distinct get their own positions.
     */
    private final Map<MBaseNode, double[]> positions = new IdentityHashMap<>();
    private final List<MBaseNode> nodes = new ArrayList<>();
    private int leafCount;
    private int depth;
    private MBaseNode activeNode;
    private boolean displayID;
    private float xZoom = 1;
    private float yZoom = 1;
    private float offsetX;
    private float offsetY;

    public DendogramPanel() {
        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(400, 250));
    }

    /** Lays out the hierarchy. */
    public void setGraph(MGraph g) {
        graph = g;
        positions.clear();
        nodes.clear();
        leafCount = 0;
        depth = g == null ? 0 : g.getDepth();
        if (g != null) {
            for (int i = 0; i < g.getTopLevelClusterCount(); i++) {
                layout(g.getTopLevelCluster(i), 1);
            }
        }
        repaint();
    }

    private double layout(MBaseNode n, int d) {
        double x;
        if (!n.hasChildren()) {
            // Leaves take consecutive slots of width UNIT and sit in the slot's centre; the third
            // leaf, with leafCount 2, gets x = 2.5 * 16 = 40.
            x = (leafCount++ + 0.5) * UNIT;
        } else {
            double sum = 0;
            for (int i = 0; i < n.getChildCount(); i++) {
                sum += layout(n.getChild(i), d + 1);
            }
            // A cluster is placed at the mean x of its direct children; children at 8 and 40 put
            // it at 24.
            x = sum / n.getChildCount();
        }
        // Top-level clusters are at depth 1, so y = 40; each deeper level is 40 lower.
        positions.put(n, new double[] {x, d * LEVEL});
        // Children are added before their parent.
        nodes.add(n);
        return x;
    }

    /** Returns the width of the whole drawing in content units. */
    public int getHorizontalMaximum() {
        // At least one UNIT, so sx never divides by zero when no leaf is laid out.
        return Math.max(UNIT, leafCount * UNIT);
    }

    /** Returns the height of the whole drawing in content units. */
    public int getVerticalMaximum() {
        // One level more than the depth, which leaves a margin below the deepest row; depth 3
        // gives 160.
        return (depth + 1) * LEVEL;
    }

    /** Sets the visible fraction of each axis. */
    public void setZoomFactors(float xZoom, float yZoom) {
        // Zero, negative, infinite and NaN zooms all fall back to 1.
        this.xZoom = xZoom > 0 && !Float.isInfinite(xZoom) ? xZoom : 1;
        this.yZoom = yZoom > 0 && !Float.isInfinite(yZoom) ? yZoom : 1;
        repaint();
    }

    /** Sets the content offsets of the visible window (negative: scrolled right or down). */
    public void setPaintingOffsets(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        repaint();
    }

    public void setActiveNode(MBaseNode node) {
        activeNode = node;
    }

    /** Shows or hides the node IDs. */
    public void setDisplayID(boolean display) {
        displayID = display;
        repaint();
    }

    private double sx(double x) {
        // A zoom of 0.5 spreads half of the content width over the whole panel width.
        return (x + offsetX) / xZoom * getWidth() / getHorizontalMaximum();
    }

    private double sy(double y) {
        double visible = getVerticalMaximum() * yZoom;
        // With offsetY 0, the visible window is the bottom part of the content. With a height of
        // 160 and yZoom 0.5, visible is 80 and top is 80, so y = 80 maps to 0 and y = 160 maps to
        // the panel height.
        double top = getVerticalMaximum() + offsetY - visible;
        return (y - top) / yZoom * getHeight() / getVerticalMaximum();
    }

    /** Returns the y coordinate of a level (depth) on the panel. */
    public int getCoordOfLevel(int level) {
        return (int) Math.round(sy(level * LEVEL));
    }

    /** Returns the level whose row is nearest to the y coordinate of the panel. */
    public int getLevelFromCoord(int y) {
        // Levels start at 1; with depth 0 the result is 1.
        int best = 1;
        for (int l = 1; l <= depth; l++) {
            if (Math.abs(getCoordOfLevel(l) - y) < Math.abs(getCoordOfLevel(best) - y)) {
                best = l;
            }
        }
        return best;
    }

    /** Returns the node drawn at the point, null if none is near. */
    public MBaseNode calculateNodeFromPaintCoordinates(int x, int y) {
        MBaseNode best = null;
        // Hit radius RADIUS + 3 = 7 pixels, compared as squared distances. On a tie, the node
        // later in the list wins.
        double bestD = (RADIUS + 3) * (RADIUS + 3);
        for (MBaseNode n : nodes) {
            double[] p = positions.get(n);
            double dx = sx(p[0]) - x;
            double dy = sy(p[1]) - y;
            double d = dx * dx + dy * dy;
            if (d <= bestD) {
                bestD = d;
                best = n;
            }
        }
        return best;
    }

    @Override
    protected void paintComponent(Graphics g0) {
        super.paintComponent(g0);
        if (graph == null) {
            return;
        }
        Graphics2D g = (Graphics2D) g0;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.GRAY);
        g.setStroke(new BasicStroke(1f));
        for (MBaseNode n : nodes) {
            double[] p = positions.get(n);
            int px = (int) sx(p[0]);
            int py = (int) sy(p[1]);
            for (int i = 0; i < n.getChildCount(); i++) {
                double[] c = positions.get(n.getChild(i));
                int cx = (int) sx(c[0]);
                int cy = (int) sy(c[1]);
                // Each link is an elbow: down from the parent to the midpoint, across, then down
                // to the child.
                int mid = (py + cy) / 2;
                g.drawLine(px, py, px, mid);
                g.drawLine(px, mid, cx, mid);
                g.drawLine(cx, mid, cx, cy);
            }
        }
        // Nodes are drawn after all the links so that the dots cover the line ends.
        for (MBaseNode n : nodes) {
            double[] p = positions.get(n);
            int px = (int) sx(p[0]);
            int py = (int) sy(p[1]);
            g.setColor(n.isMarked() ? Color.RED : (n.hasChildren() ? new Color(0x3060c0) : Color.DARK_GRAY));
            g.fillOval(px - RADIUS, py - RADIUS, 2 * RADIUS, 2 * RADIUS);
            if (n == activeNode) {
                g.setColor(Color.ORANGE);
                g.drawOval(px - RADIUS - 3, py - RADIUS - 3, 2 * RADIUS + 6, 2 * RADIUS + 6);
            }
            if (displayID) {
                g.setColor(Color.BLACK);
                g.drawString(Integer.toString(n.getID()), px + RADIUS + 2, py - RADIUS);
            }
        }
    }
}
