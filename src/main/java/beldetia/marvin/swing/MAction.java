package beldetia.marvin.swing;

import beldetia.marvin.util.SwingUtil;

import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * Action of the Marvin menus. Its label (with an optional {@code 'c'} mnemonic prefix) comes from a
 * resource bundle; it can put itself into menus as an {@link ActionMenuItem}.
 */
public abstract class MAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    /** An action without a label yet. */
    protected MAction() {
    }

    /** An action labelled from {@code rc}'s {@code key}, with an optional accelerator. */
    protected MAction(ResourceBundle rc, String key, KeyStroke accel) {
        SwingUtil.initAction(this, rc, key, accel);
        // The action command is the resource key, so listeners can tell actions apart whatever the
        // translated label.
        putValue(ACTION_COMMAND_KEY, key);
    }

    /** Adds a menu item of this action to the menu. */
    public ActionMenuItem addTo(JMenu menu) {
        // Each call builds a new item, so one action can appear in several menus.
        ActionMenuItem mi = new ActionMenuItem(this);
        menu.add(mi);
        return mi;
    }

    /** Adds a menu item of this action to the popup menu. */
    public ActionMenuItem addTo(JPopupMenu menu) {
        ActionMenuItem mi = new ActionMenuItem(this);
        menu.add(mi);
        return mi;
    }
}
