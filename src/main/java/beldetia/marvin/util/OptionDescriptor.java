package beldetia.marvin.util;

/**
 * Describes one option of an import or export format: its name and the text that explains it.
 */
public class OptionDescriptor {

    private final String name;
    private final String description;

    /**
     * Creates the descriptor of an option.
     * @param name the option name as written in the options string
     * @param description what the option does
     */
    public OptionDescriptor(String name, String description) {
        // Both values are stored as given. Null is not rejected and prints as "null".
        this.name = name;
        this.description = description;
    }

    /** The option name as written in the options string. */
    public String getName() {
        return name;
    }

    /** What the option does. */
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // The format is name, colon, description. Name "x" with description "y" gives "x: y".
        return name + ": " + description;
    }
}
