package beldetia.marvin.swing.moleculeview;

import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A molecule view that marks atoms with coloured rings (one set of atoms per colour) and, with a
 * {@link MarkController}, reports the atom under the pointer as property changes {@code "atomHovered"}
 * and {@code "atomClicked"} (atom indices; -1 when the pointer is over no atom).
 */
public class MarkableMoleculeViewComponent extends MoleculeViewComponent {

    private static final long serialVersionUID = 1L;

    /** Distance in pixels within which the pointer is over an atom. */
    static final int PICK_RADIUS = 10;

    /**
     * Colours are painted in the order first marked, so later colours draw over earlier rings.
     * Each TreeSet holds an index only once.
     */
    private final Map<Color, Set<Integer>> marks = new LinkedHashMap<>();
    private MarkController controller;
    /**
     * The last index reported, so "atomHovered" fires only when the atom under the pointer
     * changes.
     */
    private int hovered = -1;

    public MarkableMoleculeViewComponent() {
        MouseAdapter m = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                if (controller != null && controller.isHoverEnabled()) {
                    int a = atomAt(e.getPoint());
                    if (a != hovered) {
                        int old = hovered;
                        hovered = a;
                        firePropertyChange("atomHovered", old, a);
                    }
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Leaving resets to -1, so coming back over the same atom fires again.
                if (controller != null && controller.isHoverEnabled() && hovered != -1) {
                    int old = hovered;
                    hovered = -1;
                    firePropertyChange("atomHovered", old, -1);
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (controller != null && controller.isClickEnabled() && e.getButton() == controller.getClickButton()) {
                    int a = atomAt(e.getPoint());
                    // With null as the old value every click fires, even repeated ones on the same
                    // atom. A click over no atom fires -1.
                    firePropertyChange("atomClicked", null, a);
                }
            }
        };
        addMouseListener(m);
        addMouseMotionListener(m);
    }

    /** Sets how the atoms under the pointer are reported. */
    public void setMarkController(MarkController c) {
        controller = c;
    }

    /** Marks the atoms (by index) with a ring of the colour, adding to the atoms marked with it. */
    public void markAtoms(Set<Integer> atoms, Color color) {
        // Adds to the colour's set instead of replacing it; call removeColorMark first to replace.
        marks.computeIfAbsent(color, c -> new TreeSet<>()).addAll(atoms);
        repaint();
    }

    /** Removes the marks of a colour. */
    public void removeColorMark(Color color) {
        if (marks.remove(color) != null) {
            repaint();
        }
    }

    /** Removes every mark. */
    public void removeColorMarks() {
        marks.clear();
        repaint();
    }

    /** The index of the atom nearest to the point within {@link #PICK_RADIUS} pixels, or -1. */
    int atomAt(Point p) {
        Molecule m = getMolecule();
        if (m == null) {
            return -1;
        }
        int best = -1;
        // Squared distances avoid square roots. With a radius of 10 the limit is 100, so a pointer
        // 6 and 8 pixels away (36 + 64) still counts. With <=, a tie goes to the higher index.
        double bestDist = PICK_RADIUS * PICK_RADIUS;
        for (int i = 0; i < m.getAtomCount(); i++) {
            Point q = getMoleculePointInPixels(m.getAtom(i).getLocation());
            double d = q.distanceSq(p);
            if (d <= bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Molecule m = getMolecule();
        if (m == null || marks.isEmpty()) {
            return;
        }
        // Drawing on a copy keeps the stroke and hints from reaching later painting; the copy is
        // disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setStroke(new BasicStroke(2f));
        for (Map.Entry<Color, Set<Integer>> e : marks.entrySet()) {
            g2.setColor(e.getKey());
            for (int i : e.getValue()) {
                // Indices outside the current molecule are skipped, so marks left from a larger
                // molecule do not throw.
                if (i >= 0 && i < m.getAtomCount()) {
                    DPoint3 loc = m.getAtom(i).getLocation();
                    Point q = getMoleculePointInPixels(loc);
                    // The ring has the same radius as the pick area, so a ring shows where
                    // hovering selects that atom.
                    g2.drawOval(q.x - PICK_RADIUS, q.y - PICK_RADIUS, 2 * PICK_RADIUS, 2 * PICK_RADIUS);
                }
            }
        }
        g2.dispose();
    }
}
