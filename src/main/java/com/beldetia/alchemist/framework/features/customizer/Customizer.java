/*
 * Applies customization rules, kept in insertion order, to a running Application: window-level
 * settings, actions held by a separately installed action feature that is reached only through
 * reflection, and Swing components picked out by a path of class and name identifiers. Every key
 * put into the properties is mirrored into propertyKeyList, and the decorate passes walk that
 * list, so a later key overrides an earlier one with the same effect. install() decorates
 * everything once and then listens for feature and menu bar changes. Container listeners attached
 * during decoration re-run the rules on components added later. Component attributes are reached
 * through reflective getter chains and set through one-argument setters on the event dispatch
 * thread, with string values converted by createArgumentFromString.
 */
package com.beldetia.alchemist.framework.features.customizer;

import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.framework.application.Feature;
import com.beldetia.alchemist.framework.application.FeatureFactory;
import com.beldetia.alchemist.framework.features.AbstractFeature;
import com.beldetia.alchemist.utils.OSXHelper;
import com.beldetia.alchemist.utils.StreamHelper;
import com.beldetia.alchemist.utils.WebColor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * The Customizer feature modifies the Application, its actions and its Swing
 * components according to customization rules read from a Properties object.
 * The rules look like: &lt;identifier&gt;.&lt;attribute&gt;=&lt;value&gt;
 * Rules starting with "application.", "app." or "." affect the Application
 * itself (title, icon, size, help, messages, etc.) or, with "action.", the
 * actions of the ActionSupport feature. Other rules identify components by a
 * chain of class names and/or quoted names separated by "_", and set their
 * attributes through getter chains and "set&lt;attribute&gt;" methods.
 */
public class Customizer extends AbstractFeature {

    /**
     * Shared start of the Customizer's warning messages; the three constants below append to it.
     */
    private static final String LOG_MESSAGE_PREFIX = "Customizer Error: ";

    private static final String LOG_MESSAGE_FAILED_TO_APPLY_RULE_PREFIX = LOG_MESSAGE_PREFIX + "Failed to apply rule '";

    private static final String LOG_MESSAGE_FAILED_TO_GET_ATTRIBUTE_PREFIX = LOG_MESSAGE_PREFIX + "Failed to get attribute '";

    private static final String LOG_MESSAGE_FAILED_TO_LOAD_PROPERTIES = LOG_MESSAGE_PREFIX + "Failed to load properties.";

    /**
     * A key is an application rule when it starts with any of these three prefixes, so
     * "application.title", "app.title" and ".title" are equivalent; the suffix is whatever follows
     * the first dot.
     */
    private static final String APPLICATION_RULE_PREFIX = "application.";

    private static final String APPLICATION_RULE_SHORT_PREFIX = "app.";

    private static final String APPLICATION_RULE_DOT_PREFIX = ".";

    /**
     * Tested against the text after the first dot, so "app.action.save.name" is an action rule;
     * the action id and the action property are the two dot-separated parts after the second dot.
     */
    private static final String APPLICATION_ACTION_RULE_PREFIX = "action.";

    /**
     * The suffixes up to "notes" are compared case-insensitively with equalsIgnoreCase, so
     * "app.Title" sets the title too.
     */
    private static final String APPLICATION_RULE_TITLE_SUFFIX = "title";

    private static final String APPLICATION_RULE_ICON_SUFFIX = "icon";

    private static final String APPLICATION_RULE_RESIZABLE_SUFFIX = "resizable";

    private static final String APPLICATION_RULE_SIZE_SUFFIX = "size";

    private static final String APPLICATION_RULE_DESCRIPTION_SUFFIX = "description";

    private static final String APPLICATION_RULE_DESCRIPTION_SHORT_SUFFIX = "desc";

    private static final String APPLICATION_RULE_NOTES_SUFFIX = "notes";

    private static final String APPLICATION_RULE_HELP_SUFFIX = "help";

    /**
     * Matched against the lowercased suffix with startsWith, so "app.Help.Local" is accepted as a
     * local help rule.
     */
    private static final String APPLICATION_RULE_SUB_HELP_SUFFIX = "help.";

    /**
     * Unlike the other suffixes, the two message prefixes are matched case-sensitively with
     * startsWith, so "app.Message.x" is not a message rule.
     */
    private static final String APPLICATION_MESSAGE_SUFFIX = "message.";

    private static final String APPLICATION_MESSAGE_SHORT_SUFFIX = "msg.";

    /**
     * Regex for a run of whitespace; values holding several tokens (icon paths, sizes, border
     * specs, dimensions) are split with it.
     */
    private static final String WHITESPACE = "\\s+";

    // this list is needed to preserve the order of the properties
    private final List<String> propertyKeyList = new ArrayList<String>();

    /**
     * Overrides put and remove so that every String key stored here is mirrored in
     * propertyKeyList; Properties.load and setProperty both store through put, so loaded and set
     * keys are all recorded.
     */
    private final Properties properties = new Properties() {

        private static final long serialVersionUID = -3725177913519053926L;

        @Override
        public synchronized Object put(final Object keyObj, final Object value) {
            // Non-String keys are stored but not recorded, so the decorate passes never see them.
            if (keyObj instanceof String) {
                final String key = (String) keyObj;
                // Removing before adding moves a re-put key to the end instead of listing it
                // twice; without this a rule would be applied once per put, and the list order
                // would no longer reflect the last write.
                propertyKeyList.remove(key);
                propertyKeyList.add(key);
            }
            return super.put(keyObj, value);
        }

        @Override
        public synchronized Object remove(final Object keyObj) {
            // Keeps the list in step with the map so a removed rule is no longer applied by later
            // decorate passes.
            if (keyObj instanceof String) {
                propertyKeyList.remove(keyObj);
            }
            return super.remove(keyObj);
        }
    };

    /**
     * Registered for the "menubar" property in install: when the application swaps its menu bar,
     * the old bar's container listeners are removed and the new bar is decorated, which also
     * attaches the listener to it.
     */
    private final PropertyChangeListener menuBarListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // Either value can be null or of another type; instanceof skips those cases.
            if (evt.getOldValue() instanceof JMenuBar) {
                removeListenerRecursive((JMenuBar) evt.getOldValue());
            }
            if (evt.getNewValue() instanceof JMenuBar) {
                decorateRecursive((JMenuBar) evt.getNewValue());
            }
        }
    };

    /**
     * Attached to each container that decorateRecursive visits, so the rules follow components
     * that are added to or removed from the decorated trees after install.
     */
    private final ContainerListener listener = new ContainerListener() {

        @Override
        public void componentRemoved(final ContainerEvent e) {
            // Detaches the listener from the whole removed subtree, so later changes inside it no
            // longer trigger decoration.
            if (e.getChild() instanceof Container) {
                removeListenerRecursive((Container) e.getChild());
            }
        }

        @Override
        public void componentAdded(final ContainerEvent e) {
            // The listener is added here first; decorateRecursive then finds it already present
            // and does not add it a second time.
            if (e.getChild() instanceof Container) {
                ((Container) e.getChild()).addContainerListener(this);
            }
            // Decorates the new child and its whole subtree, children before the child itself,
            // with every component rule in list order.
            decorateRecursive(e.getChild());
        }
    };

    /**
     * Registered for the "features" property. The old and new values are expected to be Sets of
     * feature classes. When the ActionSupport class appears in the new set but not the old one,
     * the action rules are applied; when it disappears, the flag resets, so a later reinstall
     * triggers decoration again.
     */
    private final PropertyChangeListener featureListener = new PropertyChangeListener() {

        // Starts false. If the action feature is already present at install, decorate() applies
        // the action rules directly and this listener waits for the next absent-to-present change.
        private boolean actionSupportFeatureInstalled = false;
        private Class<? extends Feature> actionSupportFeatureClass = null;

        // Looks the class up lazily through FeatureFactory with the application's class loader;
        // while the lookup yields null, it is retried on each event.
        private Class<? extends Feature> getActionSupportFeatureClass() {
            if (actionSupportFeatureClass == null) {
                actionSupportFeatureClass
                        = FeatureFactory.getFeatureClass("com.beldetia.alchemist.framework.features.actionsupport.ActionSupport",
                                application.getClass().getClassLoader());
            }
            return actionSupportFeatureClass;
        }

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // Events whose values are not both Sets are ignored.
            if ((evt.getOldValue() instanceof Set<?>) && (evt.getNewValue() instanceof Set<?>)) {
                final Set<?> oldSet = (Set<?>) evt.getOldValue();
                final Set<?> newSet = (Set<?>) evt.getNewValue();

                if (actionSupportFeatureInstalled) {
                    // Reads the cached field directly; it is already set because the flag only
                    // becomes true after a successful lookup.
                    if (oldSet.contains(actionSupportFeatureClass) && !newSet.contains(actionSupportFeatureClass)) {
                        actionSupportFeatureInstalled = false;
                    }
                } else {
                    // The call comes first on purpose: it fills actionSupportFeatureClass before
                    // the two contains checks read that field.
                    if (getActionSupportFeatureClass() != null
                            && !oldSet.contains(actionSupportFeatureClass)
                            && newSet.contains(actionSupportFeatureClass)) {
                        actionSupportFeatureInstalled = true;

                        decorateActions();
                    }
                }
            }
        }
    };

    /**
     * Constructs a Customizer feature for an Application.
     *
     * @param application the Application.
     */
    public Customizer(final Application application) {
        // A null stream means no rules are loaded at construction.
        this(application, null);
    }

    /**
     * Constructs a Customizer feature for an Application with a custom property
     * InputStream to be read at construction.
     *
     * @param application the Application.
     * @param configuration the initial properties
     * @see Customizer#loadProperties(InputStream)
     */
    public Customizer(final Application application, final InputStream configuration) {
        super(application);

        if (configuration != null) {
            try {
                // Rules loaded here are only stored; they take effect when install calls decorate.
                properties.load(configuration);
            } catch (final IOException exc) {
                application.getLogger().log(Level.WARNING, LOG_MESSAGE_FAILED_TO_LOAD_PROPERTIES, exc);
            } finally {
                // Runs in finally, so the stream is closed whether or not loading succeeded; the
                // caller hands over ownership of it.
                StreamHelper.closeStream(configuration);
            }
        }
    }

    /**
     * Gets the value of the customization property given with the property key.
     *
     * @param propertyKey the property key to be searched for.
     * @return the value of the property. When the property is not set, null will
     * be returned.
     */
    public String getProperty(final String propertyKey) {
        // Reads from the ordered property set; null when the key was never set or was removed.
        return properties.getProperty(propertyKey);
    }

    /**
     * Gets the value of the customization property given with the property key.
     *
     * @param propertyKey the property key to be searched for.
     * @param defaultValue returned when the property is not set.
     * @return the value of the property or defaultValue when the property is not
     * set.
     */
    public String getProperty(final String propertyKey, final String defaultValue) {
        return properties.getProperty(propertyKey, defaultValue);
    }

    /**
     * Puts new/overwrites existing property which is searched with the property
     * key.
     *
     * @param propertyKey the property key to be searched for.
     * @param value new value.
     */
    public void setProperty(final String propertyKey, final String value) {
        // Storing through put moves the key to the end of propertyKeyList, so it also wins over
        // earlier keys in later full decorate passes.
        properties.setProperty(propertyKey, value);

        // The single rule is applied at once and, unlike loadProperties, without checking
        // isAvailable.
        applyRule(propertyKey);
    }

    /**
     * Loads/overrides properties into Customizer's properties.
     *
     * @param inputStream the new properties to be added.
     * @return whether the loading succeed.
     */
    public boolean loadProperties(final InputStream inputStream) {
        try {
            // Keys put by this load are recorded in load order, so only they are applied here. A key
            // that already existed is recorded as well and is therefore applied again with its new
            // value.
            final List<String> loadedKeys = new ArrayList<String>();
            // This local Properties never stores anything itself: put forwards every pair to the
            // Customizer's properties, which updates propertyKeyList, and records the key in
            // loadedKeys in load order.
            final Properties loaded = new Properties() {

                @Override
                public synchronized Object put(final Object keyObj, final Object value) {
                    // Same remove-then-add as the main map: a key repeated in the stream is
                    // applied once, at its last position, with its last value.
                    if (keyObj instanceof String) {
                        loadedKeys.remove(keyObj);
                        loadedKeys.add((String) keyObj);
                    }
                    return properties.put(keyObj, value);
                }
            };
            // IOException raised while reading goes to the catch below, which logs it and returns
            // false; keys stored before the failure stay stored but are not applied.
            loaded.load(inputStream);

            // While the feature is unavailable the rules are only stored, and install applies them
            // later through decorate.
            if (isAvailable()) {
                for (final String key : loadedKeys) {
                    applyRule(key);
                }
            }
        } catch (final IOException exc) {
            application.getLogger().log(Level.WARNING,
                    LOG_MESSAGE_FAILED_TO_LOAD_PROPERTIES, exc);
            return false;
        }
        return true;
    }

    @Override
    public boolean install() {
        // Decorates first, so current rules and container listeners are in place before feature
        // and menu bar changes start arriving.
        decorate();

        application.getPropertyChangeSupport()
                .addPropertyChangeListener("features", featureListener);
        application.getPropertyChangeSupport()
                .addPropertyChangeListener("menubar", menuBarListener);

        return true;
    }

    /**
     * Decoration can be called "manually", anytime, when a new customizable
     * Component appears at the Application.
     */
    public void decorate() {
        // Order matters: application rules first, then actions, then components; each pass walks
        // propertyKeyList in order, so later keys win.
        decorateApplication();
        decorateActions();

        // Starts at the content pane's parent when there is one, so components beside the content
        // pane under the same parent are decorated too; otherwise the content pane itself is the
        // root.
        if (application.getContentPane().getParent() != null) {
            decorateRecursive(application.getContentPane().getParent());
        } else if (application.getContentPane() != null) {
            decorateRecursive(application.getContentPane());
        }

        // The popup pane and the menu bar are decorated as separate roots, each getting its own
        // container listeners.
        if (application.getPopupPane() != null) {
            decorateRecursive(application.getPopupPane());
        }

        if (application.getMenuBar() != null) {
            decorateRecursive(application.getMenuBar());
        }
    }

    @Override
    public boolean uninstall() {
        // Removes container listeners from the content pane tree and the popup pane, starting from
        // the same root decorate chose.
        if (application.getContentPane().getParent() != null) {
            removeListenerRecursive(application.getContentPane().getParent());
        } else if (application.getContentPane() != null) {
            removeListenerRecursive(application.getContentPane());
        }

        if (application.getPopupPane() != null) {
            removeListenerRecursive(application.getPopupPane());
        }

        // After this, feature and menu bar changes no longer trigger decoration.
        application.getPropertyChangeSupport()
                .removePropertyChangeListener("features", featureListener);
        application.getPropertyChangeSupport()
                .removePropertyChangeListener("menubar", menuBarListener);

        return true;
    }

    /**
     * Delegates messages from Customizer to Application's messages.
     *
     * @param key a message identifier
     * @see Application#getMessage(String)
     */
    public String getMessage(final String key) {
        return application.getMessage(key);
    }

    /**
     * Delegates messages from Customizer to Application's messages.
     *
     * @param key a message identifier
     * @param defaultValue the default value when the property is not set
     * @see Application#getMessage(String, String)
     */
    public String getMessage(final String key, final String defaultValue) {
        return application.getMessage(key, defaultValue);
    }

    /**
     * Delegates messages from Customizer to Application's messages.
     *
     * @param key a message identifier
     * @param value new value of message
     * @see Application#putMessage(String, String)
     */
    public void setMessage(final String key, final String value) {
        // Message rules handled by decorateApplication store their values through here.
        application.putMessage(key, value);
    }

    /**
     * Decorates the customization properties that affect the Application.
     * @see Customizer
     */
    protected void decorateApplication() {
        // Walks keys in list order. For two keys with the same effect, such as "app.title" then
        // "application.title", the one put last sets the final title.
        for (final String key : propertyKeyList) {
            if (isApplicationProperty(key)) {
                decorateApplication(key);
            }
        }
    }

    /**
     * Decorates the customization properties that affect the Application.
     * @return true if the rule set the title, the icons or a message, false otherwise.
     * @see Customizer
     */
    protected boolean decorateApplication(final String rule) {
        // The suffix is everything after the first dot: "application.size" gives "size", ".title"
        // gives "title", "app.help.local" gives "help.local". Action keys such as
        // "app.action.save.name" give "action.save.name", match no branch and return false.
        String suffix = rule.substring(rule.indexOf('.') + 1);

        if (APPLICATION_RULE_TITLE_SUFFIX.equalsIgnoreCase(suffix)) {
            application.setTitle(properties.getProperty(rule));
            return true;
        } else if (APPLICATION_RULE_ICON_SUFFIX.equalsIgnoreCase(suffix)) {
            // The value is a whitespace-separated list of resource paths, each resolved with
            // getClass().getResource; relative paths resolve against this class's package and
            // paths starting with "/" against the class path root.
            ImageIcon largestIcon = null;
            final String[] paths = properties.getProperty(rule).split(WHITESPACE);
            final List<Image> imageList = new ArrayList<Image>();

            for (final String path : paths) {
                final URL imageURL = getClass().getResource(path);
                if (imageURL != null) {
                    final ImageIcon imageIcon = new ImageIcon(imageURL);
                    // Keeps the widest icon seen. For "/a16.png /a32.png" with widths 16 and 32,
                    // both images go into the list and the 32-wide one is kept for the dock.
                    if ((largestIcon == null)
                            || (largestIcon.getIconWidth() < imageIcon.getIconWidth())) {
                        largestIcon = imageIcon;
                    }
                    imageList.add(imageIcon.getImage());
                } else {
                    // An unresolvable path is logged and skipped; the remaining paths still load.
                    application.getLogger().log(Level.WARNING,
                            LOG_MESSAGE_PREFIX + "Can not load image: '" + path + "'");
                }
            }
            // Called even when no path resolved, and then receives an empty list.
            application.setIcons(imageList);

            if (largestIcon != null) {
                // Only the widest image is passed to OSXHelper.setDockIcon; nothing is passed when
                // no path loaded.
                OSXHelper.setDockIcon(largestIcon.getImage());
            }
            return true;
        } else if (APPLICATION_RULE_RESIZABLE_SUFFIX.equalsIgnoreCase(suffix)) {
            // Boolean.valueOf yields true only for "true" in any letter case; any other value,
            // including a typo, makes the window non-resizable.
            application.setResizable(Boolean.valueOf(properties.getProperty(rule)));
        } else if (APPLICATION_RULE_SIZE_SUFFIX.equalsIgnoreCase(suffix)) {
            // "800 600" sets width 800 and height 600. A value with a single token is ignored,
            // extra tokens are ignored, and a non-numeric token makes the whole rule a no-op.
            final String[] size = properties.getProperty(rule).split(WHITESPACE);
            if (1 < size.length) {
                try {
                    application.setFrameSize(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
                } catch (final NumberFormatException ignore) {
                }
            }
        } else if (APPLICATION_RULE_HELP_SUFFIX.equalsIgnoreCase(suffix)) {
            // A bare "help" rule sets both the local and the remote help property to the same
            // value.
            application.setProperty("localHelp", properties.getProperty(rule));
            application.setProperty("remoteHelp", properties.getProperty(rule));
        } else if (suffix.toLowerCase().startsWith(APPLICATION_RULE_SUB_HELP_SUFFIX)) {
            // Matched with endsWith on the lowercased suffix: "help.local" and "help.file" set
            // localHelp, while "help.remote", "help.url" and "help.online" set remoteHelp. Any
            // other ending is ignored.
            if (suffix.toLowerCase().endsWith("local") || suffix.toLowerCase().endsWith("file")) {
                application.setProperty("localHelp", properties.getProperty(rule));
            } else if (suffix.toLowerCase().endsWith("remote")
                    || suffix.toLowerCase().endsWith("url")
                    || suffix.toLowerCase().endsWith("online")) {
                application.setProperty("remoteHelp", properties.getProperty(rule));
            }
        } else if (APPLICATION_RULE_DESCRIPTION_SUFFIX.equalsIgnoreCase(suffix)
                || APPLICATION_RULE_DESCRIPTION_SHORT_SUFFIX.equalsIgnoreCase(suffix)) {
            application.setProperty("description", properties.getProperty(rule));
        } else if (APPLICATION_RULE_NOTES_SUFFIX.equalsIgnoreCase(suffix)) {
            application.setProperty("notes", properties.getProperty(rule));
        } else if (suffix.startsWith(APPLICATION_MESSAGE_SUFFIX)
                || suffix.startsWith(APPLICATION_MESSAGE_SHORT_SUFFIX)) {
            // Only the first dot of the suffix is cut, so "app.msg.dialog.ok" stores the message
            // under key "dialog.ok".
            setMessage(
                    suffix.substring(suffix.indexOf('.') + 1),
                    (String) properties.get(rule));
            return true;
        }
        // Resizable, size, help, description and notes rules return false like unmatched suffixes;
        // only title, icon and message rules report true.
        return false;
    }

    /**
     * Decorates the actions through the ActionSupport feature.
     * @see Customizer
     */
    protected void decorateActions() {
        // The action feature is looked up by class name and used only through reflection, so
        // nothing happens when it is absent or not yet available.
        final Feature actionSupport = application.getFeature("com.beldetia.alchemist.framework.features.actionsupport.ActionSupport");
        if ((actionSupport != null) && actionSupport.isAvailable()) {
            try {
                // If the feature has no public getAction(String), NoSuchMethodException ends the
                // pass silently and no action rule is applied.
                final Method getActionMethod = actionSupport.getClass()
                        .getMethod("getAction", new Class[]{String.class});

                // Action rules are applied in list order, so a later rule for the same action and
                // property wins.
                for (final String key : propertyKeyList) {
                    if (isActionProperty(key)) {
                        decorateAction(key, actionSupport, getActionMethod);
                    }
                }
            } catch (final NoSuchMethodException ignore) {
            }
        }
    }

    /**
     * Decorates an action based on an Application property.
     * @return always false.
     * @see Customizer
     */
    protected boolean decorateAction(final String key,
            final Feature actionSupport, final Method getActionMethod) {

        // Key "app.action.save.name" has its second dot after "action", so the suffix is
        // "save.name" and actionRule becomes ["save", "name"]. For ".action.save.name" the first
        // dot is at index 0 and the result is the same.
        String value = properties.getProperty(key);
        final String suffix = key.substring(key
                .indexOf(".", key.indexOf(".") + 1) + 1);
        final String[] actionRule = suffix.split("\\.");
        // An action id or property containing dots splits into more than two parts, and the rule
        // is then ignored.
        if (actionRule.length == 2) {
            Action action = null;
            try {
                // Any reflective failure, or a result that is not an Action, leaves action null,
                // and the rule is skipped without a log entry.
                action = (Action) getActionMethod.invoke(actionSupport, new Object[]{actionRule[0]});
            } catch (final IllegalArgumentException
                    | IllegalAccessException
                    | InvocationTargetException
                    | ClassCastException exc) {
            }

            if (action != null) {
                // By default the property name is taken verbatim from the rule and the value is
                // kept as a String, so "app.action.save.Foo=x" calls putValue("Foo", "x"). The
                // recognised aliases below map to the string values of the Action key constants.
                String property = actionRule[1];
                Object propertyValue = value;

                if ("name".equalsIgnoreCase(actionRule[1])
                        || "text".equalsIgnoreCase(actionRule[1])) {
                    property = "Name";

                    // The first '&' marks the mnemonic: "&Save" puts the character code of 'S' as
                    // MnemonicKey and names the action "Save". An '&' as the last character is
                    // left in the text and sets no mnemonic.
                    final int index = value.indexOf('&');
                    if ((-1 < index) && (index + 1 < value.length())) {
                        action.putValue("MnemonicKey", (int) value.charAt(index + 1));
                        propertyValue = value.substring(0, index)
                                + value.substring(index + 1);
                    }
                } else if ("tooltip".equalsIgnoreCase(actionRule[1])
                        || "shortdescription".equalsIgnoreCase(actionRule[1])
                        || "shortdesc".equalsIgnoreCase(actionRule[1])
                        || "short".equalsIgnoreCase(actionRule[1])
                        || "description".equalsIgnoreCase(actionRule[1])
                        || "desc".equalsIgnoreCase(actionRule[1])) {
                    property = "ShortDescription";
                } else if ("help".equalsIgnoreCase(actionRule[1])
                        || "helptext".equalsIgnoreCase(actionRule[1])
                        || "longdescription".equalsIgnoreCase(actionRule[1])
                        || "longdesc".equalsIgnoreCase(actionRule[1])
                        || "long".equalsIgnoreCase(actionRule[1])) {
                    property = "LongDescription";
                } else if ("icon".equalsIgnoreCase(actionRule[1])
                        || "smallicon".equalsIgnoreCase(actionRule[1])
                        || "small".equalsIgnoreCase(actionRule[1])) {
                    property = "SmallIcon";
                    // The path is resolved as a resource relative to the Customizer class; the
                    // value is null when the resource is not found.
                    propertyValue = createArgumentFromString(Icon.class, value);
                } else if ("image".equalsIgnoreCase(actionRule[1])
                        || "largeicon".equalsIgnoreCase(actionRule[1])
                        || "large".equalsIgnoreCase(actionRule[1])) {
                    property = "SwingLargeIconKey";
                    propertyValue = createArgumentFromString(Icon.class, value);
                } else if ("selected".equalsIgnoreCase(actionRule[1])) {
                    property = "SwingSelectedKey";
                    propertyValue = Boolean.valueOf(value);
                } else if ("command".equalsIgnoreCase(actionRule[1])
                        || "actioncommand".equalsIgnoreCase(actionRule[1])) {
                    property = "ActionCommandKey";
                } else if ("mnemonic".equalsIgnoreCase(actionRule[1])) {
                    property = "MnemonicKey";
                    // Uses the character code of the first character of the value, with no
                    // key-code translation.
                    propertyValue = (int) value.charAt(0);
                } else if ("accelerator".equalsIgnoreCase(actionRule[1])
                        || "shortcut".equalsIgnoreCase(actionRule[1])) {
                    property = "AcceleratorKey";

                    // Off macOS every "meta" becomes "ctrl", so "meta S" becomes "ctrl S" and one
                    // rule serves both platforms.
                    if (!OSXHelper.isOSX()) {
                        value = value.replaceAll("meta", "ctrl");
                    }

                    // KeyStroke.getKeyStroke(String) returns null for a string it cannot parse,
                    // and that null is what gets put.
                    propertyValue = KeyStroke.getKeyStroke(value);
                }

                action.putValue(property, propertyValue);
            }
        }
        // Always false, whether or not the action was changed.
        return false;

    }

    /**
     * Determines whether a component must be decorated by checking the id in the
     * property.
     * @see Customizer
     */
    protected boolean needToDecorate(final Component component, final String rule) {
        // The part of the rule before the first dot is split on "_" into ids that are matched from
        // last to first against the component and then its successive parents. For
        // "Panel_\"ok\".text", the component's name must equal "ok" case-insensitively, and its
        // direct parent's simple class name must end with "panel".
        Component iteratedComponent = component;
        final String[] componentIds = rule.split("\\.")[0].split("_");
        for (int i = componentIds.length - 1; (0 <= i) && (iteratedComponent != null); i--) {
            // A fully quoted id matches the component name only, ignoring its class.
            if (componentIds[i].startsWith("\"") && componentIds[i].endsWith("\"")) {
                if (!componentIds[i].substring(1, componentIds[i].length() - 1)
                        .equalsIgnoreCase(iteratedComponent.getName())) {
                    return false;
                }
            } else {
                String nameToMatch = null;
                String classToMatch = componentIds[i].toLowerCase();
                if (componentIds[i].startsWith("\"")) {
                    // The form "\"name\"Class" matches both a name and a class suffix; the class
                    // part is lowercased and compared against the lowercased class name.
                    final String[] nameClass = componentIds[i].substring(1).split("\"");
                    // Other quote layouts keep the whole lowercased token as the class text to
                    // match.
                    if (nameClass.length == 2) {
                        nameToMatch = nameClass[0];
                        classToMatch = nameClass[1].toLowerCase();
                    }
                }

                // Anonymous classes have an empty simple name, so the walk climbs to the first
                // named superclass; an anonymous JPanel subclass then matches as "JPanel".
                Class<?> componentClass = iteratedComponent.getClass();
                while (componentClass.isAnonymousClass()) {
                    componentClass = componentClass.getSuperclass();
                }
                final String className = componentClass.getSimpleName();
                // The simple name is compared with endsWith after lowercasing, so the id "Button"
                // matches both JButton and JToggleButton, and the package is never considered.
                if (!className.toLowerCase().endsWith(classToMatch)
                        || ((nameToMatch != null)
                        && !nameToMatch.equalsIgnoreCase(iteratedComponent.getName()))) {
                    return false;
                }
            }

            iteratedComponent = iteratedComponent.getParent();

            if (iteratedComponent != null) {
                // When the next id to match is "scrollpane" and the parent is exactly a JViewport,
                // the viewport is skipped. So "ScrollPane_Table" matches a table inside a
                // JScrollPane without naming the viewport.
                if ((iteratedComponent.getClass() == JViewport.class) && (0 < i)
                        && componentIds[i - 1].equalsIgnoreCase("scrollpane")) {
                    iteratedComponent = iteratedComponent.getParent();
                }
                // The walk may not rise above the content pane or its parent: if ids are still
                // left at that point the rule does not match, and if they are used up the walk
                // ends with a match.
                if (iteratedComponent == application.getContentPane() || (iteratedComponent == application.getContentPane().getParent())) {
                    if (0 < i) {
                        return false;
                    }
                    iteratedComponent = null;
                }
            }
        }
        return true;
    }

    /**
     * Looks for a public one-argument method named "set" plus the attribute, case-insensitively,
     * whose parameter type createArgumentFromString can build from the rule value. Overloads with
     * an unsupported type or an unparsable value give null and the next one is tried; since
     * getMethods returns methods in no set order, the choice among several convertible overloads
     * is not fixed.
     */
    protected boolean applyRuleToTargetAttribute(final Object target,
            final String attributeToSet, final String rule) {
        final String decoration = properties.getProperty(rule);
        boolean successfullyApplied = false;

        // setAttribute
        final Method[] targetMethods = target.getClass().getMethods();
        for (int i = 0; (i < targetMethods.length) && !successfullyApplied; i++) {
            if (targetMethods[i].getName()
                    .equalsIgnoreCase("set" + attributeToSet)
                    && (targetMethods[i].getParameterTypes().length == 1)) {
                final Class<?> parameterClass = targetMethods[i]
                        .getParameterTypes()[0];
                Object argument = createArgumentFromString(parameterClass, decoration);

                if (argument != null) {
                    try {
                        if ((target instanceof AbstractButton)
                                && "text".equalsIgnoreCase(attributeToSet)
                                && (argument instanceof String)) {

                            // For buttons the text uses the same '&' convention as actions:
                            // "&Open" calls setMnemonic with the code of 'O' before the text is
                            // set.
                            final int index = ((String) argument).indexOf('&');
                            final String value = (String) argument;
                            if ((-1 < index) && (index + 1 < value.length())) {
                                ((AbstractButton) target).setMnemonic(Integer.valueOf(value
                                        .charAt(index + 1)));
                                // the ampersand marks the mnemonic and is removed from the text
                                argument = value.substring(0, index) + value.substring(index + 1);
                            }
                        }
                        // invokeInEDT turns every invocation failure into
                        // IllegalArgumentException, which is logged and ends the search with false
                        // instead of trying further overloads.
                        invokeInEDT(targetMethods[i], target, argument);
                        successfullyApplied = true;
                    } catch (final IllegalArgumentException exc) {
                        application.getLogger().log(Level.WARNING,
                                LOG_MESSAGE_FAILED_TO_APPLY_RULE_PREFIX + rule + "'", exc);
                        return false;
                    }
                }
            }
        }
        return successfullyApplied;
    }

    /**
     * A rule has the form "id.getter....attribute". For "Label.font.size=14" the label's getFont()
     * is called, then a "size" setter is looked for on the Font. Returns true only when such a
     * setter was applied; the font, color and border fallbacks below always return false.
     */
    protected boolean decorate(final Component component, final String rule) {
        if (needToDecorate(component, rule)) {
            final List<String> attributes = new ArrayList<String>(
                    Arrays.asList(rule.split("\\.")));

            // A rule with no dot names a component but no attribute, so there is nothing to set.
            if (attributes.size() < 2) {
                return false;
            }

            Object parent = null;
            Object target = component;
            Class<?> targetClass = null;
            // Drops the component id; the remaining segments are getters followed by the final
            // attribute.
            String attributeToSet = attributes.remove(0);

            //getAttribute chain first
            while ((attributes.size() > 1) && (target != null)) {
                attributeToSet = attributes.remove(0);
                final Method[] targetMethods = target.getClass().getMethods();
                boolean found = false;
                for (int i = 0; (i < targetMethods.length) && !found; i++) {
                    if (targetMethods[i].getName().equalsIgnoreCase("get" + attributeToSet)
                            && (targetMethods[i].getParameterTypes().length == 0)) {
                        found = true;

                        try {
                            // parent remembers the object that owned the last getter; the font and
                            // border fallbacks set their new value on it.
                            parent = target;
                            target = targetMethods[i].invoke(target);
                            // The declared return type is kept so that a getBorder() returning
                            // null is still recognised as a Border target below.
                            targetClass = targetMethods[i].getReturnType();
                        } catch (final IllegalArgumentException exc) {
                            application.getLogger().log(
                                    Level.WARNING,
                                    LOG_MESSAGE_FAILED_TO_GET_ATTRIBUTE_PREFIX + attributeToSet
                                    + "' at rule '" + rule + '\'',
                                    exc);
                            return false;
                        } catch (final IllegalAccessException exc) {
                            application.getLogger().log(
                                    Level.WARNING,
                                    LOG_MESSAGE_FAILED_TO_GET_ATTRIBUTE_PREFIX + attributeToSet
                                    + "' at rule '" + rule + '\'',
                                    exc);
                            return false;
                        } catch (final InvocationTargetException exc) {
                            application.getLogger().log(
                                    Level.WARNING,
                                    LOG_MESSAGE_FAILED_TO_GET_ATTRIBUTE_PREFIX + attributeToSet
                                    + "' at rule '" + rule + '\'',
                                    exc);
                            return false;
                        }
                    }
                }
            }

            attributeToSet = attributes.remove(0);

            // A null target skips the setter search but can still reach the border fallback
            // through targetClass.
            if ((target != null) && applyRuleToTargetAttribute(target, attributeToSet, rule)) {
                return true;
            }

            // Special attributes applied on the target or its parent:
            final String decoration = properties.getProperty(rule);
            // When no setColor setter exists, "color" sets the foreground, with the value
            // converted by createArgumentFromString; an unparsable value leaves the component
            // unchanged.
            if ((target instanceof Component)
                    && "color".equalsIgnoreCase(attributeToSet)) {
                final Object argument = createArgumentFromString(Color.class, decoration);
                if (argument != null) {
                    ((Component) target).setForeground((Color) argument);
                }
            }
            // These three only run for a Font reached by a getter on a Component, as in
            // "Label.font.size=14", which becomes deriveFont(14.0f) set on the label; a
            // non-numeric size is ignored.
            if ((target instanceof Font) && (parent instanceof Component)) {
                if ("size".equalsIgnoreCase(attributeToSet)) {
                    Float size = null;
                    try {
                        size = Float.parseFloat(decoration);
                        final Font newFont = ((Font) target).deriveFont(size);
                        ((Component) parent).setFont(newFont);
                    } catch (final NumberFormatException ignore) {
                    }
                } else if ("name".equalsIgnoreCase(attributeToSet)) {
                    // A new name keeps the style and size of the parent's current font.
                    final Font oldFont = ((Component) parent).getFont();
                    final Font newFont = new Font(decoration, oldFont.getStyle(),
                            oldFont.getSize());
                    ((Component) parent).setFont(newFont);
                } else if ("style".equalsIgnoreCase(attributeToSet)) {
                    final Font oldFont = ((Component) parent).getFont();
                    // Any style word other than bold, bolditalic or italic, case-insensitively,
                    // gives a plain font.
                    int style = Font.PLAIN;
                    if ("bold".equalsIgnoreCase(decoration)) {
                        style = Font.BOLD;
                    } else if ("bolditalic".equalsIgnoreCase(decoration)) {
                        style = Font.BOLD | Font.ITALIC;
                    } else if ("italic".equalsIgnoreCase(decoration)) {
                        style = Font.ITALIC;
                    }
                    final Font newFont = oldFont.deriveFont(style, oldFont.getSize());
                    ((Component) parent).setFont(newFont);
                }
            }

            // Border rules edit the owning JComponent's border. "inside"/"inner" replace the inner
            // part and "outside"/"outer" the outer part of a compound border. A non-compound
            // current border is dropped, and a value that fails to parse leaves that part null.
            // Example: "Panel.border.inside=empty 5" keeps the panel's outer border and adds a
            // 5-pixel empty inner one.
            if (((target instanceof Border) || Border.class.equals(targetClass))
                    && (parent instanceof JComponent)) {

                if ("inside".equalsIgnoreCase(attributeToSet)
                        || "inner".equalsIgnoreCase(attributeToSet)) {
                    Border insideBorder = null;
                    try {
                        insideBorder = createBorderFromString(decoration);
                    } catch (final IllegalArgumentException ignore) {
                    }

                    final Border outsideBoder = ((JComponent) parent).getBorder()
                            instanceof CompoundBorder ? ((CompoundBorder) ((JComponent) parent)
                                            .getBorder()).getOutsideBorder() : null;
                    ((JComponent) parent).setBorder(BorderFactory
                            .createCompoundBorder(outsideBoder, insideBorder));
                } else if ("outside".equalsIgnoreCase(attributeToSet)
                        || "outer".equalsIgnoreCase(attributeToSet)) {
                    final Border insideBorder = ((JComponent) parent)
                            .getBorder() instanceof CompoundBorder
                            ? ((CompoundBorder) ((JComponent) parent)
                            .getBorder())
                            .getInsideBorder()
                            : null;

                    Border outsideBorder = null;
                    try {
                        outsideBorder = createBorderFromString(decoration);
                    } catch (final IllegalArgumentException ignore) {
                    }

                    ((JComponent) parent).setBorder(BorderFactory
                            .createCompoundBorder(outsideBorder, insideBorder));
                } else if ("title".equalsIgnoreCase(attributeToSet)) {
                    // A title rule wraps the current border, which may be null, in a new
                    // TitledBorder carrying the rule value.
                    if (((JComponent) parent).getBorder() instanceof TitledBorder) {
                        final TitledBorder oldBorder = (TitledBorder) ((JComponent) parent)
                                .getBorder();
                        oldBorder.setTitle(decoration);
                    } else {
                        ((JComponent) parent).setBorder(BorderFactory
                                .createTitledBorder(((JComponent) parent).getBorder(), decoration));
                    }

                }
            }
        }
        // Reached for fallback attributes, non-matching components and unmatched attributes alike,
        // so false does not mean nothing changed.
        return false;
    }

    /**
     * Decorates a component by all possible customization properties.
     * @see Customizer
     */
    protected void decorate(final Component component) {
        // Application rules, which include action rules, are skipped; every other key is tried on
        // the component in list order.
        for (final String propertyName : propertyKeyList) {
            if (!isApplicationProperty(propertyName)) {
                decorate(component, propertyName);
            }
        }
    }

    protected void decorateRecursive(final Component component) {
        if (component instanceof Container) {
            // The contains check keeps the listener from being attached twice when a tree is
            // decorated again.
            if (!Arrays.asList(((Container) component).getContainerListeners())
                    .contains(listener)) {
                ((Container) component).addContainerListener(listener);
            }

            // Children are decorated before their container.
            for (final Component child : ((Container) component).getComponents()) {
                decorateRecursive(child);
            }
        }

        // A JMenu's items are not its container children, so they are reached through
        // getMenuComponents; this walk gives them no container listeners because they are not
        // visited as children.
        if (component instanceof JMenu) {
            for (final Component menuComponent : ((JMenu) component).getMenuComponents()) {
                decorateRecursive(menuComponent);
            }
        }

        // Runs after the whole subtree, so a container's rules are applied once its children are
        // decorated.
        decorate(component);
    }

    protected void applyRule(final String rule) {
        // Action rules are tested first because they also satisfy isApplicationProperty; swapping
        // the two checks would send them to decorateApplication, where they match nothing.
        if (isActionProperty(rule)) {
            // Actions
            final Feature actionSupport = application.getFeature("com.beldetia.alchemist.framework.features.actionsupport.ActionSupport");
            if ((actionSupport != null) && actionSupport.isAvailable()) {
                try {
                    final Method getActionMethod = actionSupport.getClass()
                            .getMethod("getAction", new Class[]{String.class});
                    decorateAction(rule, actionSupport, getActionMethod);
                } catch (final NoSuchMethodException ignore) {
                }
            }
        } else if (isApplicationProperty(rule)) {
            // Application
            decorateApplication(rule);
        } else {
            // Components
            applyRuleRecursive(application.getContentPane().getParent(), rule);
        }
    }

    /**
     * Applies a single rule to the tree below the content pane's parent without attaching
     * container listeners. Children are handled before their parent, and each component is
     * decorated on the event dispatch thread.
     */
    protected void applyRuleRecursive(final Component component,
            final String rule) {

        // A null root does nothing, so a content pane without a parent means this rule reaches no
        // component.
        if (component != null) {
            if (component instanceof Container) {
                for (final Component child : ((Container) component).getComponents()) {
                    applyRuleRecursive(child, rule);
                }
            }

            final Runnable applyTask = new Runnable() {

                @Override
                public void run() {
                    decorate(component, rule);
                }
            };

            if (SwingUtilities.isEventDispatchThread()) {
                applyTask.run();
            } else {
                try {
                    // Off the event dispatch thread each component costs one blocking
                    // invokeAndWait; an interrupt or a task failure is logged and the walk
                    // continues with the next component.
                    SwingUtilities.invokeAndWait(applyTask);
                } catch (final InterruptedException exc) {
                    application.getLogger().log(Level.WARNING,
                            "Failed to apply task in EDT", exc);
                } catch (final InvocationTargetException exc) {
                    application.getLogger().log(Level.WARNING,
                            "Failed to apply task in EDT", exc);
                }
            }
        }
    }

    /**
     * Depth-first over container children, taking the listener off each descendant before the
     * container itself.
     */
    protected void removeListenerRecursive(final Container container) {
        for (final Component component : container.getComponents()) {
            if (component instanceof Container) {
                removeListenerRecursive((Container) component);
            }
        }
        container.removeContainerListener(listener);
    }

    /**
     * Invocation failures become IllegalArgumentException inside the task. On the event dispatch
     * thread it propagates directly; otherwise invokeAndWait wraps it and the overload below
     * rethrows it as IllegalArgumentException, so callers catch one type either way. An exception
     * thrown by the setter itself arrives wrapped in InvocationTargetException.
     */
    protected static void invokeInEDT(final Method method, final Object target, final Object argument)
            throws IllegalArgumentException {
        final Runnable customizationTask = new Runnable() {

            @Override
            public void run() {
                try {
                    method.invoke(target, argument);
                } catch (final IllegalAccessException exc) {
                    throw new IllegalArgumentException(exc);
                } catch (final InvocationTargetException exc) {
                    throw new IllegalArgumentException(exc);
                }
            }
        };
        invokeInEDT(customizationTask);
    }

    /**
     * Runs the task synchronously in both cases, and converts an interrupt or a task failure into
     * IllegalArgumentException.
     */
    protected static void invokeInEDT(final Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(runnable);
            } catch (final InterruptedException exc) {
                throw new IllegalArgumentException(exc);
            } catch (final InvocationTargetException exc) {
                throw new IllegalArgumentException(exc);
            }
        }
    }

    /**
     * The first whitespace-separated token picks the border kind and the token count picks the
     * form. Etched defaults to lowered and bevel to raised. "line red 2" gives a 2-pixel line
     * border. Five bevel tokens give the outer and inner highlight and then the outer and inner
     * shadow colors. Every failure leaves as IllegalArgumentException carrying the whole value.
     */
    protected static Border createBorderFromString(final String decoration)
            throws IllegalArgumentException {
        Border border = null;
        final String[] borderAttributes = decoration.split(WHITESPACE);

        try {
            // An empty value splits into one empty token, matches no kind and is rejected below.
            if ("empty".equalsIgnoreCase(borderAttributes[0])) {
                final int top, left, bottom, right;
                switch (borderAttributes.length) {
                    case 1:
                        // empty
                        border = BorderFactory.createEmptyBorder();
                        break;
                    case 2:
                        // empty 3
                        top = Integer.parseInt(borderAttributes[1]);
                        border = BorderFactory.createEmptyBorder(top, top, top, top);
                        break;
                    case 3:
                        // empty 5 8
                        top = Integer.parseInt(borderAttributes[1]);
                        left = Integer.parseInt(borderAttributes[2]);
                        border = BorderFactory.createEmptyBorder(top, left, top, left);
                        break;
                    case 5:
                        // empty 1 2 3 4
                        top = Integer.parseInt(borderAttributes[1]);
                        left = Integer.parseInt(borderAttributes[2]);
                        bottom = Integer.parseInt(borderAttributes[3]);
                        right = Integer.parseInt(borderAttributes[4]);
                        border = BorderFactory.createEmptyBorder(top, left, bottom, right);
                        break;
                    default:
                        throw new IllegalArgumentException(
                                "Can not create EmptyBorder. Invalid arguments: " + decoration);
                }
            } else if ("etched".equalsIgnoreCase(borderAttributes[0])
                    || "loweredetched".equalsIgnoreCase(borderAttributes[0])
                    || "raisedetched".equalsIgnoreCase(borderAttributes[0])) {
                // Only "raisedetched" gives RAISED; "etched" and "loweredetched" both give
                // LOWERED.
                final int style = ("raisedetched").equalsIgnoreCase(borderAttributes[0])
                        ? EtchedBorder.RAISED
                        : EtchedBorder.LOWERED;

                switch (borderAttributes.length) {
                    case 1:
                        border = BorderFactory.createEtchedBorder(style);
                        break;
                    // Three tokens give the highlight color and then the shadow color.
                    case 3:
                        border = BorderFactory.createEtchedBorder(style, WebColor.get(borderAttributes[1]), WebColor.get(borderAttributes[2]));
                        break;
                    default:
                        throw new IllegalArgumentException(
                                "Can not create EtchedBorder. Invalid arguments: " + decoration);
                }
            } else if ("line".equalsIgnoreCase(borderAttributes[0])) {
                switch (borderAttributes.length) {
                    case 2:
                        border = BorderFactory.createLineBorder(WebColor.get(borderAttributes[1]));
                        break;
                    case 3: {
                        final int thickness = Integer.parseInt(borderAttributes[2]);
                        border = BorderFactory.createLineBorder(WebColor.get(borderAttributes[1]), thickness);
                    }
                    break;
                    default:
                        throw new IllegalArgumentException(
                                "Can not create LineBorder. Invalid arguments: " + decoration);
                }
            } else if ("bevel".equalsIgnoreCase(borderAttributes[0])
                    || "raisedbevel".equalsIgnoreCase(borderAttributes[0])
                    || "loweredbevel".equalsIgnoreCase(borderAttributes[0])) {
                // Only "loweredbevel" gives LOWERED; "bevel" and "raisedbevel" both give RAISED.
                final int style = ("loweredbevel").equalsIgnoreCase(borderAttributes[0])
                        ? BevelBorder.LOWERED
                        : BevelBorder.RAISED;

                switch (borderAttributes.length) {
                    case 1:
                        border = BorderFactory.createBevelBorder(style);
                        break;
                    case 3: {
                        border = BorderFactory.createBevelBorder(style,
                                WebColor.get(borderAttributes[1]),
                                WebColor.get(borderAttributes[2]));
                    }
                    break;
                    case 5: {
                        border = BorderFactory.createBevelBorder(style,
                                WebColor.get(borderAttributes[1]),
                                WebColor.get(borderAttributes[2]),
                                WebColor.get(borderAttributes[3]),
                                WebColor.get(borderAttributes[4]));
                    }
                    break;
                    default:
                        throw new IllegalArgumentException(
                                "Can not create BevelBorder. Invalid arguments: " + decoration);
                }
            } else if ("matte".equalsIgnoreCase(borderAttributes[0])) {
                final int top, left, bottom, right;
                switch (borderAttributes.length) {
                    // "matte 2 blue" gives 2 pixels on every side; the color is always the last
                    // token.
                    case 3:
                        // matte 2 blue
                        top = Integer.parseInt(borderAttributes[1]);
                        border = BorderFactory.createMatteBorder(top,
                                top, top, top,
                                WebColor.get(borderAttributes[2]));
                        break;
                    case 4:
                        // matte 2 3 blue
                        top = Integer.parseInt(borderAttributes[1]);
                        left = Integer.parseInt(borderAttributes[2]);
                        border = BorderFactory.createMatteBorder(top, left,
                                top, left,
                                WebColor.get(borderAttributes[3]));
                        break;
                    case 6:
                        // matte 1 2 3 4 blue
                        top = Integer.parseInt(borderAttributes[1]);
                        left = Integer.parseInt(borderAttributes[2]);
                        bottom = Integer.parseInt(borderAttributes[3]);
                        right = Integer.parseInt(borderAttributes[4]);
                        border = BorderFactory
                                .createMatteBorder(top, left, bottom, right,
                                WebColor.get(borderAttributes[5]));
                        break;
                    default:
                        throw new IllegalArgumentException(
                                "Can not create MatteBorder. Invalid arguments: " + decoration);
                }
            } else {
                throw new IllegalArgumentException("Can not create border: " + decoration);
            }
            return border;
        } catch (final NumberFormatException exc) {
            throw new IllegalArgumentException("Can not create border: " + decoration, exc);
        } catch (final IllegalArgumentException exc) {
            throw new IllegalArgumentException("Can not create border: " + decoration, exc);
        }
    }

    /**
     * "300 200" gives 300 by 200 and "300" gives 300 by 0; tokens beyond two are ignored, and a
     * non-numeric token raises IllegalArgumentException naming the bad part.
     */
    protected static Dimension createDimensionFromString(final String decoration) {
        final String[] dimensionAttributes = decoration.split(WHITESPACE);
        int width = 0;
        int height = 0;
        if (0 < dimensionAttributes.length) {
            try {
                width = Integer.parseInt(dimensionAttributes[0]);
            } catch (final NumberFormatException exc) {
                throw new IllegalArgumentException("Can not create dimension (width): " + decoration, exc);
            }
        }

        if (1 < dimensionAttributes.length) {
            try {
                height = Integer.parseInt(dimensionAttributes[1]);
            } catch (final NumberFormatException exc) {
                throw new IllegalArgumentException("Can not create dimension (heigth): " + decoration, exc);
            }
        }

        return new Dimension(width, height);
    }

    /**
     * Converts a rule value to the parameter type a setter expects; primitives and their wrappers
     * are treated alike. An unsupported type (char, for example) gives null, and so does any parse
     * failure, because both exception types are swallowed. Callers treat null as "this setter
     * cannot be used".
     */
    protected static Object createArgumentFromString(final Class<?> argumentClass, final String decoration) {
        Object argument = null;
        try {
            if (byte.class == argumentClass || Byte.class == argumentClass) {
                argument = Byte.parseByte(decoration);
            } else if (double.class == argumentClass || Double.class == argumentClass) {
                argument = Double.parseDouble(decoration);
            } else if (float.class == argumentClass || Float.class == argumentClass) {
                argument = Float.parseFloat(decoration);
            } else if (int.class == argumentClass || Integer.class == argumentClass) {
                argument = Integer.parseInt(decoration);
            } else if (long.class == argumentClass || Long.class == argumentClass) {
                argument = Long.parseLong(decoration);
            } else if (short.class == argumentClass || Short.class == argumentClass) {
                argument = Short.parseShort(decoration);
            } else if (Color.class == argumentClass) {
                argument = WebColor.get(decoration);
            } else if (boolean.class == argumentClass || Boolean.class == argumentClass) {
                // Boolean values never fail to convert: anything other than "true", in any letter
                // case, becomes false.
                argument = Boolean.valueOf(decoration);
            } else if (String.class == argumentClass) {
                argument = decoration;
            } else if (Icon.class == argumentClass) {
                // Icons are resolved as resources relative to the Customizer class; a missing
                // resource gives null rather than an empty icon.
                final URL url = Customizer.class.getResource(decoration);
                if (url != null) {
                    argument = new ImageIcon(url);
                }
            } else if (Font.class == argumentClass) {
                // Font.decode takes forms such as "Arial-BOLD-12", name then style then size.
                argument = Font.decode(decoration);
            } else if (Border.class == argumentClass) {
                argument = createBorderFromString(decoration);
            } else if (Dimension.class == argumentClass) {
                argument = createDimensionFromString(decoration);
            }
        } catch (final NumberFormatException ignore) {
        } catch (final IllegalArgumentException ignore) {
        }

        return argument;
    }

    protected static boolean isApplicationProperty(final String key) {
        // A plain case-sensitive prefix test: "App.title" is not an application rule and is
        // treated as a component rule instead.
        return (key.startsWith(APPLICATION_RULE_PREFIX)
                || key.startsWith(APPLICATION_RULE_SHORT_PREFIX)
                || key.startsWith(APPLICATION_RULE_DOT_PREFIX));
    }

    protected static boolean isActionProperty(final String key) {
        // "app.action.open.name" is an action rule, "app.title" is not, and "action.open.name"
        // lacks an application prefix and falls through to the component rules.
        return isApplicationProperty(key)
                && key.substring(key.indexOf('.') + 1).startsWith(APPLICATION_ACTION_RULE_PREFIX);
    }
}
