/*
 * Copies the configuration of the config builder panel registered under the Stage class name to
 * the clipboard as an action string. The configuration is saved into an in-memory buffer, turned
 * into an action string by ConfigurationConverter and handed to ClipboardHandler. The Application
 * must be stored in this action's values under its class name before the action fires.
 */
package com.beldetia.alchemist.structurechecker.actions;

import beldetia.checkers.runner.configuration.ConfigurationConverter;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;

import com.beldetia.alchemist.configbuilder.feature.ConfigBuilderSupport;
import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;
import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.framework.features.workflow.Stage;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.swing.AbstractAction;

/**
 * Convenience {@link AbstractAction} for writing the active config builder configuration to the clipboard.
 */
public class CopyConfigurationAction extends AbstractAction {

    private static final long serialVersionUID = 1231723869610085881L;

    @Override
    public void actionPerformed(ActionEvent e) {
        // The configuration is held in a byte buffer and read back as a stream because the
        // converter takes an InputStream.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        getConfigBuilderPanel().saveConfiguration(baos);
        byte[] configBytes = baos.toByteArray();

        String actionString = ConfigurationConverter.getActionStringValueOf(new ByteArrayInputStream(configBytes));
        ClipboardHandler.putStringToClipboard(actionString);
    }

    private Application getApplication() {
        return (Application) getValue(Application.class.getName());
    }

    private ConfigBuilderPanel getConfigBuilderPanel() {
        return getApplication().getFeature(ConfigBuilderSupport.class).get(Stage.class.getName());
    }
}
