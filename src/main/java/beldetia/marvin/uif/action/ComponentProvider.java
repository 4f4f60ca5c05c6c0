package beldetia.marvin.uif.action;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * Actions that make their own components for the GUI module's menus and toolbars (a combo box on a
 * toolbar, a submenu in a menu) instead of a plain button or menu item.
 */
public interface ComponentProvider {

    /** An action with its own menu item. */
    interface MenuItemProvider {
        /**
         * Used as is in place of a plain item built from the action.
         */
        JMenuItem getMenuItem();
    }

    /** An action with its own toolbar component. */
    interface ToolBarItemProvider {
        /**
         * Added to a toolbar in place of a button.
         */
        JComponent getToolBarItem();
    }
}
