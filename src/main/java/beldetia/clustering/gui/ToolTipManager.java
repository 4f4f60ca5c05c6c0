package beldetia.clustering.gui;

import beldetia.clustering.gui.component.DendogramPanel;
import beldetia.clustering.gui.component.DendogramViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Shows a tool tip with the structure image and the text of the dendrogram node under the
 * mouse, in a small window that follows the mouse over the dendrogram.
 */
public class ToolTipManager {

    private DendogramPanel panel;
    private final MolToolTip tip = new MolToolTip();
    private boolean enabled = true;
    /**
     * Kept in a field so that unregisterComponent removes the same listener instance that the
     * constructor added.
     */
    private final MouseAdapter follower = new MouseAdapter() {
        @Override
        public void mouseMoved(MouseEvent e) {
            tip.moveNear(e);
        }
    };

    /**
     * @param panel the dendrogram the tips belong to
     */
    public ToolTipManager(DendogramPanel panel) {
        this.panel = panel;
        panel.addMouseMotionListener(follower);
    }

    /** Returns the tool tip, which the viewer fills. */
    public MolToolTip getToolTip() {
        return tip;
    }

    /** Allows or forbids the tips; forbidding hides the shown tip. */
    public void enableTips(boolean enable) {
        enabled = enable;
        if (!enable) {
            hideTip();
        }
    }

    public boolean isTipsEnabled() {
        return enabled;
    }

    /** Hides the shown tip. */
    public void hideTip() {
        tip.setShown(false);
    }

    /** Stops following the viewer's dendrogram and hides the tip. */
    public void unregisterComponent(DendogramViewer viewer) {
        hideTip();
        if (panel != null) {
            panel.removeMouseMotionListener(follower);
        }
        // Once panel is null, setShown never shows the tip again, so a tip that is filled later
        // stays hidden.
        tip.dispose();
        panel = null;
    }

    /**
     * The tip window: a structure image above a text.
     */
    public class MolToolTip {
        private JWindow window;
        private final JLabel image = new JLabel();
        private final JTextArea text = new JTextArea();
        private boolean hasContent;
        private Point last;

        /**
         * Sets the content; a null image and text hide the tip.
         */
        public void update(Image img, String s) {
            // Only a null image together with a null text leaves the tip empty; either one alone
            // is enough to show it.
            hasContent = img != null || s != null;
            image.setIcon(img == null ? null : new ImageIcon(img));
            text.setText(s == null ? "" : s);
            // The window is null until the first time the tip is shown; repacking resizes an
            // existing window to the new image and text.
            if (window != null) {
                window.pack();
            }
            // Shown only while the manager's tips are enabled, so filling the tip never overrides
            // enableTips(false).
            setShown(hasContent && enabled);
        }

        void moveNear(MouseEvent e) {
            // The position is remembered even while the tip is hidden, so that setShown places a
            // newly shown window at the pointer.
            last = e.getLocationOnScreen();
            if (window != null && window.isVisible()) {
                // 16 pixels right of and below the pointer, so the window does not sit under the
                // cursor.
                window.setLocation(last.x + 16, last.y + 16);
            }
        }

        void setShown(boolean show) {
            // The window is created on the first show and owned by the panel's window, so the
            // panel must be on screen before a tip can appear.
            if (show && panel != null && panel.isShowing()) {
                if (window == null) {
                    window = new JWindow(SwingUtilities.getWindowAncestor(panel));
                    JPanel content = new JPanel(new BorderLayout());
                    content.setBackground(new Color(0xffffd7));
                    content.setBorder(BorderFactory.createLineBorder(Color.GRAY));
                    text.setEditable(false);
                    text.setOpaque(false);
                    content.add(image, BorderLayout.CENTER);
                    content.add(text, BorderLayout.SOUTH);
                    window.setContentPane(content);
                    window.pack();
                }
                if (last != null) {
                    window.setLocation(last.x + 16, last.y + 16);
                }
                window.setVisible(true);
            } else if (window != null) {
                window.setVisible(false);
            }
        }

        void dispose() {
            if (window != null) {
                window.dispose();
                window = null;
            }
        }
    }
}
