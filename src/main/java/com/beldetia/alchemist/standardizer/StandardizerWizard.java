/*
 * Sets up the Standardizer wizard application. The constructors register an action provider and
 * load customizer properties. initialize then works on the Swing event thread: it builds two
 * configuration builder panels, one keyed by Stage for the wizard and one keyed by ProfileEditor
 * for profile editing. It adds the input, configuration, output and progress stages and loads the
 * default profile. Each stage is built lazily by its getter and cached in a field, so its file
 * chooser and notification wiring happen once; activateProfile merges a chosen profile's state
 * with the Last Used profile, setting by setting, and returns the flow to its first stage.
 */
package com.beldetia.alchemist.standardizer;

import beldetia.license.LicenseHandler;
import beldetia.marvin.beans.splash.MarvinSplashScreen;
import beldetia.util.SplashScreenUtils;

import com.beldetia.alchemist.configbuilder.Item;
import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;
import com.beldetia.alchemist.framework.features.actionsupport.DefaultActionConfigurer;
import com.beldetia.alchemist.framework.features.actionsupport.DefaultActionProvider;
import com.beldetia.alchemist.framework.features.profile.ProfileEditor;
import com.beldetia.alchemist.framework.features.workflow.AbstractFlowControl;
import com.beldetia.alchemist.framework.features.workflow.Stage;
import com.beldetia.alchemist.framework.features.workflow.TransitionVetoException;
import com.beldetia.alchemist.standardizer.workflow.ConfigBuilderStage;
import com.beldetia.alchemist.standardizer.workflow.InputStage;
import com.beldetia.alchemist.standardizer.workflow.OutputStage;
import com.beldetia.alchemist.standardizer.workflow.ProgressStage;
import com.beldetia.alchemist.standardizer.workflow.StandardizerState;
import com.beldetia.alchemist.utils.OSXHelper;
import com.beldetia.alchemist.utils.UIHelper;
import com.beldetia.alchemist.wizard.WizardApplication;
import com.beldetia.alchemist.wizard.WizardProfile;
import com.beldetia.alchemist.wizard.stages.AbstractProgressStage;
import com.beldetia.version.VersionInfo;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Main class of the Standardizer application.
 * 
 */
public class StandardizerWizard extends WizardApplication<StandardizerState> {

    

    /**
     * Path of the default customizer resource.
     */
    public static final String DEFAULT_CUSTOMIZER_RESOURCE_PATH = "/com/beldetia/alchemist/standardizer/resources/standardizerwizard.properties";
    /**
     * Standardization configuration builder stage.
     */
    private ConfigBuilderStage configBuilderStage;
    /**
     * Input selection stage.
     */
    private InputStage inputStage;
    /**
     * Output selection stage.
     */
    private OutputStage outputStage;
    /**
     * Progress stage.
     */
    private ProgressStage progressStage;
    
    
    
    /**
     * Creates a standardizer application with the default customizer resource.
     */
    public StandardizerWizard() {
        // Delegates with the bundled properties resource; getResourceAsStream returns null if that
        // resource is not on the classpath.
        this(StandardizerWizard.class.getResourceAsStream(DEFAULT_CUSTOMIZER_RESOURCE_PATH));
    }
    
    /**
     * Creates a standardizer application with a customizer loaded from the given input stream.
     * @param customizerInputStream stream to load customizer properties from
     */
    public StandardizerWizard(InputStream customizerInputStream) {
        super(StandardizerProfileEditor.class);
        // The provider reads action definitions from the XML resource through this same action
        // support, which initialize later queries by name for actions such as resetconfiguration
        // and profile-resetconfiguration.
        getActionSupport().addActionProvider(
                0, new DefaultActionProvider(
                    "/com/beldetia/alchemist/standardizer/resources/standardizerwizard-actions.xml",
                    new DefaultActionConfigurer(this)));
        // Properties are loaded before decorate is called, so the decoration is applied with the
        // loaded values.
        getCustomizer().loadProperties(customizerInputStream);
        getCustomizer().decorate();
    }

    @Override
    protected void initialize() {
        super.initialize();
        // The panel and stage setup is queued on the event dispatch thread, so it runs after
        // super.initialize has returned.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // One CellConstraints serves both accessory panels; cc.xy(1, 1) places each reset
                // button in the first row, the pref row, of a single-column layout whose third row
                // grows.
                final CellConstraints cc = new CellConstraints();
                final ConfigBuilderPanel panel = ConfigurationBuilderPanelFactory.createStandardizerPanel();
                // The wizard panel is stored under the Stage class name, the same key
                // CopyConfigurationAction uses to fetch it, so the two must stay in step.
                getConfigBuilderSupport().put(Stage.class.getName(), panel);
                getConfigBuilderSupport().addFileSupportPanel(
                        Stage.class.getName(),
                        "openconfiguration", "saveconfiguration", "openurlconfiguration", "copyconfiguration");
                final JPanel accPanel = new JPanel(new FormLayout("fill:pref:grow", "pref,2dlu,fill:min:grow"));
                accPanel.add(new JButton(getActionSupport().getAction("resetconfiguration")), cc.xy(1, 1));
                panel.setCenterAccessory(accPanel);
                
                // A second, separate panel backs the profile editor under the ProfileEditor key,
                // with its own open, save, URL and reset actions; only copyconfiguration is shared
                // with the wizard panel.
                final ConfigBuilderPanel profileCBPanel = ConfigurationBuilderPanelFactory.createStandardizerPanel();
                getConfigBuilderSupport().put(ProfileEditor.class.getName(), profileCBPanel);
                getConfigBuilderSupport().addFileSupportPanel(
                        ProfileEditor.class.getName(),
                        "profile-openconfiguration", "profile-saveconfiguration", "profile-openurlconfiguration", "copyconfiguration");
                final JPanel accPanel2 = new JPanel(new FormLayout("fill:pref:grow", "pref,2dlu,fill:min:grow"));
                accPanel2.add(new JButton(getActionSupport().getAction("profile-resetconfiguration")), cc.xy(1, 1));
                profileCBPanel.setCenterAccessory(accPanel2);
                
                // Stages are added in wizard order, so the input stage is the first one added and
                // the progress stage the last.
                getFlowControl().addStage(getInputStage());
                getFlowControl().addStage(getConfigBuilderStage());
                getFlowControl().addStage(getOutputStage());
                getFlowControl().addStage(getProgressStage());
                
                // Appends the version to whatever title the frame already has, separated by a
                // space.
                getApplicationFrame().setTitle(getApplicationFrame().getTitle() + " " + VersionInfo.getVersion());
                // The default profile is loaded last, after all four stages have been added,
                // because activateProfile sends the flow to the first stage.
                loadDefaultProfile();
            }
        });
    }
    
    /**
     * Gets the stage for input selection.
     * @return input selection stage
     */
    protected InputStage getInputStage() {
        // On the first call the stage is created, its file chooser is registered with file support
        // under the InputStage class name, and the notifications panel is subscribed to it; later
        // calls return the cached instance.
        if (inputStage == null) {
            inputStage = new InputStage(this);
            getFileSupport().setFileChooser(
                    InputStage.class.getName(), inputStage.getFileChooser());
            inputStage.addNotifiable(getNotificationsPanel());
        }
        return inputStage;
    }
    
    /**
     * Gets the configuration builder stage.
     * @return a {@link ConfigBuilderStage}
     */
    public ConfigBuilderStage getConfigBuilderStage() {
        // Created on first use and cached; isLicensed and ShowActionManagerAction both reach the
        // configuration builder panel through this getter.
        if (configBuilderStage == null) {
            configBuilderStage = new ConfigBuilderStage(this);
        }
        return configBuilderStage;
    }
    
    /**
     * Gets the output selection stage.
     * @return output selection stage
     */
    protected OutputStage getOutputStage() {
        // Same lazy pattern as the input stage, with the chooser registered under the OutputStage
        // class name.
        if (outputStage == null) {
            outputStage = new OutputStage(this);
            outputStage.addNotifiable(getNotificationsPanel());
            getFileSupport().setFileChooser(OutputStage.class.getName(), outputStage.getFileChooser());
        }
        return outputStage;
    }

    @Override
    protected StandardizerState createState() {
        return new StandardizerState();
    }

    @Override
    protected boolean activateProfile(WizardProfile<StandardizerState> profile) {
        // Only StandardizerProfile instances are handled; any other profile returns false and
        // nothing changes. Both the Last Used state and the chosen profile's state are cloned, so
        // the setters below act on the clones.
        if (profile instanceof StandardizerProfile) {
            // last used
            final  StandardizerState lastUsedState = ((StandardizerProfile)getProfileSupport().getProfile("Last Used")).getState().clone();
            // profile state
            final StandardizerState state = ((StandardizerProfile)profile).getState().clone();
            // configuration
            switch (((StandardizerProfile)profile).getStandardizerConfigurationMode()) {
                // The same rule applies to all four settings: Custom keeps the profile's own
                // value, LastUsed copies the value from the Last Used state, and any other mode
                // resets it to a null configuration, errors not ignored, an empty input array or a
                // null output file.
                case Custom:
                    break;
                case LastUsed:
                    state.setConfiguration(lastUsedState.getConfiguration());
                    break;
                default:
                    state.setConfiguration(null);
                    break;
            }
            // errors
            switch (((StandardizerProfile)profile).getErrorMode()) {
                case Custom:
                    break;
                case LastUsed:
                    state.setIgnoringErrors(lastUsedState.isIgnoringErrors());
                    break;
                default:
                    state.setIgnoringErrors(false);
                    break;
            }
            // inputs
            switch (((StandardizerProfile)profile).getInputFileMode()) {
                case Custom:
                    break;
                case LastUsed:
                    state.setInputFiles(lastUsedState.getInputFiles());
                    break;
                default:
                    state.setInputFiles(new File[0]);
                    break;
            }
            // output
            switch (((StandardizerProfile)profile).getOutputMode()) {
                case Custom:
                    break;
                case LastUsed:
                    state.setOutputFile(lastUsedState.getOutputFile());
                    break;
                default:
                    state.setOutputFile(null);
                    break;
            }

            final boolean startup;
            // A null current stage means the flow has not started yet, so the state is installed
            // at once; otherwise installing it is put off until the queued runnable runs.
            if (getFlowControl().getCurrentStage() == null) {
                startup = true;
                ((AbstractFlowControl)getFlowControl()).setState(state);
            } else {
                startup = false;
            }
            SwingUtilities.invokeLater(new Runnable() {
                
                @Override
                public void run() {
                    // In both cases the flow moves to the first stage; only on a reload is the new
                    // state installed and enterStage called on that stage with it.
                    getFlowControl().setCurrentStage(getFlowControl().getFirstStage());
                    if (!startup) {
                        try {
                            ((AbstractFlowControl)getFlowControl()).setState(state);
                            getFlowControl().getCurrentStage().enterStage(state);
                        } catch (TransitionVetoException e) {
                            // A veto is only logged: activateProfile has already returned true by
                            // the time this runnable runs.
                            Logger.getLogger(getClass().getName()).log(
                                    Level.WARNING, "Failed to enter first stage after profile reload.", e);
                        }
                    }
                }
            });
            // True tells the caller that the profile was handled, even though the stage change is
            // still queued.
            return true;
        }
        return false;
    }

    @Override
    public AbstractProgressStage<StandardizerState> getProgressStage() {
        // Lazily created once and subscribed to the notifications panel, like the other stages.
        if (progressStage == null) {
            progressStage = new ProgressStage(this);
            progressStage.addNotifiable(getNotificationsPanel());
        }
        return progressStage;
    }

    @Override
    public boolean isLicensed() {
        // Returns false at the first wrapped standardizer action in the panel's item list that is
        // not licensed; items of other types are skipped, and an empty list counts as licensed.
        for (Item item : getConfigBuilderStage().getComponent().getItemList()) {
            if (item instanceof StandardizerActionWrapper
                    && !((StandardizerActionWrapper)item).isLicensed()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Main method to launch the application.
     * @param args command line arguments
     */
    public static void main(String[] args) {
        // The license environment is set before any wizard is constructed on the worker thread.
        LicenseHandler.getInstance().setGlobalLicenseEnvironment("BeldeTiaGUILicenseEnvironment");
        OSXHelper.setMenuName("Standardizer");
        SplashScreenUtils.showSplashScreen(
                SplashScreenUtils.Product.Standardizer,
                StandardizerWizard.class.getResource("/com/beldetia/alchemist/standardizer/resources/standardizer.png"));
        // The application is built on a single background thread while main returns.
        final ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {
            
            @Override
            public void run() {
                try {
                    UIHelper.setLookAndFeel();
                    final StandardizerWizard application = new StandardizerWizard();
                    OSXHelper.enableFullScreenMode(application.getApplicationFrame());
                    application.setVisible(true);
                } finally {
                    // The splash screen is disposed in finally, so it closes even if look-and-feel
                    // setup or construction throws.
                    MarvinSplashScreen.disposeSplash();
                }
            }
        });
        // shutdown only stops new tasks from being accepted; the queued one still runs, and the
        // thread ends afterwards.
        service.shutdown();
    }
}
