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
     * @param id action identifier
     * @return the action, the same instance on every call, or null if this
     * provider has no such action
     */
    Action getAction(String id);

    /**
     * @param id menu identifier
     * @return the entries of the menu (action ids, ids of sub-menus or
     * {@link #SEPARATOR}), or null if this provider has no such menu
     */
    List<String> getMenu(String id);

    /**
     * @param id menu identifier
     * @return the text shown for the menu, or null if this provider has no
     * such menu
     */
    String getMenuName(String id);
}
