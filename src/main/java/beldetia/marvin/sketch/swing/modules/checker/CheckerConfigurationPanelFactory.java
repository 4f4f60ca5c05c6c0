package beldetia.marvin.sketch.swing.modules.checker;

/**
 * Makes checker configuration pages.
 */
public final class CheckerConfigurationPanelFactory {

    private CheckerConfigurationPanelFactory() {
    }

    /**
     * A page showing the default configuration.
     * @param configuration an XML configuration to show instead (a String), or null
     */
    public static CheckerConfigurationPanel createDefaultCheckerConfigPanel(Object configuration) {
        CheckerConfigurationPanel p = new CheckerConfigurationPanel();
        // Only a non-empty String is read as the XML configuration; null, an empty string or any
        // other type falls back to the built-in default.
        if (configuration instanceof String && !((String) configuration).isEmpty()) {
            p.readCheckers(new java.io.ByteArrayInputStream(((String) configuration).getBytes(
                    java.nio.charset.StandardCharsets.UTF_8)));
        } else {
            p.setCheckerConfigurationURL("");
            // This is the same built-in resource that CheckerRunnerDisplay falls back to last.
            p.readCheckers(CheckerConfigurationPanelFactory.class.getResourceAsStream(
                    CheckerRunnerDisplay.DEFAULT_CONFIGURATION));
        }
        return p;
    }
}
