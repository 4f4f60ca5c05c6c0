package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

/** The "cut" menu action ({@code BasicActions.CCCPListener}.doCut), with the platform's menu shortcut key. */
public class CutAction extends MAction {

    private static final long serialVersionUID = 1L;

    private final BasicActions.CCCPListener listener;

    public CutAction(ResourceBundle rc, BasicActions.CCCPListener listener) {
        // "cut" is both the resource key of the label and the action command.
        super(rc, "cut", KeyStroke.getKeyStroke(KeyEvent.VK_X, menuShortcutMask()));
        this.listener = listener;
    }

    /**
     * Command on macOS, Ctrl elsewhere. Without a display the toolkit throws HeadlessException, so
     * Ctrl is used and the action can still be built.
     */
    private static int menuShortcutMask() {
        try {
            return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        } catch (java.awt.HeadlessException e) {
            return java.awt.event.InputEvent.CTRL_DOWN_MASK;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        listener.doCut();
    }
}
