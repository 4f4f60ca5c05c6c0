package beldetia.marvin.common.swing;

import beldetia.marvin.common.swing.modules.ExceptionFrame;
import beldetia.marvin.util.ErrorDisplay;

import java.awt.Component;

import javax.swing.JApplet;

/**
 * Shows errors in an {@link ExceptionFrame} over the given component (which also shows licence
 * problems with their licence text); the stack trace goes to standard error as well.
 */
public class SwingErrorDisplay extends ErrorDisplay {

    private final Component parent;

    /** Errors shown over {@code parent} (a panel or a frame). */
    public SwingErrorDisplay(Component parent) {
        this.parent = parent;
    }

    /** Errors of a panel: shown over its applet when it runs in one, else over the panel. */
    @SuppressWarnings("deprecation")
    public SwingErrorDisplay(MolPanel panel, JApplet applet) {
        // A panel inside an applet reports over the applet.
        this(applet != null ? applet : panel);
    }

    @Override
    public void error(String message, Throwable t) {
        // With no throwable only the message frame appears; nothing goes to standard error.
        if (t != null) {
            t.printStackTrace();
        }
        new ExceptionFrame(message, null, t, false, parent).show();
    }
}
