package com.beldetia.alchemist.framework.application;

/**
 * ApplicationProperties is defining the application property keys.
 */
public final class ApplicationProperties {

    /**
     * The enabled state of the instance.
     */
    public static final String ENABLED = "enabled";
    /**
     * The instance is in waiting state.
     */
    public static final String WAITING = "waiting";
    /**
     * The window and task bar icons of the instance.
     */
    public static final String ICONS = "icons";
    /**
     * The logger instance of the instance.
     */
    public static final String LOGGER = "logger";
    /**
     * The visibility of the instance.
     */
    public static final String VISIBLE = "visible";
    /**
     * The title of the instance.
     */
    public static final String TITLE = "title";
    /**
     * The instance is resizable.
     */
    public static final String RESIZABLE = "resizable";
    /**
     * The set of installed feature classes.
     */
    public static final String FEATURES = "features";
    /**
     * The description or extended title of the instance.
     */
    public static final String DESCRIPTION = "description";
    /**
     * Free text notes associated with the current representation.
     */
    public static final String NOTES = "notes";
    /**
     * Local help informations (file, URL, ResourceBundle...etc.).
     */
    public static final String LOCAL_HELP = "localHelp";
    /**
     * Remote help informations (file, URL, ResourceBundle...etc.).
     */
    public static final String REMOTE_HELP = "remoteHelp";
    /**
     * The property name for menu bars.
     */
    public static final String MENUBAR = "menubar";

    /**
     * Only holds constants; it cannot be instantiated.
     */
    private ApplicationProperties() {
    }
}
