package beldetia.alchemist.utils.menu;

import beldetia.alchemist.AlchemistApplication;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * A check box menu or toolbar action whose selected state follows a boolean property of the
 * Alchemist application it belongs to (for example "AlchemistApplication_mainVisible", the
 * visibility of a toolbar). The application is the action's "AlchemistApplication_AppInstance"
 * value, which the application's action configurer sets before it calls
 * {@link #initializeListener()}.
 */
public abstract class AlchemistToggleAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    /** Action value holding the application instance. */
    public static final String APP_INSTANCE_KEY = "AlchemistApplication_AppInstance";

    private final String propertyName;

    /**
     * @param name the action name
     * @param propertyName the application property the selected state follows
     */
    protected AlchemistToggleAction(String name, String propertyName) {
        super(name);
        this.propertyName = propertyName;
        // Starts unselected. Only property change events update it, so a value the property
        // already has before initializeListener() is not shown.
        putValue(Action.SELECTED_KEY, Boolean.FALSE);
    }

    /** Returns the application of this action, or null before the configurer has set it. */
    protected AlchemistApplication getApplication() {
        return (AlchemistApplication) getValue(APP_INSTANCE_KEY);
    }

    /**
     * Makes the selected state follow the application property from now on. Does nothing while no
     * application is set.
     */
    public void initializeListener() {
        AlchemistApplication app = getApplication();
        // Each call adds one more listener.
        if (app != null) {
            app.addPropertyChangeListener(propertyName,
                    evt -> putValue(Action.SELECTED_KEY, Boolean.TRUE.equals(evt.getNewValue())));
        }
    }
}
