package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A window that shows a copy of a sketcher's structure in a viewer panel, in 2D or 3D (opened from the
 * sketcher's "View" actions). It uses the settings of the panel it was opened from.
 */
public class MViewFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    private final Window owner;
    private MolPanel molPanel;
    private MDocument doc;
    private String text;
    private int index;

    public MViewFrame(Window owner) {
        this.owner = owner;
    }

    /** The panel the structure comes from; the viewer shares its settings. */
    public void setMolPanel(MolPanel p) {
        molPanel = p;
    }

    /** The document shown (a copy is made). */
    public void setSketchDoc(MDocument d) {
        doc = d;
    }

    /** A text shown under the structure, or null. */
    public void setText(String s) {
        text = s;
    }

    /** The cell of the source panel the structure comes from. */
    public void setIndex(int i) {
        index = i;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Builds the viewer panel for the given dimension (2 or 3), shows the structure and opens the
     * window with the title.
     */
    public void initNewPanel(int dim, String title) {
        // With no source panel, the viewer gets no user settings as well as no parent panel.
        ViewPanel vp = new ViewPanel(molPanel, dim, molPanel != null ? molPanel.getUserSettings() : null);
        vp.setEditable(1);
        if (doc != null) {
            // The viewer gets its own copy, so edits made in it stay out of the sketcher's
            // document.
            MDocument copy = doc.cloneDocument();
            vp.setDocument(0, copy);
        }
        // Calling this again replaces the earlier viewer and label instead of adding a second set.
        getContentPane().removeAll();
        getContentPane().add(vp, BorderLayout.CENTER);
        if (text != null && !text.isEmpty()) {
            getContentPane().add(new JLabel(text, SwingConstants.CENTER), BorderLayout.SOUTH);
        }
        setTitle(title);
        setSize(420, 420);
        setLocationRelativeTo(owner);
        // With a source panel, that panel shows the window; only a frame opened without one shows
        // itself.
        if (molPanel != null) {
            molPanel.showWindow(this);
        } else {
            setVisible(true);
        }
    }
}
