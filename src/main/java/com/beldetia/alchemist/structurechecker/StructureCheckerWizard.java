/*
 * Builds and starts the desktop wizard that runs structure checks, on top of a generic wizard
 * application typed by StructureCheckerState. The constructor registers the action definitions and
 * applies the UI customization. initialize then queues work on the Swing event thread that builds
 * two configuration-builder panels, one for the workflow and one for the profile editor, registers
 * five stages in order and loads the default profile. Each stage is created lazily by its getter,
 * which also wires its file chooser and notifications on the first call. activateProfile merges a
 * chosen profile's state with the "Last Used" profile section by section, then either installs it
 * directly at startup or resets the flow to the first stage and re-enters it.
 */
package com.beldetia.alchemist.structurechecker;

import beldetia.license.LicenseHandler;
import beldetia.license.LicenseManager;
import beldetia.marvin.beans.splash.MarvinSplashScreen;
import beldetia.util.SplashScreenUtils;

import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;
import com.beldetia.alchemist.framework.features.actionsupport.DefaultActionConfigurer;
import com.beldetia.alchemist.framework.features.actionsupport.DefaultActionProvider;
import com.beldetia.alchemist.framework.features.profile.ProfileEditor;
import com.beldetia.alchemist.framework.features.workflow.AbstractFlowControl;
import com.beldetia.alchemist.framework.features.workflow.Stage;
import com.beldetia.alchemist.framework.features.workflow.TransitionVetoException;
import com.beldetia.alchemist.structurechecker.workflow.ConfigBuilderStage;
import com.beldetia.alchemist.structurechecker.workflow.InputStage;
import com.beldetia.alchemist.structurechecker.workflow.OptionsStage;
import com.beldetia.alchemist.structurechecker.workflow.OutputStage;
import com.beldetia.alchemist.structurechecker.workflow.ProgressStage;
import com.beldetia.alchemist.structurechecker.workflow.StructureCheckerState;
import com.beldetia.alchemist.utils.OSXHelper;
import com.beldetia.alchemist.utils.UIHelper;
import com.beldetia.alchemist.wizard.WizardApplication;
import com.beldetia.alchemist.wizard.WizardProfile;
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
 * Structure Checker wizard entry.
 *
 */
public class StructureCheckerWizard extends WizardApplication<StructureCheckerState> {
    
    /** Default path to the Structure Checker customizer resource. */
    public static final String DEFAULT_CUSTOMIZER_RESOURCE_PATH
        = "/com/beldetia/alchemist/structurechecker/resources/structurecheckerwizard.properties";
    
    /** Structure Checker UI stages. */
    private InputStage inputStage = null;
    /**
     * Each stage stays null until its getter first runs, so code should use the getters; only the
     * getters do the one-time wiring to file support and the notifications panel.
     */
    private ConfigBuilderStage configBuilderStage = null;
    private OptionsStage optionsStage = null;
    private OutputStage outputStage = null;
    private ProgressStage progressStage = null;
    
    /**
     * Creates a new instance of {@code StructureCheckerWizard}.
     */
    public StructureCheckerWizard() {
        // Reads the bundled customizer properties from the classpath; if the resource is missing,
        // getResourceAsStream returns null and that null is passed on unchanged.
        this(StructureCheckerWizard.class.getResourceAsStream(DEFAULT_CUSTOMIZER_RESOURCE_PATH));
    }
    
    /**
     * Creates a new instance of {@code StructureCheckerWizard} based on the given UI customization.
     * 
     * @param customizerInputStream stream to read the UI customization from
     */
    public StructureCheckerWizard(final InputStream customizerInputStream) {
        super(StructureCheckerProfileEditor.class);
        
        // Index 0 puts this provider ahead of any providers already registered, and its actions
        // are read from the bundled XML; the configurer receives this wizard.
        getActionSupport().addActionProvider(0,
                new DefaultActionProvider("/com/beldetia/alchemist/structurechecker/resources/structurecheckerwizard-actions.xml",
                new DefaultActionConfigurer(this)));
        
        // The properties must be loaded before decorate runs so that the decoration can see them.
        getCustomizer().loadProperties(customizerInputStream);
        getCustomizer().decorate();
    }
    
    @Override
    protected void initialize() {
        super.initialize();
        
        // The panel and stage setup is queued on the Swing event thread, so it runs after
        // initialize has returned rather than during it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                CellConstraints cc = new CellConstraints();
                
                final ConfigBuilderPanel panel = ConfigurationBuilderPanelFactory.createConfigBuilderPanel();
                // The panel is keyed by the Stage class name, and the file support panel below
                // uses the same key; the profile editor's panel gets a separate key.
                getConfigBuilderSupport().put(Stage.class.getName(), panel);

                // These register the open, save, open-from-URL and copy actions, by name, for the
                // workflow's configuration panel.
                getConfigBuilderSupport().addFileSupportPanel(
                    Stage.class.getName(), "openconfiguration", "saveconfiguration", "openurlconfiguration", "copyconfiguration");

                // The single column fills the width, and the rows are the button row, a 2 dlu gap
                // and a filler row that takes the leftover height, which keeps the reset button at
                // the top.
                JPanel accPanel = new JPanel(new FormLayout(
                        "fill:pref:grow",
                        "pref,2dlu,fill:min:grow"));
                accPanel.add(new JButton(getActionSupport().getAction("resetconfiguration")),
                                    cc.xy(1, 1));
                panel.setCenterAccessory(accPanel);
                
                // A second, independent builder panel for the profile editor is wired the same way
                // but uses the profile-prefixed actions; only copyconfiguration is shared by both
                // panels.
                final ConfigBuilderPanel profileCBPanel =
                        ConfigurationBuilderPanelFactory.createConfigBuilderPanel();
                getConfigBuilderSupport().put(ProfileEditor.class.getName(), profileCBPanel);

                getConfigBuilderSupport().addFileSupportPanel(
                        ProfileEditor.class.getName(), "profile-openconfiguration",
                        "profile-saveconfiguration", "profile-openurlconfiguration", "copyconfiguration");

                JPanel accPanel2 = new JPanel(new FormLayout(
                        "fill:pref:grow",
                        "pref,2dlu,fill:min:grow"));
                accPanel2.add(new JButton(getActionSupport().getAction("profile-resetconfiguration")),
                                    cc.xy(1, 1));
                profileCBPanel.setCenterAccessory(accPanel2);
                
                // The stages are added in the order the wizard walks them: input, configuration,
                // options, output and then progress; activateProfile later returns to whichever
                // stage is first.
                getFlowControl().addStage(getInputStage());
                getFlowControl().addStage(getConfigBuilderStage());
                getFlowControl().addStage(getOptionsStage());
                getFlowControl().addStage(getOutputStage());
                getFlowControl().addStage(getProgressStage());
                
                // Appends a space and the version string to the existing frame title.
                getApplicationFrame().setTitle(getApplicationFrame().getTitle() + " " + VersionInfo.getVersion());
                
                // This runs last, after the stages exist, because activating a profile moves the
                // flow to the first stage.
                loadDefaultProfile();
            }
        });
    }

    /**
     * Lazy initializes the input stage.
     * 
     * @return the stage
     */
    protected InputStage getInputStage() {
        if (inputStage == null) {
            inputStage = new InputStage(this);
            // The stage's file chooser is registered under the stage's class name so that file
            // support can look it up by that key.
            getFileSupport().setFileChooser(InputStage.class.getName(), inputStage.getFileChooser());
            inputStage.addNotifiable(getNotificationsPanel());
        }
        return inputStage;
    }
    
    /**
     * Lazy initializes the Configuration Builder stage.
     * 
     * @return the stage
     */
    public ConfigBuilderStage getConfigBuilderStage() {
        if (configBuilderStage == null) {
            configBuilderStage = new ConfigBuilderStage(this);
        }
        return configBuilderStage;
    }
    
    /**
     * Lazy initializes the Options stage.
     * 
     * @return the stage
     */
    protected OptionsStage getOptionsStage() {
        if (optionsStage == null) {
            // Unlike the other stages, which take the wizard or nothing, the options stage is
            // built from the persistence object.
            optionsStage = new OptionsStage(getPersistence());
            optionsStage.addNotifiable(getNotificationsPanel());
            // The log-file chooser is registered under the OptionsStage class name, which is the
            // same scheme the input and output stages use.
            getFileSupport().setFileChooser(OptionsStage.class.getName(), optionsStage.getLogFileChooser());
        }
        return optionsStage;
    }
    
    /**
     * Lazy initializes the output stage.
     * 
     * @return the stage
     */
    protected OutputStage getOutputStage() {
        if (outputStage == null) {
            outputStage = new OutputStage();
            outputStage.addNotifiable(getNotificationsPanel());
            getFileSupport().setFileChooser(OutputStage.class.getName(), outputStage.getFileChooser());
        }
        return outputStage;
    }
    
    /**
     * Lazy initializes the progress stage.
     * 
     * @return the stage
     */
    @Override
    public ProgressStage getProgressStage() {
        if (progressStage == null) {
            progressStage = new ProgressStage(this);
            progressStage.addNotifiable(getNotificationsPanel());
        }
        return progressStage;
    }

    /**
     * Activates the supplied profile.
     *
     * @param profile instance to be activated
     *
     * @return {@code true} if the profile was successfully activated;
     *     {@code false} otherwise
     */
    @Override
    protected boolean activateProfile(final WizardProfile<StructureCheckerState> profile) {
        // A profile of any other type is rejected with false, and the state is left unchanged.
        if (profile instanceof StructureCheckerProfile) {
            // Both states are cloned, so the edits below change neither stored profile. The cast
            // and the dereference require that a profile named "Last Used" exists and is a
            // StructureCheckerProfile.
            final StructureCheckerState lastUsedState =
                ((StructureCheckerProfile)getProfileSupport().getProfile("Last Used")).getState().cloneState();
            final StructureCheckerState state =
                ((StructureCheckerProfile)profile).getState().cloneState();

            // Each section's mode picks the source for that section: Custom keeps the profile's
            // own values, LastUsed copies them from the last-used state, and any other mode resets
            // them to defaults. For example, configuration mode LastUsed with error mode Custom
            // takes the last run's configuration but keeps the profile's own ignore-errors flag.
            switch (((StructureCheckerProfile)profile).getCheckerConfigurationMode()) {
            case Custom:
                break;
            case LastUsed:
                state.setConfiguration(lastUsedState.getConfiguration());
                break;
            default:
                state.setConfiguration(null);
                break;
            }
            switch (((StructureCheckerProfile)profile).getErrorMode()) {
            case Custom:
                break;
            case LastUsed:
                state.setIgnoreErrors(lastUsedState.isIgnoreErrors());
                break;
            default:
                state.setIgnoreErrors(false);
                break;
            }
            switch (((StructureCheckerProfile)profile).getInputFileMode()) {
            case Custom:
                break;
            case LastUsed:
                state.setInputFiles(lastUsedState.getInputFiles());
                break;
            default:
                // No input files is represented by an empty array, not null.
                state.setInputFiles(new File[0]);
                break;
            }
            // The output settings move as a group: the mode plus the accepted, discarded and
            // output files. A reset therefore leaves Simple mode with all three files null.
            switch (((StructureCheckerProfile)profile).getOutputMode()) {
            case Custom:
                break;
            case LastUsed:
                state.setOutputMode(lastUsedState.getOutputMode());
                state.setAcceptedFile(lastUsedState.getAcceptedFile());
                state.setDiscardedFile(lastUsedState.getDiscardedFile());
                state.setOutputFile(lastUsedState.getOutputFile());
                break;
            default:
                state.setOutputMode(OutputStage.OutputMode.Simple);
                state.setAcceptedFile(null);
                state.setDiscardedFile(null);
                state.setOutputFile(null);
                break;
            }
            // The report settings also move as a group: the log mode, the log file and the three
            // result field names; the default is NoLog with all of these null.
            switch (((StructureCheckerProfile)profile).getReportMode()) {
            case Custom:
                break;
            case LastUsed:
                state.setLogMode(lastUsedState.getLogMode());
                state.setLogFile(lastUsedState.getLogFile());
                state.setAppliedFixersFieldName(lastUsedState.getAppliedFixersFieldName());
                state.setOriginalResultsFieldName(lastUsedState.getOriginalResultsFieldName());
                state.setFinalResultsFieldName(lastUsedState.getFinalResultsFieldName());
                break;
            default:
                state.setLogMode(OptionsStage.LogMode.NoLog);
                state.setLogFile(null);
                state.setAppliedFixersFieldName(null);
                state.setOriginalResultsFieldName(null);
                state.setFinalResultsFieldName(null);
                break;
            }
            switch (((StructureCheckerProfile)profile).getRunOptionsMode()) {
            case Custom:
                break;
            case LastUsed:
                state.setCheckerMode(lastUsedState.getCheckerMode());
                break;
            default:
                // The default run mode is NoFix.
                state.setCheckerMode(OptionsStage.CheckerMode.NoFix);
                break;
            }
            final boolean startup;
            // With no current stage the wizard is still starting, so the state is installed at
            // once; otherwise the install waits for the queued task below.
            if (getFlowControl().getCurrentStage() == null) {
                startup = true;
                ((AbstractFlowControl)getFlowControl()).setState(state);
            }
            else {
                startup = false;
            }
            // On the event thread, the flow is set back to the first stage. If a wizard was
            // already running, the new state is installed and that stage is re-entered so that it
            // shows the state.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    getFlowControl().setCurrentStage(getFlowControl().getFirstStage());
                    if (!startup) {
                        try {
                            ((AbstractFlowControl)getFlowControl()).setState(state);
                            getFlowControl().getCurrentStage().enterStage(state);
                        } catch (TransitionVetoException e) {
                            // A vetoed stage entry is only logged, because this method has already
                            // returned true by the time the task runs.
                            Logger.getLogger(this.getClass().getName()).log(
                                Level.WARNING, "Failed to enter stage after profile reload.", e);
                        }
                    }
                }
            });
            
            // True means the profile was accepted and its state scheduled, not that the stage was
            // entered successfully.
            return true;
        }
        return false;
    }

    @Override
    public boolean isLicensed() {
        // Licensing is checked under the fixed product name "Structure Checker".
        return LicenseManager.isLicensed("Structure Checker");
    }
    
    @Override
    protected StructureCheckerState createState() {
        return new StructureCheckerState();
    }
    
    /**
     * Application entry point.
     * 
     * @param args command line arguments - currently unused
     */
    public static void main(final String[] args) {
        // The global license environment is set first, before any window or license check is
        // created.
        LicenseHandler.getInstance().setGlobalLicenseEnvironment("BeldeTiaGUILicenseEnvironment");
        OSXHelper.setMenuName("Structure Checker");
        SplashScreenUtils.showSplashScreen(
            SplashScreenUtils.Product.Structure_Checker,
            StructureCheckerWizard.class.getResource(
            "/com/beldetia/alchemist/structurechecker/resources/structure_checker.png"));
        
        // The wizard is built on a single worker thread rather than the calling thread. shutdown
        // lets the queued task finish and accepts no new ones, so main returns at once.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {
            public void run() {
                try {
                    UIHelper.setLookAndFeel();
                    StructureCheckerWizard application = new StructureCheckerWizard();
                    OSXHelper.enableFullScreenMode(application.getApplicationFrame());
                    application.setVisible(true);
                } finally {
                    // The splash is disposed in finally so that it closes even if setting the look
                    // and feel or building the wizard throws.
                    MarvinSplashScreen.disposeSplash();
                }
            }
        });
        service.shutdown();
    }
}
