/*
 * Desktop editor for structure-checker configurations. The constructor loads customizer
 * properties, registers two action providers and creates the config builder panel under the key
 * DEFAULT. It then adds the features, attaches the file panel and the reset button, and finally
 * puts the panel into the content pane on the Swing event thread. main sets the license
 * environment, menu name and splash screen, then builds and shows the window on a single
 * background thread, disposing the splash whether or not that succeeds.
 */
package com.beldetia.alchemist.structurechecker;

import beldetia.license.LicenseHandler;
import beldetia.marvin.beans.splash.MarvinSplashScreen;
import beldetia.util.SplashScreenUtils;

import com.beldetia.alchemist.configbuilder.actions.ConfigBuilderActionConfigurer;
import com.beldetia.alchemist.configbuilder.feature.ConfigBuilderSupport;
import com.beldetia.alchemist.framework.application.Application;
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

public class StructureCheckerEditor extends Application {

    /**
     * One key both names the config builder panel in ConfigBuilderSupport and binds the shared
     * config-builder actions to that panel.
     */
    private static final String DEFAULT = Stage.class.getName();

    public static final String DEFAULT_CUSTOMIZER_RESOURCE_PATH = "/com/beldetia/alchemist/structurechecker/resources/structurecheckereditor.properties";

    public StructureCheckerEditor() {
        // Loads the bundled properties from the classpath; getResourceAsStream yields null when
        // the resource is absent.
        this(StructureCheckerEditor.class.getResourceAsStream(DEFAULT_CUSTOMIZER_RESOURCE_PATH));
    }

    public StructureCheckerEditor(final InputStream customizerInputStream) {
        final CellConstraints cc = new CellConstraints();

        final Customizer customizer = new Customizer(this, customizerInputStream);

        // Application-specific actions come from one provider, and the shared config-builder
        // actions come from the other, which is configured for the DEFAULT panel.
        final ActionSupport actionSupport = new ActionSupport(
                this,
                new DefaultActionProvider(
                "/com/beldetia/alchemist/structurechecker/resources/structurecheckereditor-actions.xml",
                new DefaultActionConfigurer(this)),
                new DefaultActionProvider(
                "/com/beldetia/alchemist/wizard/configbuilder-actions.xml",
                new ConfigBuilderActionConfigurer(this, DEFAULT)));

        final ConfigBuilderSupport configBuilderSupport = new ConfigBuilderSupport(this);
        // The panel is registered before addFileSupportPanel and get(DEFAULT) below look it up by
        // the same key.
        configBuilderSupport.put(DEFAULT, ConfigurationBuilderPanelFactory.createConfigBuilderPanel());

        addFeature(customizer);
        addFeature(actionSupport);
        addFeature(new AppAbout(this));
        addFeature(new FileSupport(this));
        addFeature(configBuilderSupport);

        // Each name is an action id that ActionSupport resolves for the panel's file buttons.
        configBuilderSupport.addFileSupportPanel(DEFAULT,
                "openconfiguration",
                "saveconfiguration",
                "openurlconfiguration",
                "copyconfiguration");

        // One growing column; rows are the button, a 2dlu gap and a growing filler.
        final JPanel accPanel = new JPanel(new FormLayout("fill:pref:grow", "pref,2dlu,fill:min:grow"));

        accPanel.add(new JButton(actionSupport.getAction("resetconfiguration")), cc.xy(1, 1));

        configBuilderSupport.get(DEFAULT).setCenterAccessory(accPanel);

        // The "exit" action is the one used to close the application.
        setExitAction(actionSupport.getAction("exit"));

        // The content pane is changed on the event thread because main builds the editor on an
        // executor thread.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                final JPanel panel = (JPanel) StructureCheckerEditor.this.getContentPane();
                panel.setLayout(new BorderLayout());
                panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                panel.add(configBuilderSupport.get(DEFAULT), BorderLayout.CENTER);
                panel.revalidate();
            }
        });
    }

    public static void main(final String[] args) {

        LicenseHandler.getInstance().setGlobalLicenseEnvironment("BeldeTiaGUILicenseEnvironment");
        OSXHelper.setMenuName("Structure Checker Editor");

        SplashScreenUtils.showSplashScreen(SplashScreenUtils.Product.Structure_Checker, StructureCheckerEditor.class.getResource("/com/beldetia/alchemist/structurechecker/resources/structure_checker.png"));

        // Construction runs on a separate single thread. shutdown right after submitting lets that
        // task finish and then ends the thread.
        final ExecutorService service = Executors.newSingleThreadExecutor();

        service.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    UIHelper.setLookAndFeel();
                    StructureCheckerEditor application = new StructureCheckerEditor();
                    OSXHelper.enableFullScreenMode(application.getApplicationFrame());
                    application.setVisible(true);
                } finally {
                    // Runs even if building the window throws, so the splash never stays on
                    // screen.
                    MarvinSplashScreen.disposeSplash();
                }
            }
        });

        service.shutdown();
    }
}
