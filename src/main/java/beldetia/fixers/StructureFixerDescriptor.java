package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;

/**
 * Describes a structure fixer from its {@link FixerInfo} and {@link Fixes} annotations: name,
 * description, action string tokens, priority and the error types it repairs.
 */
public class StructureFixerDescriptor {

    private String name;
    private String description;
    private final String actionStringToken;
    private final int priority;
    private final StructureCheckerErrorType[] fixedTypes;

    /** Reads the descriptor of a fixer class from its annotations (their defaults when absent). */
    public StructureFixerDescriptor(Class<? extends StructureFixer> fixerClass) {
        // With no FixerInfo the descriptor uses "Unnamed", "No description", priority 50 and no
        // action tokens.
        FixerInfo info = fixerClass.getAnnotation(FixerInfo.class);
        name = info == null ? "Unnamed" : info.name();
        description = info == null ? "No description" : info.description();
        actionStringToken = info == null ? "" : info.actionStringToken();
        priority = info == null ? 50 : info.priority();
        Fixes fixes = fixerClass.getAnnotation(Fixes.class);
        // Without a Fixes annotation the fixer is listed as repairing no type.
        fixedTypes = fixes == null ? new StructureCheckerErrorType[0] : fixes.value();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Fixers of higher priority are offered and applied first. */
    public int getPriority() {
        return priority;
    }

    /** The lower case action string tokens of the fixer (none when the annotation gives none). */
    public String[] getActionStringTokens() {
        // A blank token string gives no tokens rather than one empty token.
        if (actionStringToken.trim().isEmpty()) {
            return new String[0];
        }
        // Splits on commas, then trims and lower-cases each part, e.g. "fixvalence, ValenceFixer"
        // gives fixvalence and valencefixer. An empty part such as in "a,,b" stays as an empty
        // token.
        String[] tokens = actionStringToken.split(",");
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = tokens[i].trim().toLowerCase();
        }
        return tokens;
    }

    /** The error types the fixer repairs. */
    public StructureCheckerErrorType[] getFixedErrorTypes() {
        // Returns a copy, so callers cannot change the stored array.
        return fixedTypes.clone();
    }

    @Override
    public String toString() {
        return name;
    }
}
