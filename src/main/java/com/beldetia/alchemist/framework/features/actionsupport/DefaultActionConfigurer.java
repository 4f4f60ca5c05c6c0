package com.beldetia.alchemist.framework.features.actionsupport;

import com.beldetia.alchemist.framework.application.Application;

import javax.swing.Action;

/**
 * Prepares the actions made by a {@link DefaultActionProvider}: stores the
 * application under the key {@code Application.class.getName()}, where the
 * actions look it up.
 */
public class DefaultActionConfigurer {

    private final Application application;

    public DefaultActionConfigurer(Application application) {
        this.application = application;
    }

    /**
     * Sets up a newly created action.
     *
     * @param action the action
     */
    public void setUp(Action action) {
        // MetabolizerAction.getApplication reads the application back under this same key; if only
        // one side changes, it returns null.
        action.putValue(Application.class.getName(), application);
    }
}
