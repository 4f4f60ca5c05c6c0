package com.beldetia.alchemist.framework.features.actionsupport;

import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.framework.features.AbstractFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Feature giving the application's actions by identifier and building menus,
 * pop-up menus and tool bars from the menu layouts of its providers. The
 * providers are asked in order; the first one knowing an identifier wins.
 * Components made for an action are named after the action's identifier.
 */
public class ActionSupport extends AbstractFeature {

    /**
     * Identifier of the menu layout holding the menus of the menu bar.
     */
    public static final String MENUBAR = "menubar";

    /**
     * Copy-on-write lets providers be added while a lookup loop runs. Each loop sees the list as
     * it was when the loop started.
     */
    private final List<ActionProvider> providers = new CopyOnWriteArrayList<ActionProvider>();

    public ActionSupport(Application application, ActionProvider... providers) {
        super(application);
        // The argument order is the search order.
        this.providers.addAll(Arrays.asList(providers));
    }

    @Override
    public boolean install() {
        return true;
    }

    @Override
    public boolean uninstall() {
        return true;
    }

    /**
     * Adds a provider to the given position of the search order.
     *
     * @param index position, 0 to be asked first
     * @param provider the provider
     */
    public void addActionProvider(int index, ActionProvider provider) {
        providers.add(index, provider);
    }

    /**
     * Adds a provider to the end of the search order.
     *
     * @param provider the provider
     */
    public void addActionProvider(ActionProvider provider) {
        providers.add(provider);
    }

    /**
     * @param id action identifier
     * @return the action, or null if no provider has it
     */
    public Action getAction(String id) {
        for (ActionProvider provider : providers) {
            Action action = provider.getAction(id);
            if (action != null) {
                return action;
            }
        }
        return null;
    }

    /**
     * Builds a pop-up menu from a menu layout.
     *
     * @param id menu identifier
     * @return the pop-up menu, or null if no provider has the menu
     */
    public JPopupMenu createPopupMenu(String id) {
        // Copied, so a provider's list can change without affecting a menu being built.
        List<String> entries = getMenuEntries(id);
        if (entries == null) {
            return null;
        }
        JPopupMenu popup = new JPopupMenu();
        popup.setName(id);
        for (String entry : entries) {
            if (ActionProvider.SEPARATOR.equals(entry)) {
                popup.addSeparator();
            } else {
                // Entries with no action are left out, but separators are always added. A layout
                // may therefore show leading, trailing or adjacent separators.
                JMenuItem item = createMenuItem(entry);
                if (item != null) {
                    popup.add(item);
                }
            }
        }
        return popup;
    }

    /**
     * Builds a menu from a menu layout.
     *
     * @param id menu identifier
     * @return the menu, or null if no provider has the menu
     */
    public JMenu createMenu(String id) {
        List<String> entries = getMenuEntries(id);
        if (entries == null) {
            return null;
        }
        // The menu text falls back to the identifier when no provider names it.
        JMenu menu = new JMenu(getMenuName(id));
        menu.setName(id);
        for (String entry : entries) {
            if (ActionProvider.SEPARATOR.equals(entry)) {
                menu.addSeparator();
            } else {
                JMenuItem item = createMenuItem(entry);
                if (item != null) {
                    menu.add(item);
                }
            }
        }
        return menu;
    }

    /**
     * Builds the menu bar from the (sub-)menus listed in the {@link #MENUBAR}
     * layout.
     *
     * @return the menu bar, empty if there is no such layout
     */
    public JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        List<String> entries = getMenuEntries(MENUBAR);
        if (entries != null) {
            for (String entry : entries) {
                // Entries here name menus with or without the prefix; plain entries are never
                // looked up as actions.
                JMenu menu = createMenu(entry.startsWith(ActionProvider.SUBMENU_PREFIX)
                        ? entry.substring(ActionProvider.SUBMENU_PREFIX.length()) : entry);
                if (menu != null) {
                    menuBar.add(menu);
                }
            }
        }
        return menuBar;
    }

    /**
     * Builds a tool bar from a menu layout.
     *
     * @param id menu identifier
     * @return the tool bar, or null if no provider has the layout
     */
    public JToolBar createToolBar(String id) {
        List<String> entries = getMenuEntries(id);
        if (entries == null) {
            return null;
        }
        JToolBar toolBar = new JToolBar();
        toolBar.setName(id);
        toolBar.setFloatable(false);
        for (String entry : entries) {
            if (ActionProvider.SEPARATOR.equals(entry)) {
                toolBar.addSeparator();
            } else {
                Action action = getAction(entry);
                if (action != null) {
                    AbstractButton button = isToggle(action) ? new JToggleButton(action) : new JButton(action);
                    button.setName(entry);
                    // Clicking a tool bar button leaves keyboard focus where it was.
                    button.setFocusable(false);
                    if (action.getValue(Action.SMALL_ICON) != null) {
                        // Only buttons with an icon hide their text, so a button without one is
                        // never blank.
                        button.setHideActionText(true);
                    }
                    toolBar.add(button);
                }
            }
        }
        return toolBar;
    }

    private JMenuItem createMenuItem(String id) {
        if (id.startsWith(ActionProvider.SUBMENU_PREFIX)) {
            // Sub-menus are built by recursion, so a layout must not contain itself, directly or
            // through other menus.
            return createMenu(id.substring(ActionProvider.SUBMENU_PREFIX.length()));
        }
        Action action = getAction(id);
        if (action == null) {
            return null;
        }
        // Toggle items take their checked state from the action's SELECTED_KEY.
        JMenuItem item = isToggle(action) ? new JCheckBoxMenuItem(action) : new JMenuItem(action);
        item.setName(id);
        return item;
    }

    private static boolean isToggle(Action action) {
        // Only Boolean.TRUE counts; a missing value or any other value makes a plain item.
        return Boolean.TRUE.equals(action.getValue(ActionProvider.TOGGLE));
    }

    private List<String> getMenuEntries(String id) {
        for (ActionProvider provider : providers) {
            List<String> menu = provider.getMenu(id);
            if (menu != null) {
                return new ArrayList<String>(menu);
            }
        }
        return null;
    }

    private String getMenuName(String id) {
        for (ActionProvider provider : providers) {
            String name = provider.getMenuName(id);
            if (name != null) {
                return name;
            }
        }
        return id;
    }
}
