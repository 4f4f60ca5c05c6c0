/*
 * Keeps a map from string ids to ConfigBuilderPanel instances and offers operations on a
 * registered panel: loading items through its ConfigurationHandler, saving them back, and
 * attaching a centered row of action buttons as the panel's right list accessory. A panel must be
 * put under an id before load, save or either panel-building method is called, or they throw
 * IllegalArgumentException. addFileSupportPanel first builds the button row and then registers a
 * file chooser with FileSupport. That chooser is filtered by the handler's file filter and
 * remembers its directory through Persistence, under the key the open and save actions ask
 * FileSupport for.
 */
package com.beldetia.alchemist.configbuilder.feature;

import com.beldetia.alchemist.configbuilder.ConfigurationHandler;
import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;
import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.framework.features.AbstractFeature;
import com.beldetia.alchemist.framework.features.actionsupport.ActionSupport;
import com.beldetia.alchemist.framework.features.filesupport.FileSupport;
import com.beldetia.alchemist.framework.features.persistence.Persistence;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * ConfigBuilder ConfigurationManager is responsible for adding "Open/Save
 * plugin configuration" options to the FileSupport of Alchemist.
 * A button panel can be added to the right list accessory of a
 * ConfigBuilderPanel.
 *
 */
public class ConfigBuilderSupport extends AbstractFeature {

    public static final String OPEN_URL_CONFIGURATION = "openurlconfiguration";
    public static final String RESET_CONFIGURATION = "resetconfiguration";
    public static final String SAVE_CONFIGURATION = "saveconfiguration";
    public static final String OPEN_CONFIGURATION = "openconfiguration";
    public static final String COPY_CONFIGURATION = "copyconfiguration";
    private static final String CONFIG_FOLDER = "configFolder";
    private static final String LOG_MESSAGE_CONFIG_BUILDER_PANEL_NOT_EXISTS =
            "ConfigBuilderPanel not exists.";
    /**
     * A later put under an existing id replaces the previous panel; get and remove return null for
     * ids never put.
     */
    private final Map<String, ConfigBuilderPanel> cache = new HashMap<String, ConfigBuilderPanel>();

    // -----------------------------------------------------------------------
    // Constructors

    public ConfigBuilderSupport(Application application) {
        super(application);
    }

    // -----------------------------------------------------------------------
    // Public functions

    public void put(String id, ConfigBuilderPanel panel) {
        cache.put(id, panel);
    }

    public ConfigBuilderPanel remove(String id) {
        return cache.remove(id);
    }

    public ConfigBuilderPanel get(String id) {
        return cache.get(id);
    }

    /**
     * Replaces the panel's contents: existing items are cleared before the handler's parsed items
     * are added, so a load never merges with what was there.
     */
    public void load(String id, InputStream input) {
        if (cache.containsKey(id)) {
            ConfigBuilderPanel panel = cache.get(id);
            ConfigurationHandler handler =
                    panel.getConfigurationHandler();
            if (handler != null) {
                panel.clear();
                panel.addItems(handler.readConfiguration(input));
            } else {
                throw new IllegalArgumentException("ConfigBuilder has no "
                        + "ConfigurationHandler set.");
            }
        } else {
            throw new IllegalArgumentException(
                    LOG_MESSAGE_CONFIG_BUILDER_PANEL_NOT_EXISTS);
        }
    }

    /**
     * Writes the panel's current item list through the handler; the panel itself is not changed.
     */
    public void save(String id, OutputStream output) {
        if (cache.containsKey(id)) {
            ConfigBuilderPanel panel = cache.get(id);
            ConfigurationHandler handler =
                    panel.getConfigurationHandler();
            if (handler != null) {
                handler.writeConfiguration(panel.getItemList(), output);
            } else {
                throw new IllegalArgumentException("ConfigBuilder has no "
                        + "ConfigurationHandler set.");
            }
        } else {
            throw new IllegalArgumentException(
                    LOG_MESSAGE_CONFIG_BUILDER_PANEL_NOT_EXISTS);
        }
    }

    /**
     * Uses all five built-in action ids in the order open, save, reset, open URL, copy, which is
     * also the left-to-right button order.
     */
    public boolean addFileSupportPanel(String id) {
        return addFileSupportPanel(
                id, OPEN_CONFIGURATION, SAVE_CONFIGURATION,
                RESET_CONFIGURATION, OPEN_URL_CONFIGURATION,
                COPY_CONFIGURATION);
    }

    public boolean addFileSupportPanel(String id, String... actionIds) {
        // Both checks run before FileSupport is consulted, so a missing panel or handler throws
        // even when no FileSupport is installed.
        if (!cache.containsKey(id)) {
            throw new IllegalArgumentException(
                    LOG_MESSAGE_CONFIG_BUILDER_PANEL_NOT_EXISTS);
        }

        FileSupport fileSupport =
                application.getFeature(FileSupport.class);
        ConfigBuilderPanel panel = cache.get(id);
        final ConfigurationHandler handler =
                panel.getConfigurationHandler();
        if (handler == null) {
            throw new IllegalArgumentException("ConfigBuilder has no "
                    + "ConfigurationHandler set.");
        }

        // The && short-circuits, so without FileSupport no button row is built either; when
        // addSupportPanel finds no buttons it returns false and no file chooser is registered.
        if (fileSupport != null && addSupportPanel(id, actionIds)) {
            final JFileChooser fileChooser =
                    new FileSupport.FileChooserBuilder().addFileFilters(handler.getFileFilter()).build();
            // remember the last used directory
            fileChooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY,
                    new PropertyChangeListener() {

                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {
                            // Runs on each selection change and stores the chooser's current
                            // directory under configFolder, so the restore step below can start
                            // the chooser there on a later call.
                            Persistence persistence =
                                    application.getFeature(Persistence.class);
                            if (persistence != null && fileChooser.getCurrentDirectory() != null) {
                                persistence.put(CONFIG_FOLDER, fileChooser.getCurrentDirectory().getAbsolutePath());
                            }
                        }
                    });
            // Restores the saved directory, if one exists, before the chooser is handed to
            // FileSupport.
            Persistence persistence = application.getFeature(Persistence.class);
            if (persistence != null) {
                String path = persistence.get(CONFIG_FOLDER);
                if (path != null) {
                    fileChooser.setCurrentDirectory(new File(path));
                }
            }
            // Stored under the ConfigBuilderPanel class name, the key the open and save actions
            // pass to FileSupport; the key does not include id.
            fileSupport.setFileChooser(ConfigBuilderPanel.class.getName(), fileChooser);
            return true;
        }
        return false;
    }

    public boolean addSupportPanel(String id, String... actionIds) {
        if (!cache.containsKey(id)) {
            throw new IllegalArgumentException(
                    LOG_MESSAGE_CONFIG_BUILDER_PANEL_NOT_EXISTS);
        }

        ActionSupport actionSupport =
                application.getFeature(ActionSupport.class);
        // Without ActionSupport nothing is built and false is returned.
        if (actionSupport != null) {

            List<JButton> buttonList =
                    new ArrayList<JButton>(actionIds.length);
            // Ids unknown to ActionSupport are skipped silently; each button is named after its
            // lower-cased id plus button, so openconfiguration becomes openconfigurationbutton.
            for (String actionId : actionIds) {
                Action action = actionSupport.getAction(actionId);
                if (action != null) {
                    JButton button = new JButton(action);
                    button.setName(actionId.toLowerCase() + "button");
                    buttonList.add(button);
                }
            }

            // If none of the ids resolved, no row is built and the panel's accessory is left
            // untouched.
            if (buttonList.isEmpty()) {
                return false;
            }

            JPanel fileSupportPanel = new JPanel();
            CellConstraints cc = new CellConstraints();

            // The columns are a growing spacer, each button in a min-width column with 2dlu gaps
            // between them, and a closing growing spacer, which centers the row; three buttons
            // give fill:pref:grow,min,2dlu,min,2dlu,min,fill:pref:grow, seven columns.
            StringBuilder layoutBuilder = new StringBuilder("fill:pref:grow,");
            for (int i = 0; i < buttonList.size(); i++) {
                layoutBuilder.append("min,");
                if (i + 1 < buttonList.size()) {
                    layoutBuilder.append("2dlu,");
                }
            }
            layoutBuilder.append("fill:pref:grow");

            // Buttons sit in the even columns 2, 4, 6 and so on, that is (i + 1) * 2; grouping
            // those columns gives every button the same width.
            int[][] columnGroups = new int[1][buttonList.size()];
            for (int i = 0; i < buttonList.size(); i++) {
                columnGroups[0][i] = (i + 1) * 2;
            }

            FormLayout layout = new FormLayout(layoutBuilder.toString(), "min");
            layout.setColumnGroups(columnGroups);
            fileSupportPanel.setLayout(layout);
            for (int i = 0; i < buttonList.size(); i++) {
                fileSupportPanel.add(buttonList.get(i), cc.xy((i + 1) * 2, 1));
            }

            cache.get(id).setRightListAccessory(fileSupportPanel);
            return true;
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Overridden functions

    @Override
    public boolean install() {
        // Install and uninstall need no setup and both report success.
        return true;
    }

    @Override
    public boolean uninstall() {
        return true;
    }
}
