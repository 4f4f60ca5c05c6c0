/*
 * Copies the wizard's current standardizer configuration to the clipboard as a single action
 * string. actionPerformed saves the configuration builder panel into an in-memory buffer, passes
 * those bytes to ConfigurationConverter, and puts the resulting string on the clipboard.
 */
package com.beldetia.alchemist.standardizer.actions;

import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.standardizer.configuration.ConfigurationConverter;

import com.beldetia.alchemist.configbuilder.feature.ConfigBuilderSupport;
import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;
import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.framework.features.workflow.Stage;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.swing.AbstractAction;

/**
 * Action to copy standardizer configuration to the clipboard.
 * 
 */
public class CopyConfigurationAction extends AbstractAction {
    
    private static final long serialVersionUID = 1231723869610085881L;
    
    @Override
    public void actionPerformed(ActionEvent e) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The panel is the one stored under the Stage class name, so this copies the wizard
        // panel's configuration, not the profile editor's.
        getConfigBuilderPanel().saveConfiguration(output);
        final byte[] configBytes = output.toByteArray();
        final String actionString = ConfigurationConverter.getActionStringValueOf(
                new ByteArrayInputStream(configBytes));
        ClipboardHandler.putStringToClipboard(actionString);
    }
    
    private Application getApplication() {
        // The application must be set as a value on this action under the Application class name
        // before the action fires.
        return (Application)getValue(Application.class.getName());
    }
    
    private ConfigBuilderPanel getConfigBuilderPanel() {
        return getApplication()
                .getFeature(ConfigBuilderSupport.class)
                .get(Stage.class.getName());
    }
}
