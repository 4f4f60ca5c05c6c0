package com.beldetia.alchemist.framework.application;

import com.beldetia.alchemist.components.WaitPanel;
import com.beldetia.alchemist.utils.OSXHelper;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Defines application container. Card layout provides content/disabled view
 * switching. Content view uses dock-pane border layout with
 * north/south/east/west dock pane containers and CENTER for the content pane.
 *
 * The window instance is created lazily on first access.
 */
public class Application {

    // enabled state for the main component
    private static final String CONTENT_VIEW = "content";

    // disabled state with wait panel view
    private static final String DISABLED_VIEW = "disabled";
    private JFrame applicationFrame = null;
    private final PropertyChangeSupport propertyChangeSupport;

    {
        // The second argument asks for listener notification on the event dispatch thread, so
        // property events fired from any thread reach listeners on the UI thread.
        propertyChangeSupport = new SwingPropertyChangeSupport(this, true);
    }
    /**
     * Container placed in the center of the docking content view.
     */
    private Container contentPane = null;
    /**
     * Container for pop-up type components, placed inside the disabled pane.
     */
    private Container popupPane = null;
    /**
     * Pane provides disabled view for the application.
     */
    private WaitPanel disabledPane = null;
    /**
     * Currently enabled state. True by default.
     */
    private boolean enabled = true;
    /**
     * Container with NORTH area for vertical split of the docking content view.
     */
    private Container northPane = null;
    /**
     * Container with SOUTH area for vertical split of the docking content view.
     * Status bar is always placed here.
     */
    private Container southPane = null;
    /**
     * Main docking area located above the content pane in NORTH region.
     */
    protected Container northDock = null;
    /**
     * Main docking area located below the content pane in SOUTH region.
     */
    protected Container southDock = null;
    /**
     * Main docking area located in EAST region.
     */
    protected Container eastDock = null;
    /**
     * Main docking area located in WEST region.
     */
    protected Container westDock = null;
    /**
     * Docking area view panel. Uses border layout to provide docking areas for
     * north, east, south, west of the content view.
     */
    private Container dockPane = null;
    /**
     * The lower part of the docking content view, typically displaying the
     * status information.
     */
    private Container statusBar = null;
    /**
     * A hash map for installed features.
     */
    private final Map<Class<? extends Feature>, Feature> features = new HashMap<Class<? extends Feature>, Feature>();
    /**
     * Translation table for localized messages.
     */
    private final Map<String, String> messages = new HashMap<String, String>();
    /**
     * Key-value store for miscellaneous information.
     */
    private final Map<String, Object> properties = new HashMap<String, Object>();
    /**
     * Logger facility for the application.
     */
    private Logger logger = null;
    /**
     * Preferred frame width.
     */
    private int prefWidth = -1;
    /**
     * Preferred frame height.
     */
    private int prefHeight = -1;
    /**
     * Action executed when application is requested to exit.
     */
    private Action exitAction = null;
    /**
     * Application's menu bar instance.
     */
    private JMenuBar menuBar = null;

    /**
     * Default application.
     */
    public Application() {
    }

    /**
     * @return the application frame, created lazily on the event dispatch
     * thread.
     */
    public JFrame getApplicationFrame() {
        // The check is not synchronized: two threads calling this before the frame exists could
        // both start the init task.
        if (applicationFrame == null) {
            Runnable initTask = new Runnable() {
                @Override
                public void run() {
                    // The field is assigned first so the getApplicationFrame() calls below return
                    // this frame instead of starting the init again.
                    applicationFrame = new JFrame();
                    getApplicationFrame().setName("applicationframe");
                    final CardLayout layout = new CardLayout();
                    getApplicationFrame().setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

                    // The frame is sized before it is centered, because centering uses the current
                    // size.
                    applyPreferredFrameSize();
                    getApplicationFrame().setLocationRelativeTo(null);

                    getApplicationFrame().getContentPane().setLayout(layout);
                    // The disabled pane must be added before the dock pane, because
                    // getDisabledPane() also calls getDockPane() to use it as its background.
                    getApplicationFrame().getContentPane().add(getDisabledPane(), DISABLED_VIEW);
                    getApplicationFrame().getContentPane().add(getDockPane(), CONTENT_VIEW);

                    layout.show(getApplicationFrame().getContentPane(), CONTENT_VIEW);
                    // This replaces the close operation set a few lines above: with an exit
                    // action, closing only runs that action and the action decides whether to
                    // dispose.
                    getApplicationFrame().setDefaultCloseOperation(
                            exitAction == null ? JFrame.DISPOSE_ON_CLOSE : JFrame.DO_NOTHING_ON_CLOSE);
                    getApplicationFrame().addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowClosing(WindowEvent e) {
                            if (exitAction != null) {
                                exitAction.actionPerformed(
                                        new ActionEvent(e.getSource(), e.getID(), null));
                            }
                        }
                    });
                }
            };
            // When already on the event dispatch thread, invokeAndWait would throw, so the task
            // runs directly.
            if (SwingUtilities.isEventDispatchThread()) {
                initTask.run();
            } else {
                try {
                    SwingUtilities.invokeAndWait(initTask);
                } catch (InterruptedException e) {
                    // On failure the frame can still be null, so callers may receive null.
                    getLogger().log(Level.WARNING, "UI initialization in EDT failed.", e);
                } catch (InvocationTargetException e) {
                    getLogger().log(Level.WARNING, "UI initialization in EDT failed.", e);
                }
            }
        }
        return applicationFrame;
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }

    /**
     * Adds translation for a message.
     *
     * @param key message code/text
     * @param translation translated text
     */
    public void putMessage(String key, String translation) {
        messages.put(key, translation);
    }

    /**
     * @param key message code/text
     * @return the translation or null
     */
    public String getMessage(final String key) {
        return messages.get(key);
    }

    /**
     * @param key message code/text
     * @param defaultText default text to display
     * @return the translation or the default text if no translation exists
     */
    public String getMessage(final String key, final String defaultText) {
        return messages.containsKey(key) ? messages.get(key) : defaultText;
    }

    /**
     * Lazy-inits disabled pane.
     *
     * @return the disabled pane.
     */
    protected WaitPanel getDisabledPane() {
        // The wait panel is laid over the content and holds the popup pane, with the dock pane
        // shown behind it at 75% white.
        if (disabledPane == null) {
            disabledPane = new WaitPanel(false, false);
            disabledPane.setLayout(new BorderLayout());
            disabledPane.add(getPopupPane(), BorderLayout.CENTER);
            disabledPane.setBackgroundComponent(getDockPane());
            disabledPane.setBackgroundColor(new Color(1f, 1f, 1f, .75f));
        }
        return disabledPane;
    }

    /**
     * Sets the exit action invoked when the window is closed or the
     * application is asked to quit. If set, closing the window does nothing
     * but invoke this action; if null, closing the window disposes it.
     *
     * @param exitAction application exit action
     */
    protected void setExitAction(Action exitAction) {
        this.exitAction = exitAction;
        // The same action also becomes the macOS quit handler, so the menu Quit and closing the
        // window behave alike.
        OSXHelper.setQuitHandler(this.exitAction);
        if (applicationFrame != null) {
            applicationFrame.setDefaultCloseOperation(exitAction == null ? JFrame.DISPOSE_ON_CLOSE : JFrame.DO_NOTHING_ON_CLOSE);
        }
    }

    /**
     * Lazy-inits the popup pane.
     *
     * @return the popup pane.
     * */
    public Container getPopupPane() {
        if (popupPane == null) {
            // A null layout means popups must set their own bounds.
            popupPane = new JPanel((LayoutManager) null);
            ((JPanel) popupPane).setOpaque(false);
        }
        return popupPane;
    }

    /**
     * Lazy-inits the content pane.
     *
     * @return the content pane.
     */
    public Container getContentPane() {
        if (contentPane == null) {
            contentPane = new JPanel();
        }
        return contentPane;
    }

    /**
     * Lazy-inits the docking panel.
     *
     * @return the docking panel with the docking areas included.
     */
    protected Container getDockPane() {
        if (dockPane == null) {
            dockPane = new JPanel(new BorderLayout());
            dockPane.add(getContentPane(), BorderLayout.CENTER);
            dockPane.add(getNorthPane(), BorderLayout.NORTH);
            dockPane.add(getSouthPane(), BorderLayout.SOUTH);
            dockPane.add(getEastDock(), BorderLayout.EAST);
            dockPane.add(getWestDock(), BorderLayout.WEST);
        }
        return dockPane;
    }

    /**
     * Lazy-inits the north docking panel.
     *
     * @return the docking panel above the content pane.
     */
    protected Container getNorthPane() {
        if (northPane == null) {
            northPane = new JPanel(new BorderLayout());
            northPane.add(getNorthDock(), BorderLayout.SOUTH);
        }
        return northPane;
    }

    /**
     * Lazy-inits the south docking panel.
     *
     * @return the docking panel below the content pane.
     */
    protected Container getSouthPane() {
        if (southPane == null) {
            southPane = new JPanel(new BorderLayout());
            southPane.add(getSouthDock(), BorderLayout.NORTH);
        }
        return southPane;
    }

    /**
     * Sets the proper frame size based on the screen dimensions.
     */
    protected void applyPreferredFrameSize() {
        final Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // A missing size (-1) or one wider than the usable screen becomes 75% of it; for example,
        // a 1920-wide area gives 1440.
        if (prefWidth == -1 || prefWidth > screen.getWidth()) {
            prefWidth = (int) (screen.getWidth() * .75);
        }
        if (prefHeight == -1 || prefHeight > screen.getHeight()) {
            prefHeight = (int) (screen.getHeight() * .75);
        }
        // The computed sizes are written back to the fields, so later calls keep the clamped
        // values.
        applicationFrame.setSize(prefWidth, prefHeight);
    }

    /**
     * Sets the application frame size. The size is remembered for subsequent
     * usage; an existing frame is resized, and re-centered only if it is not
     * visible yet.
     *
     * @param width preferred width
     * @param height preferred height
     */
    public void setFrameSize(int width, int height) {
        prefWidth = width;
        prefHeight = height;
        if (applicationFrame != null) {
            applyPreferredFrameSize();
            // A frame that is already visible is resized but stays where it is.
            if (!getApplicationFrame().isVisible()) {
                getApplicationFrame().setLocationRelativeTo(null);
            }
        }
    }

    /**
     * Lazy-inits the north dock.
     *
     * @return the dock above the center component.
     */
    public Container getNorthDock() {
        if (northDock == null) {
            // The north dock has no gaps, the south dock a 5-pixel horizontal gap, and the east
            // and west docks a 5-pixel vertical gap.
            northDock = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        }
        return northDock;
    }

    /**
     * Lazy-inits the south dock.
     *
     * @return the dock below the center component.
     */
    public Container getSouthDock() {
        if (southDock == null) {
            southDock = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        }
        return southDock;
    }

    /**
     * Lazy-inits the east dock.
     *
     * @return vertical dock on the right side of the center component.
     */
    public Container getEastDock() {
        if (eastDock == null) {
            eastDock = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
        }
        return eastDock;
    }

    /**
     * Lazy-inits the west dock.
     *
     * @return vertical dock on the left side of the center component.
     */
    public Container getWestDock() {
        if (westDock == null) {
            westDock = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
        }
        return westDock;
    }

    /**
     * Sets the menu bar instance.
     *
     * @param menuBar menu bar of the application frame
     */
    public void setMenuBar(final JMenuBar menuBar) {
        JMenuBar oldValue = getMenuBar();
        this.menuBar = menuBar;
        // This creates the frame if it does not exist yet.
        getApplicationFrame().setJMenuBar(menuBar);
        getPropertyChangeSupport().firePropertyChange(ApplicationProperties.MENUBAR, oldValue, menuBar);
    }

    /**
     * @return the menu bar or null if none was set.
     */
    public JMenuBar getMenuBar() {
        return menuBar;
    }

    /**
     * Sets status bar instance.
     *
     * @param statusBar status bar instance to set
     */
    public void setStatusBar(Container statusBar) {
        // A previous status bar is removed first, so the SOUTH area of the south pane holds only
        // one.
        if (getStatusBar() != null) {
            getSouthPane().remove(getStatusBar());
        }
        this.statusBar = statusBar;
        getSouthPane().add(statusBar, BorderLayout.SOUTH);
    }

    /**
     * @return the status bar instance.
     */
    public Container getStatusBar() {
        return statusBar;
    }

    /**
     * @return true if the GUI is visible.
     */
    public boolean isVisible() {
        // This does not create the frame, unlike most frame-related getters.
        return applicationFrame == null ? false : applicationFrame.isVisible();
    }

    /**
     * Controls the visibility of the GUI.
     *
     * @param visible target visibility
     */
    public void setVisible(boolean visible) {
        boolean oldValue = isVisible();
        if (oldValue != visible) {
            // This creates the frame when first made visible.
            getApplicationFrame().setVisible(visible);
            getPropertyChangeSupport().firePropertyChange(ApplicationProperties.VISIBLE, oldValue, visible);
        }
    }

    /**
     * @return true if the GUI is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Enables or disables the GUI by switching between the content view and
     * the disabled view. Disabling while waiting leaves the waiting state.
     *
     * @param enabled target state
     */
    public void setEnabled(boolean enabled) {
        // A disable request while waiting only ends the waiting state; setWaiting then calls back
        // here with enabled=true, so the result is an enabled GUI.
        if (isWaiting() && !enabled) {
            setWaiting(false);
        } else {
            boolean oldValue = isEnabled();
            this.enabled = enabled;
            ((CardLayout) getApplicationFrame().getContentPane().getLayout()).show(getApplicationFrame().getContentPane(), enabled ? CONTENT_VIEW : DISABLED_VIEW);
            getPropertyChangeSupport().firePropertyChange(ApplicationProperties.ENABLED, oldValue, enabled);
        }
    }

    /**
     * @return true if the wait wheel is visible and the application is
     * disabled.
     */
    public boolean isWaiting() {
        // A visible wheel alone does not count as waiting: the GUI must also be disabled.
        return !isEnabled() && getDisabledPane().isWheelVisible();
    }

    /**
     * Enters/exits waiting state, similarly to disabled mode.
     *
     * @param waiting target waiting state
     */
    public void setWaiting(boolean waiting) {
        // The wheel flag must be set before setEnabled, because setEnabled checks isWaiting to
        // decide which branch to run.
        boolean oldValue = isWaiting();
        getDisabledPane().setWheelVisible(waiting);
        setEnabled(!waiting);
        if (getMenuBar() != null) {
            getMenuBar().setEnabled(!waiting);
        }
        getPropertyChangeSupport().firePropertyChange(ApplicationProperties.WAITING, oldValue, waiting);
    }

    /**
     * Adds the feature instance to this application.
     *
     * @param feature the feature instance.
     * @return true upon installation success.
     * @throws IllegalArgumentException if the feature instance is already
     * included.
     */
    public boolean addFeature(final Feature feature) throws IllegalArgumentException {
        // Features are keyed by class, so a second instance of an already installed class is
        // rejected even if it is a different object.
        if (!features.containsKey(feature.getClass())) {
            Runnable installTask = new Runnable() {
                @Override
                public void run() {
                    boolean installed = false;
                    try {
                        // An exception from install() is logged and treated like a false return:
                        // the feature is not registered.
                        installed = feature.install();
                    } catch (Exception e) {
                        getLogger().log(Level.SEVERE,
                                "Failed to install feature '"
                                + feature.getClass().getName() + "'.", e);
                    }
                    if (installed) {
                        // The old and new key sets are copies, so listeners get snapshots that
                        // later changes do not alter.
                        Set<Class<? extends Feature>> oldValue = new HashSet<Class<? extends Feature>>(features.keySet());
                        features.put(feature.getClass(), feature);
                        propertyChangeSupport.firePropertyChange(ApplicationProperties.FEATURES, oldValue, new HashSet<Class<? extends Feature>>(features.keySet()));
                    }
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                installTask.run();
            } else {
                try {
                    SwingUtilities.invokeAndWait(installTask);
                } catch (InterruptedException e) {
                    getLogger().log(Level.WARNING, "Feature install in EDT failed.", e);
                } catch (InvocationTargetException e) {
                    getLogger().log(Level.WARNING, "Feature install in EDT failed.", e);
                }
            }
            // The result reflects the registry, so a failed or interrupted install returns false.
            return hasFeature(feature);
        }
        throw new IllegalArgumentException("The feature '" + feature.getClass().getName() + "' is already installed to this application.");
    }

    /**
     * Adds the feature instance by Class. This method does not require direct
     * access to the feature class, but rather uses reflection to create the
     * instance. A constructor with {@link Application} argument is tried
     * first, then the default constructor.
     *
     * @param featureClass the feature class to use.
     * @return true upon installation success.
     * @throws IllegalArgumentException if no compatible constructor is found
     * or the feature instance is already included.
     */
    public boolean addFeature(final Class<? extends Feature> featureClass)
            throws IllegalArgumentException {
        // The constructor taking Application is tried first; its failure is expected and logged
        // only at FINE before falling back to the default constructor.
        Feature feature = null;
        try {
            feature = FeatureFactory.createFeature(featureClass, this);
        } catch (IllegalArgumentException e) {
            getLogger().log(Level.FINE, "Feature has no constructor with Application argument.", e);
        }
        if (feature == null) {
            try {
                feature = FeatureFactory.createFeature(featureClass);
            } catch (IllegalArgumentException e) {
                getLogger().log(Level.FINE, "Feature has no default constructor.", e);
            }
        }
        if (feature == null) {
            throw new IllegalArgumentException("Can not create feature instance for '" + featureClass.getName() + "'. No compatible constructors found.");
        }
        return addFeature(feature);
    }

    /**
     * Adds the feature instance by Class. This method does not require direct
     * access to the feature class, but rather uses reflection to create the
     * instance. The constructor is chosen by the argument types derived from
     * the given values.
     *
     * @param featureClass the feature class to use.
     * @param arguments the arguments passed to the constructor.
     * @return true upon installation success.
     * @throws IllegalArgumentException if the instance can not be created or
     * the feature instance is already included.
     */
    public boolean addFeature(
            final Class<? extends Feature> featureClass,
            final Object... arguments)
            throws IllegalArgumentException {
        Feature feature;
        try {
            // Every reflection failure becomes IllegalArgumentException, the same as the other
            // addFeature overloads.
            feature = FeatureFactory.createFeature(featureClass, arguments);
        } catch (SecurityException e) {
            throw new IllegalArgumentException(e);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(e);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
        return addFeature(feature);
    }

    /**
     * Removes the specified feature from this application.
     *
     * @param featureClass the feature to remove.
     * @return true upon removal success.
     * @throws IllegalArgumentException if the featureClass is not installed.
     */
    public boolean removeFeature(final Class<? extends Feature> featureClass)
            throws IllegalArgumentException {
        if (features.containsKey(featureClass)) {
            Runnable uninstallTask = new Runnable() {
                @Override
                public void run() {
                    boolean removed = false;
                    try {
                        // A feature whose uninstall() returns false or throws stays registered.
                        removed = features.get(featureClass).uninstall();
                    } catch (Exception e) {
                        getLogger().log(Level.SEVERE,
                                "Failed to remove feature '"
                                + featureClass.getName() + "'.", e);
                    }
                    if (removed) {
                        Set<Class<? extends Feature>> oldValue = new HashSet<Class<? extends Feature>>(features.keySet());
                        features.remove(featureClass);
                        propertyChangeSupport.firePropertyChange(ApplicationProperties.FEATURES, oldValue, new HashSet<Class<? extends Feature>>(features.keySet()));
                    }
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                uninstallTask.run();
            } else {
                try {
                    SwingUtilities.invokeAndWait(uninstallTask);
                } catch (InterruptedException e) {
                    getLogger().log(Level.WARNING, "Feature uninstall in EDT failed.", e);
                } catch (InvocationTargetException e) {
                    getLogger().log(Level.WARNING, "Feature uninstall in EDT failed.", e);
                }
            }
            return !hasFeature(featureClass);
        }
        throw new IllegalArgumentException("The feature '" + featureClass.getName() + "' is not installed to this application.");
    }

    /**
     * Removes the specified feature instance.
     *
     * @param feature the feature to remove.
     * @return true upon removal success.
     * @throws IllegalArgumentException if the feature is not installed.
     */
    public boolean removeFeature(final Feature feature)
            throws IllegalArgumentException {
        return this.removeFeature(feature.getClass());
    }

    /**
     * This method returns the installed feature for the specified class, or
     * null if this feature hasn't been installed.
     *
     * @param <T> the feature class.
     * @param featureClass the target feature class.
     * @return the installed feature instance or null.
     */
    public <T extends Feature> T getFeature(Class<T> featureClass) {
        // The unchecked cast holds because each entry is stored under its own getClass().
        return (T) features.get(featureClass);
    }

    /**
     * This method returns the installed feature for the specified class name,
     * or null if this feature hasn't been installed. The feature class lookup
     * also uses the application's classloader.
     *
     * @param featureClassName the target feature class name.
     * @return the feature that is installed or null.
     */
    public Feature getFeature(String featureClassName) {
        // An unknown name or a class that cannot be loaded gives null, not an exception.
        Class<? extends Feature> featureClass = FeatureFactory.getFeatureClass(
                featureClassName, this.getClass().getClassLoader());
        return featureClass == null ? null : getFeature(featureClass);
    }

    /**
     * The method returns true if the specified feature class is installed to
     * the application.
     *
     * @param featureClass the feature class.
     * @return true, if this feature is installed.
     */
    public boolean hasFeature(Class<? extends Feature> featureClass) {
        return features.containsKey(featureClass);
    }

    /**
     * The method returns true if the specified feature class is installed to
     * the application.
     *
     * @param featureClassName the feature class name.
     * @return true, if this feature is installed.
     */
    public boolean hasFeature(String featureClassName) {
        Class<? extends Feature> featureClass = FeatureFactory.getFeatureClass(
                featureClassName, this.getClass().getClassLoader());
        return featureClass != null && hasFeature(featureClass);
    }

    /**
     * The method returns true if the specified feature instance is installed to
     * the application.
     *
     * @param feature the feature instance.
     * @return true, if this feature is installed.
     */
    public boolean hasFeature(Feature feature) {
        return hasFeature(feature.getClass());
    }

    /**
     * @return the installed feature instances.
     */
    public Collection<Feature> getFeatures() {
        // This is a read-only view, not a copy: later installs and removals show through it.
        return Collections.unmodifiableCollection(features.values());
    }

    /**
     * Sets the application specific logger instance.
     *
     * @param logger a new logger instance for this application.
     */
    public void setLogger(Logger logger) {
        Logger oldValue = getLogger();
        this.logger = logger;
        propertyChangeSupport.firePropertyChange(ApplicationProperties.LOGGER, oldValue, logger);
    }

    /**
     * @return the logger instance. If no instance was set, a logger named
     * after the application class is used.
     */
    public Logger getLogger() {
        if (logger == null) {
            // The default logger is cached, so a later setLogger(null) falls back to it again.
            logger = Logger.getLogger(getClass().getName());
        }
        return logger;
    }

    /**
     * @return the title of the instance.
     */
    public String getTitle() {
        return getApplicationFrame().getTitle();
    }

    /**
     * Sets the title of the instance.
     *
     * @param title the title text.
     */
    public void setTitle(String title) {
        String oldValue = getTitle();
        getApplicationFrame().setTitle(title);
        propertyChangeSupport.firePropertyChange(ApplicationProperties.TITLE, oldValue, title);
    }

    /**
     * @return true, if the instance is resizable.
     */
    public boolean isResizable() {
        return getApplicationFrame().isResizable();
    }

    /**
     * Sets the instance resizable or non-resizable.
     *
     * @param resizable true, if the instance should be resizable.
     */
    public void setResizable(boolean resizable) {
        boolean oldValue = isResizable();
        getApplicationFrame().setResizable(resizable);
        propertyChangeSupport.firePropertyChange(ApplicationProperties.RESIZABLE, oldValue, resizable);
    }

    /**
     * @return the window/task bar icons of the instance.
     */
    public List<Image> getIcons() {
        return getApplicationFrame().getIconImages();
    }

    /**
     * Sets the window/task bar icons of the instance.
     *
     * @param icons the icon list.
     */
    public void setIcons(List<? extends Image> icons) {
        List<Image> oldValue = getIcons();
        getApplicationFrame().setIconImages(icons);
        propertyChangeSupport.firePropertyChange(ApplicationProperties.ICONS, oldValue, icons);
    }

    /**
     * Returns a custom property instance hold by the application.
     *
     * @param key the property key.
     * @return the property instance or null.
     */
    public Object getProperty(String key) {
        return properties.get(key);
    }

    /**
     * Sets a custom property for the application.
     *
     * @param key the property key.
     * @param value the property value.
     */
    public void setProperty(String key, Object value) {
        Object oldValue = getProperty(key);
        properties.put(key, value);
        // A custom key that matches an ApplicationProperties constant fires the same event name as
        // the built-in property.
        propertyChangeSupport.firePropertyChange(key, oldValue, value);
    }

    /**
     * Removes any installed features and disposes this application. After this
     * call the instance is not usable.
     */
    public void dispose() {
        try {
            boolean cleanRemoval = true;
            // The loop works on a copy because removeFeature changes the map during iteration.
            Set<Class<? extends Feature>> installedFeatures = new HashSet<Class<? extends com.beldetia.alchemist.framework.application.Feature>>(features.keySet());
            for (Class<? extends Feature> featureClass : installedFeatures) {
                try {
                    boolean success = removeFeature(featureClass);
                    cleanRemoval &= success;
                    if (!success) {
                        getLogger().log(Level.WARNING, "Failed to remove feature: '" + featureClass.getCanonicalName() + "'");
                    }
                } catch (IllegalArgumentException e) {
                    // This happens if a feature was removed by another feature's uninstall while
                    // the loop was running.
                    getLogger().log(Level.WARNING, "Inconsistent feature state: '" + featureClass.getCanonicalName() + "' has been removed during dispose.", e);
                }
            }
            if (!cleanRemoval) {
                getLogger().log(Level.WARNING, "Some features could not be uninstalled.");
            }
        } finally {
            if (applicationFrame != null) {
                applicationFrame.enableInputMethods(false);
                applicationFrame.dispose();
            }
        }
    }
}
