/*
 * Supplies the services preferences panel and saves what the user edits in it.
 * createAndInitializeComponent builds a ServicePreferencesPanel once, from the default descriptor
 * reader and writer and the configuration stream for the given settings, and returns that same
 * panel on later calls. It must run before the OK, cancel and restore-defaults handlers, because
 * they use panel and settings without checking for null. When the system property for the service
 * configuration path is set, the panel is read-only and OK saves nothing. Otherwise OK stores the
 * URL in the settings, writes the configuration file and then reloads code completion data through
 * reflection, while cancel reloads the panel from the stored configuration.
 */
package beldetia.marvin.sketch.swing.modules.services.spi;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.services.ServiceDescriptorReader;
import beldetia.marvin.services.ServiceDescriptorTools;
import beldetia.marvin.services.ServiceDescriptorWriter;
import beldetia.marvin.sketch.swing.modules.services.ServicePreferencesPanel;
import beldetia.marvin.spi.ui.AbstractConfigurationPanel;
import beldetia.marvin.swing.DelegatingAction;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * ConfigurationPanelProvider to manage ServiceConfiguration; UI is {@link ServicePreferencesPanel}
 *
 */
public class ServiceConfigurationPanelProvider extends AbstractConfigurationPanel {

    /**
     * Null until the first createAndInitializeComponent call, which creates it; later calls reuse
     * it.
     */
    private ServicePreferencesPanel panel;
    /**
     * Captured on the first call only, so settings passed to later calls are ignored.
     */
    private UserSettings settings;
    

    @Override
    public JComponent createAndInitializeComponent(UserSettings settings, Map<Integer, DelegatingAction> uiActions) {
        if (panel == null) {
        	registerActionHandlers(uiActions);
            this.settings = settings;
            panel = new ServicePreferencesPanel(
                    ServiceDescriptorTools.getDefaultServiceDescriptorReader(),
                    ServiceDescriptorTools.getDefaultServiceDescriptorWriter(),
                    ServiceDescriptorTools.getServiceDescriptorConfigurationAsStream(settings)
            );
            panel.getEditorPanel().putClientProperty(UserSettings.class.getSimpleName(), settings);
            panel.setName("services");
            panel.setPreferredSize(new Dimension(100, 100));
        }
        panel.setEditable(System.getProperty(
                "beldetia.marvin.services.ServiceConfigurationPath") == null);
        	
        return panel;
    }

    @Override
    protected void handleOkAction() {
    	super.handleOkAction();
    	
        // When the property is set, createAndInitializeComponent made the panel non-editable, so
        // the whole save is skipped.
        if (System.getProperty("beldetia.marvin.services.ServiceConfigurationPath") ==  null) {
            
            // Removes the settings that createAndInitializeComponent attached to the editor panel
            // as a client property.
            panel.getEditorPanel().putClientProperty(UserSettings.class.getSimpleName(), null);
            ServiceDescriptorWriter writer = ServiceDescriptorTools.getDefaultServiceDescriptorWriter();

            // Without a writer, nothing is stored: not the URL, not the file, and no code assist
            // reload.
            if (writer != null) {
                String servicesURL;

                servicesURL = panel.getServiceConfigurationURL();
                // A null URL is stored as an empty string, so setServicesConfigURL never receives
                // null.
                if (servicesURL == null) {
                    servicesURL = "";
                }
                settings.setServicesConfigURL(servicesURL);
                try {
                    // A failed settings save is only logged, and the configuration file is still
                    // written below.
                    settings.save("Marvin parameters");
                } catch (IOException e) {
                    System.err.println("Failed to save UserSettings.");
                    e.printStackTrace();
                }
    
                File file = panel.getConfigurationFile();
                if (file != null) {
                    try {
                        // Creates missing parent directories first so the FileOutputStream can
                        // open the file.
                        if (file.getParentFile() != null) {
                            file.getParentFile().mkdirs();
                        }
                        panel.saveConfiguration(writer, new FileOutputStream(file));
                    } catch (IOException e) {
                        // Write errors are shown in a dialog owned by the panel's window rather
                        // than being thrown.
                        JOptionPane.showMessageDialog(
                                SwingUtilities.getWindowAncestor(panel),
                                e.getMessage(),
                                "Failed to save Service Configuration file",
                                JOptionPane.ERROR_MESSAGE
                        );
                    }
                }
                // Runs whenever a writer exists, even if either save above failed.
                updateCodeAssistFactory();
            }
        }
    }
    
    @Override
    protected void handleRestoreDefaultsAction() {
		super.handleRestoreDefaultsAction();
        ServiceDescriptorReader reader = ServiceDescriptorTools.getDefaultServiceDescriptorReader();
        // With a reader, the URL is reset to the property's value, or to empty when it is unset;
        // without a reader, the panel is cleared.
        if (reader != null) {
            if (System.getProperty("beldetia.marvin.services.ServiceConfigurationPath") != null) {
                panel.setServiceConfigurationURL(
                        System.getProperty("beldetia.marvin.services.ServiceConfigurationPath"));
            } else {
                panel.setServiceConfigurationURL("");
            }
        } else {
            panel.clear();
        }
    }
    
    @Override
	protected void handleCancelAction() {
    	super.handleCancelAction();
    	// Discards the edits by reloading the configuration stream for the settings captured on
    	// creation.
    	panel.loadConfiguration(
                ServiceDescriptorTools.getDefaultServiceDescriptorReader(),
                ServiceDescriptorTools.getServiceDescriptorConfigurationAsStream(settings)
        );
	}

	@Override
    public int getOrder() {
        return 4;
    }
    
    /**
     * Calls the static reloadCodeCompletionData by reflection, so this class needs no compile-time
     * link to it. Any reflection failure, including an exception thrown by the method itself
     * (InvocationTargetException), is swallowed.
     */
    private void updateCodeAssistFactory() {
        try {
            Class<?> codeAssistFactoryClass = Class.forName("beldetia.marvin.util.codeassist.CodeAssistFactory");
            Method updateMethod = codeAssistFactoryClass.getMethod("reloadCodeCompletionData");
            updateMethod.invoke(null);
        } catch (ClassNotFoundException | SecurityException | NoSuchMethodException | IllegalArgumentException
                | IllegalAccessException | InvocationTargetException e) {
            // code assist is optional; ignore when it is not available
        }
    }

}
