package beldetia.marvin.uif.action;

import javax.swing.Action;

/** An action standing for a submenu whose items are made each time the menu opens. */
public interface DynamicMenuProvider {

    /** The current items. */
    Action[] getMenuItems();
}
