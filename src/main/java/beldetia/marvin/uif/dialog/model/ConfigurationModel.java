package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.module.GUIModule;

/**
 * The GUI configurations a user can start a module with: the standard toolbars with small icons, or
 * the same with large icons. Choosing one applies it to the module.
 */
public class ConfigurationModel {

    /** The names of the configurations, in the order offered. */
    public static final String[] CONFIGURATIONS = {"Standard", "Large icons"};

    private final GUIModule module;
    private String selected;

    /**
     * @param module the module the choice applies to
     * @param selected the configuration chosen so far, or null for the module's current one
     */
    public ConfigurationModel(GUIModule module, String selected) {
        this.module = module;
        // Without an earlier choice, the module's icon size picks the name: large icons give
        // "Large icons".
        this.selected = selected != null ? selected : CONFIGURATIONS[module.getUseLargeIcons() ? 1 : 0];
    }

    public String[] getConfigurationNames() {
        // Returns a copy, so callers cannot change the shared array.
        return CONFIGURATIONS.clone();
    }

    public String getSelected() {
        return selected;
    }

    /** Chooses a configuration and applies it to the module. */
    public void select(String name) {
        selected = name;
        // Any name other than "Large icons", including an unknown one or null, means small icons.
        // The name is stored as given.
        module.setUseLargeIcons(CONFIGURATIONS[1].equals(name));
    }
}
