package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

/** The "selectAll" menu action ({@code BasicActions.SelectAllListener}.doSelectAll), with the platform's menu shortcut key. */
public class SelectAllAction extends MAction {

    private static final long serialVersionUID = 1L;

    private final BasicActions.SelectAllListener listener;

    public SelectAllAction(ResourceBundle rc, BasicActions.SelectAllListener listener) {
        // "selectAll" is both the resource key of the label and the action command.
        super(rc, "selectAll", KeyStroke.getKeyStroke(KeyEvent.VK_A, menuShortcutMask()));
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
        listener.doSelectAll();
    }
}
