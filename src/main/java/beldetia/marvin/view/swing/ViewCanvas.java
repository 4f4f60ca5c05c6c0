package beldetia.marvin.view.swing;

import beldetia.marvin.MolPrinter;
import beldetia.marvin.common.swing.MolCanvas;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * The structure of one viewer cell. The structure is fitted to the canvas (or drawn at the panel's table
 * scale); dragging with Ctrl+Shift (or any drag on a 3D structure) rotates it in 3D, which the viewer
 * keeps as the view transform of the cell ({@link #resetView()} turns it back).
 */
public class ViewCanvas extends MolCanvas implements CallbackIface, MouseListener, MouseMotionListener {

    private static final long serialVersionUID = 1L;

    /** Largest magnification when a structure is fitted, so small molecules keep a normal size. */
    private static final double MAX_FIT_SCALE = 28;

    private final ViewPanel panel;
    private final int index;
    private MDocument doc;
    /** The original coordinates, kept while the view is rotated. */
    private MoleculeGraph original;
    private MolPainter painter;

    public ViewCanvas(ViewPanel panel, int index) {
        this.panel = panel;
        this.index = index;
        setOpaque(true);
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    /** The document shown, or null. */
    public MDocument getDocument() {
        return doc;
    }

    /** Shows a document (null for none). */
    public void setDocument(MDocument d) {
        if (d != doc) {
            doc = d;
            // A new document drops the saved coordinates, so resetView cannot write old
            // coordinates into it.
            original = null;
            documentChanged();
        }
    }

    /** Recomputes the painter's bounds after the document changed, and repaints. */
    public void documentChanged() {
        // The painter is rebuilt lazily by getPainter, with bounds and scale taken from the
        // current coordinates.
        painter = null;
        repaint();
    }

    /**
     * The painter of the panel's display settings over this canvas's document, with the scale that fits
     * the structure into the canvas.
     */
    @Override
    public MolPainter getPainter() {
        if (painter == null) {
            painter = new MolPainter(panel.painterCommon);
            painter.setCentralized(true);
            if (doc != null) {
                painter.setBoundsFor(doc);
                java.awt.Dimension d = getSize();
                // Before the canvas has a size the painter keeps its default scale.
                if (d.width > 0 && d.height > 0) {
                    painter.setScale(fitScale(painter.maxScale(d)));
                }
            }
        }
        return painter;
    }

    private double fitScale(double max) {
        double tab = panel.getTabScale();
        // A positive table scale overrides fitting. Otherwise the fitted scale is capped: a fit of
        // 40 gives 28, a fit of 10 stays 10.
        return tab > 0 ? tab : Math.min(max, MAX_FIT_SCALE);
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        // The background is still filled when there is nothing to draw.
        if (doc == null || doc.getMainMoleculeGraph() == null || doc.getMainMoleculeGraph().getAtomCount() == 0) {
            return;
        }
        Insets in = getInsets();
        Rectangle r = new Rectangle(in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
        // Insets larger than the canvas leave no room to draw.
        if (r.width <= 0 || r.height <= 0) {
            return;
        }
        paintStructure((Graphics2D) g, r, getBackground(), false);
    }

    /**
     * Draws the structure into the rectangle with the panel's display settings, fitted to it (or at
     * the panel's table scale); for print, fitted to it whatever its size.
     */
    public void paintStructure(Graphics2D g2, Rectangle r, Color bg, boolean print) {
        MolPrinter p = new MolPrinter(doc);
        p.setBackgroundColor(bg);
        p.setSetColoringEnabled(true);
        p.setAtomMappingVisible(true);
        p.setRendering(panel.getRenderingStyle());
        p.setColorScheme(panel.getColorScheme());
        // Printing ignores the table scale and the cap and fills the rectangle.
        p.setScale(print ? p.maxScale(r) : fitScale(p.maxScale(r)));
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        p.paint(g2, r);
    }

    /**
     * Calls of the drag and drop module: {@code getIndex} (the cell index), {@code canbeDnDdrag}
     * (non-null when the structure may be dragged out), {@code getSavedTransform} (the current view
     * rotation, or null).
     */
    @Override
    public Object callback(String method, Object arg) {
        switch (method) {
            case "getIndex":
                return Integer.valueOf(index);
            case "canbeDnDdrag":
                return panel.isDetachable() && doc != null ? Boolean.TRUE : null;
            case "getSavedTransform":
                // Non-null only while the view is rotated.
                return original == null ? null : new CTransform3D();
            default:
                return null;
        }
    }

    /** Turns the structure back to the orientation it had before it was rotated. */
    public void resetView() {
        if (original != null && doc != null) {
            MoleculeGraph g = doc.getMainMoleculeGraph();
            // Copies only as many atoms as both graphs have, in case the atom count changed after
            // the copy was made.
            for (int i = 0; i < g.getAtomCount() && i < original.getAtomCount(); i++) {
                g.getAtom(i).setXYZ(original.getAtom(i).getX(), original.getAtom(i).getY(), original.getAtom(i).getZ());
            }
            original = null;
            documentChanged();
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        initDrag(e);
        requestFocusInWindow();
    }

    /** A drag rotates the structure in 3D (for a 2D structure only with Ctrl+Shift). */
    @Override
    public void mouseDragged(MouseEvent e) {
        // && binds tighter than ||: the drag is ignored when there is no document, or when the
        // panel is not editable and the mode is not NAV_ROTATE3D.
        if (doc == null || panel.getEditable() == 0 && getNavMode() != NAV_ROTATE3D) {
            return;
        }
        MoleculeGraph g = doc.getMainMoleculeGraph();
        // A structure that is not 3D turns only in NAV_ROTATE3D mode.
        if (g == null || (g.getDim() != 3 && getNavMode() != NAV_ROTATE3D)) {
            return;
        }
        if (original == null) {
            // Copied once at the first drag, so resetView restores the orientation from before any
            // rotation.
            original = g.clone();
        }
        CTransform3D u = new CTransform3D();
        rot3D(e, u);
        DPoint3 c = g.calcCenter();
        // Rotating about the structure's own centre keeps it in place on the canvas.
        u.setRotationCenter(c);
        g.transform(u);
        draggedPointerX = e.getX();
        draggedPointerY = e.getY();
        // Rebuilds the painter so its bounds follow the rotated coordinates.
        documentChanged();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    /** The background of the structure. */
    @Override
    public void setBackground(Color c) {
        super.setBackground(c);
        repaint();
    }
}
