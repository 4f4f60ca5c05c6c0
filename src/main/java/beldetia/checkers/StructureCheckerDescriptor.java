package beldetia.checkers;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.net.URL;

/**
 * Describes a structure checker: the texts of its {@link CheckerInfo} annotation, and the settings a
 * configuration gives it (custom name, fix mode, fixer class).
 */
public class StructureCheckerDescriptor {

    private String name;
    private String customName;
    private final String localMenuName;
    private final String description;
    private final String helpText;
    private final String noErrorMessage;
    private final String oneErrorMessage;
    private final String moreErrorMessage;
    private final String iconPath;
    private final String editorClassName;
    private final CheckerSeverity severity;
    private final String actionStringToken;
    /**
     * Every checker starts in ASK mode until a configuration sets another mode.
     */
    private FixMode fixMode = FixMode.ASK;
    private String fixerClassName;
    private Icon icon;

    /**
     * Reads the descriptor of a checker class from its {@link CheckerInfo} annotation, or from the
     * annotation's defaults when the class has none.
     */
    public StructureCheckerDescriptor(Class<?> checkerClass) {
        // The annotation is looked up on the class and then on each superclass. A checker that
        // inherits from an annotated class therefore gets that class's texts unless it declares
        // its own annotation.
        this(findInfo(checkerClass));
    }

    private StructureCheckerDescriptor(CheckerInfo info) {
        // Without an annotation, every text falls back to a fixed default. The editor class name
        // falls back to null and the severity to WARNING.
        name = info == null ? "Unnamed" : info.name();
        localMenuName = info == null ? "Unnamed" : info.localMenuName();
        description = info == null ? "No description" : info.description();
        helpText = info == null ? "" : info.helpText();
        noErrorMessage = info == null ? "No problems found" : info.noErrorMessage();
        oneErrorMessage = info == null ? "problem found" : info.oneErrorMessage();
        moreErrorMessage = info == null ? "problems found" : info.moreErrorMessage();
        iconPath = info == null ? "" : info.iconPath();
        editorClassName = info == null ? null : info.editorClassName();
        severity = info == null ? CheckerSeverity.WARNING : info.severity();
        actionStringToken = info == null ? "" : info.actionStringToken();
    }

    private static CheckerInfo findInfo(Class<?> c) {
        // Walks up to Object. The nearest annotated class wins, so a subclass annotation overrides
        // its parent's.
        for (; c != null; c = c.getSuperclass()) {
            CheckerInfo info = c.getAnnotation(CheckerInfo.class);
            if (info != null) {
                return info;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The name the user gave the checker in a configuration, or null. */
    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public String getLocalMenuName() {
        return localMenuName;
    }

    public String getDescription() {
        return description;
    }

    public String getHelpText() {
        return helpText;
    }

    public String getNoErrorMessage() {
        return noErrorMessage;
    }

    public String getOneErrorMessage() {
        return oneErrorMessage;
    }

    public String getMoreErrorMessage() {
        return moreErrorMessage;
    }

    /** The icon loaded from the annotation's icon path, or null when it names none. */
    public Icon getIcon() {
        // The icon is loaded once and then cached. A path that finds no resource leaves the icon
        // null and is looked up again on the next call.
        if (icon == null && iconPath != null && !iconPath.isEmpty()) {
            // The path is resolved by the class loader, so it is taken from the class path root,
            // with no leading slash.
            URL url = StructureCheckerDescriptor.class.getClassLoader().getResource(iconPath);
            if (url != null) {
                icon = new ImageIcon(url);
            }
        }
        return icon;
    }

    public String getEditorClassName() {
        return editorClassName;
    }

    public CheckerSeverity getSeverity() {
        return severity;
    }

    /**
     * The action string tokens that select the checker: the annotation's comma-separated list,
     * lower case, or none.
     */
    public String[] getActionStringTokens() {
        // A blank token string gives an empty array, never an array holding one empty token.
        if (actionStringToken == null || actionStringToken.trim().isEmpty()) {
            return new String[0];
        }
        // For example, "valence, ValenceError" gives ["valence", "valenceerror"]. The registry
        // lower-cases the token it looks up to match.
        String[] tokens = actionStringToken.split(",");
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = tokens[i].trim().toLowerCase();
        }
        return tokens;
    }

    public FixMode getFixMode() {
        return fixMode;
    }

    public void setFixMode(FixMode fixMode) {
        this.fixMode = fixMode;
    }

    /** The class name of the fixer that fixes this checker's problems in {@link FixMode#FIX} mode. */
    public String getFixerClassName() {
        return fixerClassName;
    }

    public void setFixerClassName(String fixerClassName) {
        this.fixerClassName = fixerClassName;
    }
}
