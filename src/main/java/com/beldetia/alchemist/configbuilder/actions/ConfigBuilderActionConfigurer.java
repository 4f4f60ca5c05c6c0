/*
 * Sets up each action with the default configuration, then stores this configurer's panel id under
 * the same key that ConfigBuilderAction reads, so every action set up by one instance targets the
 * same panel.
 */
package com.beldetia.alchemist.configbuilder.actions;

import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;
import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.framework.features.actionsupport.DefaultActionConfigurer;

import javax.swing.Action;

/**
 * ActionConfigurer for ConfigBuilder actions.
 *
 */
public class ConfigBuilderActionConfigurer extends DefaultActionConfigurer {

    private final String configBuilderPanelId;

    public ConfigBuilderActionConfigurer(Application application, String configBuilderPanelId) {
        super(application);
        this.configBuilderPanelId = configBuilderPanelId;
    }

    @Override
    public void setUp(Action action) {
        super.setUp(action);
        action.putValue(ConfigBuilderPanel.class.getName() + "_id", configBuilderPanelId);
    }

}
