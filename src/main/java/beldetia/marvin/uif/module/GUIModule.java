package beldetia.marvin.uif.module;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.builder.DefaultModuleConfiguration;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.resource.LazyIcon;
import beldetia.marvin.uif.util.swing.ExtendedToolBar;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The actions, toolbars and menu bar of a window, built from a {@link DefaultModuleConfiguration} or
 * (by a subclass, from the protected constructor) in code. {@link #bindComponent(JComponent)} makes the
 * actions' shortcuts work in a component; property changes ({@code "useLargeIcons"}, toolbar changes)
 * are fired to the listeners.
 */
public class GUIModule {

    private final ActionRegistry actions = new ActionRegistry();
    private final Map<String, JToolBar> toolBars = new LinkedHashMap<>();
    private final GUIRegistry registry = new GUIRegistry();
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private DefaultModuleConfiguration configuration;
    private JMenuBar menuBar;
    private ActionMap actionMap;
    private boolean useLargeIcons;

    /** An empty module; a subclass adds its actions and toolbars. */
    protected GUIModule() {
    }

    /**
     * A module with the configuration's actions and toolbars (the menu bar is built when first asked
     * for).
     * @throws ConfigurationException if an action class cannot be made
     */
    public GUIModule(DefaultModuleConfiguration conf) throws ConfigurationException {
        // Kept so the menu bar can be built from it when first asked for.
        configuration = conf;
        for (DefaultModuleConfiguration.ActionSpec s : conf.getActions()) {
            // All actions are registered before any toolbar, so a toolbar item may name an action
            // declared later in the file.
            actions.addAction(s.id, createAction(s));
        }
        for (DefaultModuleConfiguration.GroupSpec g : conf.getToolBars()) {
            // The toolbar's title is its name, else its id; the component name is always the id.
            ExtendedToolBar tb = new ExtendedToolBar(g.name != null ? g.name : g.id);
            tb.setName(g.id);
            for (Object e : g.entries) {
                if (e == null) {
                    tb.addSeparator();
                } else if (e instanceof String && actions.getAction((String) e) != null) {
                    Action a = actions.getAction((String) e);
                    if (a instanceof ComponentProvider.ToolBarItemProvider) {
                        tb.add(((ComponentProvider.ToolBarItemProvider) a).getToolBarItem());
                    } else {
                        tb.add(a);
                    }
                }
            }
            // The place comes from row and index, which are 0 when absent.
            registry.addToolBar(new GUIRegistry.ToolBarInfo(g.id, g.row, g.index));
            addToolBar(g.id, tb);
        }
    }

    private static Action createAction(DefaultModuleConfiguration.ActionSpec s) throws ConfigurationException {
        Action a;
        try {
            // Needs a public no-argument constructor. A class that is not an Action fails with
            // ClassCastException, reported like the reflective failures.
            a = (Action) Class.forName(s.className).getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            throw new ConfigurationException("Cannot create action " + s.id + " (" + s.className + ")", e);
        }
        if (s.name != null) {
            String n = s.name;
            // Same prefix rule as the bundle labels: "'C'Copy" gives mnemonic C and name "Copy".
            if (n.length() > 3 && n.charAt(0) == '\'' && n.charAt(2) == '\'') {
                a.putValue(Action.MNEMONIC_KEY, (int) Character.toUpperCase(n.charAt(1)));
                n = n.substring(3);
            }
            a.putValue(Action.NAME, n);
        }
        if (s.tooltip != null) {
            a.putValue(Action.SHORT_DESCRIPTION, s.tooltip);
        }
        // An accelerator that KeyStroke cannot parse is left out.
        if (s.accelerator != null && KeyStroke.getKeyStroke(s.accelerator) != null) {
            a.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(s.accelerator));
        }
        if (s.icon != null) {
            // The icon is given as a LazyIcon of the path.
            a.putValue(Action.SMALL_ICON, new LazyIcon(s.icon));
        }
        return a;
    }

    /** The module's actions by name. */
    public ActionRegistry getActions() {
        return actions;
    }

    /** Applies a configurer to every action (see {@link ActionRegistry#addConfigurer}). */
    public void addConfigurer(Configurer c) {
        actions.addConfigurer(c);
    }

    /** Where the toolbars are laid out. */
    public GUIRegistry getGUIRegistry() {
        return registry;
    }

    /** True when the module was built from a configuration. */
    public boolean isConfigurationLoaded() {
        return configuration != null;
    }

    /** The menu bar of the configuration's menus (empty if it has none). */
    public synchronized JMenuBar getMenuBar() {
        // Built once, under the lock, from the actions registered at that moment. Actions added
        // afterwards do not appear in it.
        if (menuBar == null) {
            menuBar = new JMenuBar();
            if (configuration != null) {
                for (DefaultModuleConfiguration.GroupSpec g : configuration.getMenus()) {
                    menuBar.add(buildMenu(g));
                }
            }
        }
        return menuBar;
    }

    private JMenu buildMenu(DefaultModuleConfiguration.GroupSpec g) {
        String n = g.name != null ? g.name : g.id;
        JMenu m = new JMenu(n);
        // "'E'Edit" shows "Edit" with mnemonic E; a shorter or unprefixed name is used as written.
        if (n.length() > 3 && n.charAt(0) == '\'' && n.charAt(2) == '\'') {
            m.setText(n.substring(3));
            m.setMnemonic(n.charAt(1));
        }
        for (Object e : g.entries) {
            if (e == null) {
                m.addSeparator();
            } else if (e instanceof DefaultModuleConfiguration.GroupSpec) {
                m.add(buildMenu((DefaultModuleConfiguration.GroupSpec) e));
            } else {
                // Ids naming no action are skipped.
                Action a = actions.getAction((String) e);
                if (a != null) {
                    m.add(menuItem(a));
                }
            }
        }
        return m;
    }

    /** The menu component of an action: its own item, a dynamic submenu, or a plain item. */
    protected JMenuItem menuItem(Action a) {
        // Precedence: the action's own item, then a dynamic submenu, then a plain item.
        if (a instanceof ComponentProvider.MenuItemProvider) {
            return ((ComponentProvider.MenuItemProvider) a).getMenuItem();
        }
        if (a instanceof DynamicMenuProvider) {
            JMenu sub = new JMenu(a);
            sub.addMenuListener(new MenuListener() {
                @Override
                public void menuSelected(MenuEvent e) {
                    // The items are rebuilt each time the menu opens, so they reflect getMenuItems
                    // at that moment; the old ones are dropped first.
                    sub.removeAll();
                    for (Action item : ((DynamicMenuProvider) a).getMenuItems()) {
                        sub.add(new JMenuItem(item));
                    }
                }

                @Override
                public void menuDeselected(MenuEvent e) {
                }

                @Override
                public void menuCanceled(MenuEvent e) {
                }
            });
            return sub;
        }
        return new JMenuItem(a);
    }

    /** Registers a toolbar of the module. */
    protected void addToolBar(String id, JToolBar tb) {
        // Tells no listener; a toolbar with the same id replaces the old one.
        toolBars.put(id, tb);
    }

    /** Adds a toolbar made outside the module (such as the user's templates) and tells the listeners. */
    public void addCustomToolBar(String id, JToolBar tb) {
        addToolBar(id, tb);
        // The old value is null, so the event is always delivered for a non-null id.
        firePropertyChange("toolBars", null, id);
    }

    /** The toolbar of the id, or null. */
    public JToolBar getToolBar(String id) {
        return toolBars.get(id);
    }

    /** The toolbar ids, in the order they were added. */
    public String[] getToolBarIDs() {
        // A new array on each call.
        return toolBars.keySet().toArray(new String[0]);
    }

    /**
     * Makes the actions' shortcuts work in the component: each action with an accelerator goes into
     * its input map (for the window it is in) and into the module's action map if one is set, else the
     * component's.
     */
    public void bindComponent(JComponent c) {
        // With WHEN_IN_FOCUSED_WINDOW a shortcut works while any component of the window has
        // focus. Both maps use the action name as the key, so they match.
        InputMap im = c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap am = actionMap != null ? actionMap : c.getActionMap();
        for (String name : actions.getActionNames()) {
            Action a = actions.getAction(name);
            Object ks = a.getValue(Action.ACCELERATOR_KEY);
            // Only actions with an accelerator are bound, as they are now. Accelerators set later
            // need another call.
            if (ks instanceof KeyStroke) {
                im.put((KeyStroke) ks, name);
                am.put(name, a);
            }
        }
    }

    /** The action map the shortcuts are put into (null: the bound component's). */
    public void setActionMap(ActionMap map) {
        actionMap = map;
    }

    public boolean getUseLargeIcons() {
        return useLargeIcons;
    }

    /** Switches the toolbars between large and small icons. */
    public void setUseLargeIcons(boolean b) {
        boolean old = useLargeIcons;
        useLargeIcons = b;
        for (JToolBar tb : toolBars.values()) {
            if (tb instanceof ExtendedToolBar) {
                ((ExtendedToolBar) tb).setUseLargeIcons(b);
            }
        }
        // The toolbars are updated even when the value is unchanged, but then no event is fired.
        firePropertyChange("useLargeIcons", old, b);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changes.addPropertyChangeListener(l);
    }

    public void addPropertyChangeListener(String name, PropertyChangeListener l) {
        changes.addPropertyChangeListener(name, l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changes.removePropertyChangeListener(l);
    }

    protected void firePropertyChange(String name, Object old, Object value) {
        changes.firePropertyChange(name, old, value);
    }

    /** Drops the actions, toolbars and listeners. */
    public void dispose() {
        actions.clear();
        toolBars.clear();
        // The next getMenuBar builds a new bar. With the actions cleared, its menus get no action
        // items.
        menuBar = null;
        // The array also holds the listeners of single properties, as proxies, and removing each
        // proxy removes those too.
        for (PropertyChangeListener l : changes.getPropertyChangeListeners()) {
            changes.removePropertyChangeListener(l);
        }
    }
}
