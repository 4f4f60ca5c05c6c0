package beldetia.standardizer.configuration;

import beldetia.standardizer.Standardizer;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.advancedactions.Clean2DAction;
import beldetia.standardizer.advancedactions.Clean3DAction;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits of a {@link StandardizerConfiguration} that the deprecated {@link Standardizer} setters
 * offer.
 */
public final class ConfigurationUtility {

    private ConfigurationUtility() {
    }

    /** Sets a partial 2D final clean. */
    public static void setFinalClean(StandardizerConfiguration configuration) {
        // Defaults: dimension 2, partial clean.
        setFinalClean(configuration, 2, true);
    }

    /** Sets a partial final clean in the given dimension. */
    public static void setFinalClean(StandardizerConfiguration configuration, int dim) {
        setFinalClean(configuration, dim, true);
    }

    /**
     * Replaces the final clean of the configuration (the action with id
     * {@link Standardizer#FINAL_CLEAN_ID}) by a clean in the given dimension, appended as last
     * action: a 3D clean for dimension 3, otherwise a 2D clean, partial or full.
     *
     * @throws IllegalArgumentException if the configuration is null
     */
    public static void setFinalClean(StandardizerConfiguration configuration, int dim, boolean partial) throws IllegalArgumentException {
        if (configuration == null) {
            throw new IllegalArgumentException("Invalid standardizer configuration");
        }
        // getActions() returns a copy, so removing inside the loop is allowed. Every action with
        // the final clean id is removed, not only the first.
        for (StandardizerAction action : configuration.getActions()) {
            if (Standardizer.FINAL_CLEAN_ID.equals(action.getID())) {
                configuration.removeAction(action);
            }
        }
        // The new action carries the final clean id so a later call finds and replaces it.
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", Standardizer.FINAL_CLEAN_ID);
        // Any dimension other than 3, including 0 or 1, gives a 2D clean. For 3D the partial flag
        // is not used. The clean is always appended last, wherever the old one stood.
        if (dim == 3) {
            configuration.addAction(new Clean3DAction(params));
        } else {
            params.put(Clean2DAction.TYPE_KEY, partial ? "partial" : "full");
            configuration.addAction(new Clean2DAction(params));
        }
    }
}
