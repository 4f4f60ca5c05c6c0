/*
 * Desktop application that builds its UI around a single config-builder panel stored under one
 * key. The constructor creates the features in order: a customizer from a properties stream,
 * action support from two action definition files, and config-builder support holding the
 * standardizer panel. It then registers them, attaches file handling and a reset button to that
 * panel, and sets the exit action. Placing the panel in the window is deferred to the Swing event
 * thread. main sets up licensing and a splash screen, then builds and shows the window on a single
 * worker thread.
 */
package com.beldetia.alchemist.standardizer;

import beldetia.license.LicenseHandler;
import beldetia.marvin.beans.splash.MarvinSplashScreen;
import beldetia.util.SplashScreenUtils;

import com.beldetia.alchemist.configbuilder.actions.ConfigBuilderActionConfigurer;
import com.beldetia.alchemist.configbuilder.feature.ConfigBuilderSupport;
import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;
import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.framework.application.Feature;
import com.beldetia.alchemist.framework.features.actionsupport.ActionSupport;
import com.beldetia.alchemist.framework.features.actionsupport.DefaultActionConfigurer;
import com.beldetia.alchemist.framework.features.actionsupport.DefaultActionProvider;
import com.beldetia.alchemist.framework.features.appabout.AppAbout;
import com.beldetia.alchemist.framework.features.customizer.Customizer;
import com.beldetia.alchemist.framework.features.filesupport.FileSupport;
import com.beldetia.alchemist.framework.features.workflow.Stage;
import com.beldetia.alchemist.utils.OSXHelper;
import com.beldetia.alchemist.utils.UIHelper;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Standardizer Editor: GUI for editing standardizer configurations.
 *
 */
public class StandardizerEditor extends Application {

    /**
     * Key for the panel in ConfigBuilderSupport, also given to ConfigBuilderActionConfigurer;
     * getPanel and the content pane setup look the panel up by the same key.
     */
    private static final String DEFAULT = Stage.class.getName();

    public static final String DEFAULT_CUSTOMIZER_RESOURCE_PATH = "/com/beldetia/alchemist/standardizer/resources/standardizereditor.properties";

    /**
     * Constructs the editor with the default resources.
     */
    public StandardizerEditor() {
        this(StandardizerEditor.class.getResourceAsStream(
                DEFAULT_CUSTOMIZER_RESOURCE_PATH));
    }

    public StandardizerEditor(InputStream customizerInputStream) {
        Feature customizer = new Customizer(this, customizerInputStream);

        final ActionSupport actionSupport = new ActionSupport(this,
                new DefaultActionProvider("/com/beldetia/alchemist/standardizer/resources/standardizereditor-actions.xml",
                new DefaultActionConfigurer(this)),
                new DefaultActionProvider("/com/beldetia/alchemist/wizard/configbuilder-actions.xml",
                new ConfigBuilderActionConfigurer(this, DEFAULT)));

        final ConfigBuilderSupport configBuilderSupport = new ConfigBuilderSupport(this);
        // The panel must be stored before 402 and 415, which fetch it by DEFAULT.
        configBuilderSupport.put(DEFAULT, ConfigurationBuilderPanelFactory.createStandardizerPanel());

        addFeature(customizer);
        addFeature(actionSupport);
        addFeature(new AppAbout(this));
        addFeature(new FileSupport(this));
        addFeature(configBuilderSupport);

        configBuilderSupport.addFileSupportPanel(DEFAULT,
                "openconfiguration",
                "saveconfiguration",
                "openurlconfiguration",
                "copyconfiguration");

        // One growing column; rows are the button, a 2dlu gap and a growing third row that stays
        // empty here.
        final JPanel accPanel = new JPanel(new FormLayout(
                "fill:pref:grow",
                "pref,2dlu,fill:min:grow"));
        CellConstraints cc = new CellConstraints();
        accPanel.add(new JButton(actionSupport.getAction("resetconfiguration")),
                cc.xy(1, 1));

        configBuilderSupport.get(DEFAULT).setCenterAccessory(accPanel);
        setExitAction(actionSupport.getAction("exit"));

        // The constructor runs on the executor thread started in main, so the content pane is
        // changed later on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                final JPanel panel = (JPanel) getContentPane();
                panel.setLayout(new BorderLayout());
                panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                panel.add(configBuilderSupport.get(DEFAULT), BorderLayout.CENTER);
                panel.revalidate();
            }
        });
    }

    /**
     * Returns the main panel of the editor component.
     * @return main panel
     */
    public ConfigBuilderPanel getPanel() {
        return getFeature(ConfigBuilderSupport.class).get(DEFAULT);
    }

    public static void main(final String[] args) {
        LicenseHandler.getInstance().setGlobalLicenseEnvironment("BeldeTiaGUILicenseEnvironment");
        OSXHelper.setMenuName("Standardizer Editor");
        SplashScreenUtils.showSplashScreen(SplashScreenUtils.Product.Standardizer,
                StandardizerEditor.class.getResource("/com/beldetia/alchemist/standardizer/resources/standardizer.png"));

        // Construction runs off the main thread; shutdown at 459 still lets the queued task run
        // but accepts no further tasks.
        final ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    UIHelper.setLookAndFeel();
                    final StandardizerEditor application = new StandardizerEditor();
                    OSXHelper.enableFullScreenMode(application.getApplicationFrame());
                    application.setVisible(true);
                } finally {
                    // The splash closes even if setting the look and feel or building the window
                    // throws.
                    MarvinSplashScreen.disposeSplash();
                }
            }
        });
        service.shutdown();

    }
}
