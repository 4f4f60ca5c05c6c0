package beldetia.marvin;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JFrame;

/**
 * Sizes the frames of the Marvin applications: the size the user last left, else the packed size, never
 * larger than the usable screen area.
 */
class FrameSizer {

    private FrameSizer() {}

    /**
     * Sets the frame to {@code size}, or packs it when {@code size} is null or empty, then shrinks it to
     * the screen area left free by task bars.
     */
    static void setSize(JFrame frame, Dimension size) {
        // A zero or negative width or height counts as no saved size.
        if (size == null || size.width <= 0 || size.height <= 0) {
            frame.pack();
        } else {
            frame.setSize(size);
        }
        Rectangle screen = usableScreen(frame);
        if (screen != null) {
            Dimension d = frame.getSize();
            // This only shrinks the frame and never moves it. For example, a saved 2000x1200 on a
            // 1920x1040 usable area becomes 1920x1040.
            frame.setSize(Math.min(d.width, screen.width), Math.min(d.height, screen.height));
        }
    }

    private static Rectangle usableScreen(JFrame frame) {
        if (GraphicsEnvironment.isHeadless()) {
            // With no screen there is nothing to fit, so the caller keeps the size as set.
            return null;
        }
        GraphicsConfiguration gc = frame.getGraphicsConfiguration();
        // Without a configuration of its own, the frame is fitted to the default screen.
        if (gc == null) {
            gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration();
        }
        Rectangle r = gc.getBounds();
        Insets in = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        // Task bars are subtracted on each side. For example, a 1920x1080 screen with a 40 px
        // bottom bar gives 1920x1040.
        return new Rectangle(r.x + in.left, r.y + in.top,
                             r.width - in.left - in.right, r.height - in.top - in.bottom);
    }
}
