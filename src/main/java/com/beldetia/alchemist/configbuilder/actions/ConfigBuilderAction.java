/*
 * Base for the config builder actions: subclasses read the application and a panel id from the
 * action's own key/value store, then look the panel up by that id through the ConfigBuilderSupport
 * feature.
 */
package com.beldetia.alchemist.configbuilder.actions;

import com.beldetia.alchemist.configbuilder.feature.ConfigBuilderSupport;
import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;
import com.beldetia.alchemist.framework.application.Application;

import javax.swing.AbstractAction;

/**
 * Superclass of every configbuilder action.
 */
abstract class ConfigBuilderAction extends AbstractAction {

    private static final long serialVersionUID = 8314772693767953227L;

    // -----------------------------------------------------------------------
    // Protected functions

    protected Application getApplication() {
        return (Application) getValue(Application.class.getName());
    }

    protected String getConfigBuilderPanelID() {
        return (String) getValue(ConfigBuilderPanel.class.getName() + "_id");
    }

    /**
     * Returns null if no panel was put under the id; if no application value was stored,
     * getApplication returns null and this chain throws NullPointerException.
     */
    protected ConfigBuilderPanel getConfigBuilderPanel() {
        return getApplication().
                getFeature(ConfigBuilderSupport.class).
                get(getConfigBuilderPanelID());
    }
}
