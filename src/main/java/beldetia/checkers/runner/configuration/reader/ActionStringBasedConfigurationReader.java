package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.StructureChecker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a configuration written as an action string: checker entries separated by "..", each an
 * action string token (or class name) with optional settings and fixer:
 * {@code token[:alias=value[:alias=value...]][->fixer]}, e.g.
 * {@code "radical->removeradical..ratom:linker=false..bondlength"}.
 */
public class ActionStringBasedConfigurationReader extends ConfigurationReader {

    /** Separates the checker entries. */
    public static final String ENTRY_SEPARATOR = "..";
    /** Separates the token and the settings of an entry. */
    public static final String PROPERTY_SEPARATOR = ":";
    /** Stands before the fixer of an entry. */
    public static final String FIXER_SEPARATOR = "->";

    private final String actionString;

    public ActionStringBasedConfigurationReader(String actionString) {
        // Null reads as an empty configuration with no checkers.
        this.actionString = actionString == null ? "" : actionString;
    }

    @Override
    protected List<StructureChecker> readCheckers() {
        List<StructureChecker> list = new ArrayList<>();
        // The dots are escaped because split takes a regex; single dots inside class names stay
        // within one entry. Blank entries, as in "a....b" or a trailing "..", are skipped.
        for (String entry : actionString.split("\\.\\.")) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            String fixer = null;
            // The fixer is cut off first, so settings come only from the text before "->".
            int arrow = entry.indexOf(FIXER_SEPARATOR);
            if (arrow >= 0) {
                fixer = entry.substring(arrow + FIXER_SEPARATOR.length()).trim();
                entry = entry.substring(0, arrow).trim();
            }
            String[] parts = entry.split(PROPERTY_SEPARATOR);
            Map<String, String> properties = new LinkedHashMap<>();
            // A setting without "=" is a flag set to "true", so ":linker" means linker=true. On a
            // repeated alias the last value wins.
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq < 0) {
                    properties.put(parts[i].trim(), "true");
                } else {
                    properties.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
                }
            }
            list.add(createChecker(parts[0], properties, null, null, fixer));
        }
        return list;
    }
}
