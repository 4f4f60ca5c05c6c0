package beldetia.marvin.swing;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * Menu item of an action that shows the action's label, mnemonic and accelerator but no icon (menus of
 * the Marvin applications are text only).
 */
public class ActionMenuItem extends JMenuItem {

    private static final long serialVersionUID = 1L;

    public ActionMenuItem(Action a) {
        super(a);
    }

    /**
     * The super constructor sets the action's icon through this method too, so every icon is
     * dropped.
     */
    @Override
    public void setIcon(Icon icon) {
        // menus are text only
    }
}
