package beldetia.marvin.spi.addon;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;

/**
 * An add-on of the Marvin panels, found as a service ({@code META-INF/services/beldetia.marvin.spi.addon.MarvinAddon})
 * by {@link DefaultAddonRegistry}. Each panel sets up the add-ons with its settings and then itself.
 */
public interface MarvinAddon {

    /** Reads the add-on's configuration from the settings. */
    void setUpAddon(UserSettings settings);

    /** Attaches the add-on to a panel. */
    void setUpPanel(MolPanel panel);

    /** Experimental add-ons are loaded only when the settings allow experimental features. */
    default boolean isExperimental() {
        // Add-ons count as non-experimental unless they override this.
        return false;
    }
}
