package beldetia.struc.gearch;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Geometric search in a molecule graph: finds the atom or bond nearest to a point, as the editor
 * does when picking.
 */
public class MoleculeGraphGearch {

    /** The graph searched. */
    protected final MoleculeGraph graph;

    /**
     * Creates a search for the graph.
     * @param g the graph to search in
     */
    public MoleculeGraphGearch(MoleculeGraph g) {
        graph = g;
    }

    /** Returns the graph whose atoms and bonds are searched. */
    protected MoleculeGraph searchedGraph() {
        return graph;
    }

    /**
     * Returns the atom nearest to (x, y) within maxDist (2D distance), or null.
     */
    public MolAtom findAtom(double x, double y, double maxDist) {
        MoleculeGraph g = searchedGraph();
        MolAtom best = null;
        // Starting at maxDist makes it the limit. Because the test is <=, an atom exactly at
        // maxDist is found, and a later atom at an equal distance replaces an earlier one.
        double bestD = maxDist;
        for (int i = 0; i < g.getAtomCount(); ++i) {
            MolAtom a = g.getAtom(i);
            // Z is ignored, so atoms at different depths are compared by their projection only.
            double d = Math.hypot(a.getX() - x, a.getY() - y);
            if (d <= bestD) {
                bestD = d;
                best = a;
            }
        }
        return best;
    }

    /**
     * Returns the bond whose segment is nearest to (x, y) within maxDist (2D distance), or null.
     */
    public MolBond findBond(double x, double y, double maxDist) {
        MoleculeGraph g = searchedGraph();
        MolBond best = null;
        double bestD = maxDist;
        for (int i = 0; i < g.getBondCount(); ++i) {
            MolBond b = g.getBond(i);
            double d = segmentDistance(x, y, b.getAtom1().getX(), b.getAtom1().getY(),
                    b.getAtom2().getX(), b.getAtom2().getY());
            if (d <= bestD) {
                bestD = d;
                best = b;
            }
        }
        return best;
    }

    private static double segmentDistance(double px, double py, double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double l2 = dx * dx + dy * dy;
        // t projects the point onto the bond and is clamped to [0, 1] to stay on the segment. A
        // zero-length bond uses atom1. Example: segment (0,0)-(2,0) and point (3,1) give t = 1.5,
        // clamped to 1, so the distance is hypot(1,1) ≈ 1.414.
        double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - x1) * dx + (py - y1) * dy) / l2));
        return Math.hypot(px - (x1 + t * dx), py - (y1 + t * dy));
    }
}
