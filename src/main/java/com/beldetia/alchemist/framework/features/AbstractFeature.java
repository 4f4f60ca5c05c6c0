package com.beldetia.alchemist.framework.features;

import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.framework.application.Feature;

/**
 * Base of the application features: keeps the application the feature is
 * made for. A feature is available while it is installed to that application.
 */
public abstract class AbstractFeature implements Feature {

    /**
     * The application this feature belongs to.
     */
    protected final Application application;

    protected AbstractFeature(Application application) {
        this.application = application;
    }

    /**
     * @return the application this feature belongs to
     */
    public Application getApplication() {
        return application;
    }

    /**
     * @return true while this feature instance is the one installed to its
     * application
     */
    @Override
    public boolean isAvailable() {
        // Lookup is by runtime class, and the check is by identity. Another installed instance of
        // the same class makes this one unavailable, and a null application makes it never
        // available.
        return application != null && application.getFeature(getClass()) == this;
    }
}
