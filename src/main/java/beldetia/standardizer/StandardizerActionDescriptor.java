package beldetia.standardizer;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URL;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * What the {@link StandardizerActionInfo} annotation of an action class says, together with the
 * id and name of one action instance. Changes of id and name are reported to the listeners (the
 * action forwards them to its own listeners).
 */
public class StandardizerActionDescriptor implements Cloneable {
    /** Property name fired when the id changes. */
    public static final String ID_PROPERTY = "id";
    /** Property name fired when the name changes. */
    public static final String NAME_PROPERTY = "name";

    /**
     * Shared by every descriptor, since an empty array holds nothing to change.
     */
    private static final String[] NO_TOKENS = new String[0];

    private final Class<?> actionClass;
    private String id;
    private String name;
    private final String description;
    private final String helpText;
    private final String iconPath;
    private final String editorClassName;
    private final String[] actionStringTokens;
    private final String[] xmlTokens;
    private final String[] tags;
    /**
     * Not final, because clone() must give the copy its own support object.
     */
    private PropertyChangeSupport support = new PropertyChangeSupport(this);

    /**
     * Reads the descriptor of the given action class. Without an annotation the name is empty,
     * which makes the action invalid.
     */
    public StandardizerActionDescriptor(Class<?> actionClass) {
        this.actionClass = actionClass;
        StandardizerActionInfo info = actionClass.getAnnotation(StandardizerActionInfo.class);
        if (info == null) {
            name = "";
            description = "";
            helpText = "";
            iconPath = "";
            editorClassName = "";
            actionStringTokens = NO_TOKENS;
            xmlTokens = NO_TOKENS;
            tags = NO_TOKENS;
        } else {
            name = info.name();
            description = info.description();
            helpText = info.helpText();
            iconPath = info.iconPath();
            editorClassName = info.editorClassName();
            actionStringTokens = split(info.actionStringToken());
            xmlTokens = split(info.xmlToken());
            tags = split(info.tags());
        }
        // The id defaults to the preferred XML token, as in configuration files.
        id = xmlTokens.length > 0 ? xmlTokens[0] : name;
    }

    private static String[] split(String tokens) {
        // Null or blank input gives no tokens rather than one empty token.
        if (tokens == null || tokens.trim().isEmpty()) {
            return NO_TOKENS;
        }
        String[] result = tokens.split(",");
        for (int i = 0; i < result.length; i++) {
            // Tokens are trimmed, so "UnmapReaction, Unmap" gives "UnmapReaction" and "Unmap".
            result[i] = result[i].trim();
        }
        return result;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }

    public Class<?> getActionClass() {
        return actionClass;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        String old = this.id;
        this.id = id;
        // PropertyChangeSupport fires nothing when the old and new values are equal and non-null.
        support.firePropertyChange(ID_PROPERTY, old, id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        support.firePropertyChange(NAME_PROPERTY, old, name);
    }

    public String getDescription() {
        return description;
    }

    public String getHelpText() {
        return helpText;
    }

    public String getEditorClassName() {
        return editorClassName;
    }

    /** The action string tokens, lower case, the preferred one first. */
    public String[] getActionStringTokens() {
        // Each call lower-cases a copy. The stored tokens keep their case, as toString shows.
        String[] result = actionStringTokens.clone();
        for (int i = 0; i < result.length; i++) {
            result[i] = result[i].toLowerCase();
        }
        return result;
    }

    /** The XML element names, the preferred one first. */
    public String[] getXMLTokens() {
        return xmlTokens.clone();
    }

    public String[] getTags() {
        return tags.clone();
    }

    /**
     * Returns the icon of the action, or null if the class names none or it is not on the class
     * path.
     */
    public Icon getIcon() {
        if (iconPath == null || iconPath.isEmpty()) {
            return null;
        }
        // Class.getResource resolves a relative path against the action class's package, and a
        // path starting with "/" against the class path root.
        URL url = actionClass.getResource(iconPath);
        return url == null ? null : new ImageIcon(url);
    }

    /** Whether the licence of the action is present (actions needing none always are). */
    public boolean isLicensed() {
        // The null environment is passed on to the licence handler as given.
        return StandardizerLicenseUtil.isLicensed(actionClass, null);
    }

    @Override
    public StandardizerActionDescriptor clone() {
        try {
            StandardizerActionDescriptor clone = (StandardizerActionDescriptor) super.clone();
            // super.clone() would share the support object, whose source is the original and which
            // holds its listeners. A fresh one leaves the clone without listeners. The token
            // arrays stay shared, and the getters only hand out copies of them.
            clone.support = new PropertyChangeSupport(clone);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "id=" + id + " name=" + name + " xmlTokens=" + Arrays.toString(xmlTokens)
                + " actionStringTokens=" + Arrays.toString(actionStringTokens);
    }
}
