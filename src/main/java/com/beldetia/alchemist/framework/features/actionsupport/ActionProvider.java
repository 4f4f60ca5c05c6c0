package com.beldetia.alchemist.framework.features.actionsupport;

import java.util.List;

import javax.swing.Action;

/**
 * Source of the actions and menu layouts of an {@link ActionSupport}.
 */
public interface ActionProvider {

    /**
     * Menu entry standing for a separator.
     */
    String SEPARATOR = "-";

    /**
     * Prefix of a menu entry naming a sub-menu (menu and action identifiers
     * may coincide, e.g. a "calculate" tool bar holding a "calculate" action).
     */
    String SUBMENU_PREFIX = "menu:";

    /**
     * Action value (Boolean) marking an on/off action, shown as a check box
     * menu item or toggle button whose state is the action's
     * {@link Action#SELECTED_KEY}.
     */
    String TOGGLE = "toggle";

    /**
     * @param id action identifier
     * @return the action, the same instance on every call, or null if this
     * provider has no such action
     */
    Action getAction(String id);

    /**
     * @param id menu identifier
     * @return the entries of the menu (action ids, sub-menu ids with
     * {@link #SUBMENU_PREFIX}, or {@link #SEPARATOR}), or null if this provider has no such menu
     */
    List<String> getMenu(String id);

    /**
     * @param id menu identifier
     * @return the text shown for the menu, or null if this provider has no
     * such menu
     */
    String getMenuName(String id);
}
