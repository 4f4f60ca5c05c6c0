package beldetia.marvin.swing.action;

import beldetia.marvin.swing.MAction;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

/**
 * The "close" menu action of a window: it tells the window's listener that the window is closing, as
 * the window's close button would.
 */
public class WindowCloseAction extends MAction {

    private static final long serialVersionUID = 1L;

    private final Window window;
    private final WindowListener listener;

    public WindowCloseAction(ResourceBundle rc, Window window, WindowListener listener) {
        super(rc, "close", KeyStroke.getKeyStroke(KeyEvent.VK_W, shortcutMask()));
        this.window = window;
        this.listener = listener;
    }

    /**
     * Command on macOS, Ctrl elsewhere. Without a display the toolkit throws HeadlessException, so
     * Ctrl is used.
     */
    private static int shortcutMask() {
        try {
            return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        } catch (java.awt.HeadlessException e) {
            return java.awt.event.InputEvent.CTRL_DOWN_MASK;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The event goes straight to this listener rather than onto the event queue. Other window
        // listeners do not see it, and the window closes only if this listener closes it.
        listener.windowClosing(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
    }
}
