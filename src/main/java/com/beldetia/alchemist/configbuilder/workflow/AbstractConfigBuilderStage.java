/*
 * Wraps a ConfigBuilderPanel as a workflow stage. The stage re-fires the panel's "itemsChanged"
 * events as its own property changes and recomputes its notifications on each one. It is valid
 * only when the panel is non-empty and reports a valid configuration.
 */
package com.beldetia.alchemist.configbuilder.workflow;

import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;
import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.framework.features.workflow.AbstractStage;
import com.beldetia.alchemist.framework.notifications.Notification;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Defines abstract stage with {@link ConfigBuilderPanel} component.
 */
public abstract class AbstractConfigBuilderStage<T> extends AbstractStage<T> {

    private final ConfigBuilderPanel configBuilderPanel;
    private final Application application;

    protected AbstractConfigBuilderStage(final Application application,
            final ConfigBuilderPanel configBuilderPanel) {
        this.configBuilderPanel = configBuilderPanel;
        this.application = application;
        // Registers only for "itemsChanged", so other panel properties are neither re-fired nor
        // cause a notification refresh.
        this.configBuilderPanel.addPropertyChangeListener("itemsChanged",
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
                        AbstractConfigBuilderStage.this.updateNotifications();
                    }
                });
        this.configBuilderPanel.setName("configpanel");
    }

    @Override
    public ConfigBuilderPanel getComponent() {
        return configBuilderPanel;
    }

    @Override
    public boolean isValid() {
        // An empty panel is invalid even if its configuration check alone would pass.
        return !getComponent().isEmpty() && getComponent().isValidConfiguration();
    }

    protected void updateNotifications() {
        // An empty panel yields one notification, using the "configstage.empty" translation or the
        // default text; otherwise an empty array is passed.
        updateNotifications(
                getComponent().isEmpty()
                ? new Notification[]{
                    new Notification(application.getMessage(
                                    "configstage.empty",
                                    "Please add at least one item to the configuration."))}
                : new Notification[0]);
    }
}
