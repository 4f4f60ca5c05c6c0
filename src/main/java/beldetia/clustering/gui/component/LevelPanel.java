package beldetia.clustering.gui.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.BitSet;

import javax.swing.JPanel;

/**
 * The narrow strip beside the dendrogram with one marker per level: clicking a marker marks
 * every node of that level, clicking it again unmarks them.
 */
public class LevelPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private DendogramViewer viewer;
    /**
     * The bit index is the level number; bit 0 is never used.
     */
    private final BitSet selected = new BitSet();

    /**
     * @param viewer the dendrogram whose levels the strip shows
     */
    public LevelPanel(DendogramViewer viewer) {
        this.viewer = viewer;
        setPreferredSize(new Dimension(18, 100));
        setMinimumSize(new Dimension(18, 10));
        setBackground(new Color(0xeeeeee));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicks are ignored after onRemove and while the hierarchy has no levels.
                if (LevelPanel.this.viewer == null || LevelPanel.this.viewer.getLevelCount() == 0) {
                    return;
                }
                // Every click maps to the nearest level, even between markers.
                int level = LevelPanel.this.viewer.getLevelFromCoord(e.getY());
                // A second click on the same level undoes the first.
                if (selected.get(level)) {
                    selected.clear(level);
                    LevelPanel.this.viewer.unmarkLevel(level);
                } else {
                    selected.set(level);
                    LevelPanel.this.viewer.markLevel(level);
                }
                repaint();
            }
        });
    }

    /** Forgets the selected levels. */
    public void clearSelection() {
        selected.clear();
        repaint();
    }

    /** Called when the viewer shows a new hierarchy. */
    public void graphChanged() {
        selected.clear();
        repaint();
    }

    /** Releases the viewer. */
    public void onRemove() {
        viewer = null;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (viewer == null) {
            return;
        }
        // The markers use the dendrogram's level coordinates, so they line up with its rows; each
        // marker is 8 pixels high, centred on the level.
        for (int l = 1; l <= viewer.getLevelCount(); l++) {
            int y = viewer.getCoordOfLevel(l);
            g.setColor(selected.get(l) ? Color.RED : Color.GRAY);
            g.fillRect(3, y - 4, getWidth() - 6, 8);
        }
    }
}
