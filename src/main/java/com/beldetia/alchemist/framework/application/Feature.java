package com.beldetia.alchemist.framework.application;

/**
 * Primary feature interface to extend the functionality of the software.
 * Implementing the interface alone does not register the feature. Instances
 * must be added using {@code Application#addFeature(Feature)}.
 *
 * The method {@link #install()} performs the application changes, so
 * constructing a feature does not yet modify the application.
 */
public interface Feature {

    /**
     * Enables the feature, adds the necessary material to the application.
     *
     * @return true, if feature installation has been successful, or feature is
     * already installed
     */
    public boolean install();

    /**
     * Removes the feature cleanly, unregister listeners, etc.
     *
     * @return true, if feature removal has been successful, or it has already
     * been removed
     */
    public boolean uninstall();

    /**
     * @return true, if feature add operation succeeded and it has not been
     * removed, false otherwise
     */
    public boolean isAvailable();
}
