package beldetia.marvin.view.swing.modules;

import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import javax.swing.Timer;

/**
 * Builds the viewer panel of a list of result structures: a table of cells of the given size, or, as an
 * animation, one cell that shows the structures one after the other.
 */
public class MolsView {

    /** Time each frame of an animation is shown, in milliseconds. */
    static final int FRAME_MILLIS = 500;

    private int size = 200;
    private int visibleRows = 2;
    private int cols = 2;
    private int dim = 2;
    private int cells;
    private Molecule[] mols;
    private boolean animation;

    /** The width and height of a cell in pixels. */
    public void setSize(int size) {
        this.size = size;
    }

    public void setVisibleRows(int n) {
        visibleRows = n;
    }

    public void setCols(int n) {
        // At least one column, so the row count below never divides by zero.
        cols = Math.max(1, n);
    }

    /** The dimension of the structures (2 or 3), for the background and rendering. */
    public void setDim(int d) {
        dim = d;
    }

    /** The number of cells (filled later, e.g. from a document source). */
    public void setCells(int n) {
        cells = n;
    }

    /** The structures shown. */
    public void setMols(Molecule[] m) {
        mols = m;
    }

    /** Whether the structures are shown one after the other in one cell. */
    public void setAnimation(boolean b) {
        animation = b;
    }

    /** The viewer panel, or null if there is nothing to show. */
    public ViewPanel createViewPanel() {
        // Given structures take precedence over the cell count.
        int n = mols != null ? mols.length : cells;
        if (n <= 0) {
            return null;
        }
        ViewPanel vp = new ViewPanel(null, dim, null);
        // An animation uses a single 1 x 1 cell, however many structures there are.
        int shown = animation ? 1 : n;
        int c = animation ? 1 : Math.min(cols, n);
        String param = ":M:" + size + ":" + size;
        // Rows are n / c rounded up, capped at visibleRows. For example, 5 structures in 2 columns
        // need 3 rows, of which 2 are visible.
        vp.setTable(shown, c, Math.min(visibleRows, (shown + c - 1) / c), ":1:1:M:0:0:1:1:c:b:1:1", param);
        if (mols != null && !animation) {
            for (int i = 0; i < mols.length; i++) {
                vp.setM(i, mols[i]);
            }
        } else if (mols != null) {
            vp.setM(0, mols[0]);
            // A one-element array, because the timer lambda cannot reassign a local.
            int[] frame = {0};
            Timer t = new Timer(FRAME_MILLIS, e -> {
                // Wraps from the last structure back to the first; with one structure the same
                // frame is set again.
                frame[0] = (frame[0] + 1) % mols.length;
                vp.setM(0, mols[frame[0]]);
            });
            // The timer runs only while the panel is showing, and stops when the panel is hidden
            // or removed.
            vp.addHierarchyListener(e -> {
                if (vp.isShowing()) {
                    t.start();
                } else {
                    t.stop();
                }
            });
        }
        return vp;
    }
}
