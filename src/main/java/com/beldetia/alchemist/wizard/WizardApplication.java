/*
 * Builds the Swing shell of a wizard application around a flow control of stages sharing one state
 * model of type T. The constructor creates the feature objects and, by reflection, an optional
 * profile editor, and initialize (run once, from the first setVisible(true)) registers the
 * features, prepares the "Last Used" and "Blank" profiles and listens to the flow control. Each
 * flow control event can clear the notifications, store the current state in the "Last Used"
 * profile and refresh the back, next and finish actions. Docks, buttons and panels are built
 * lazily on first access, and dispose stores the state as "Last Used" before the parent shuts
 * down. Subclasses supply the state model, profile activation, the progress stage and the
 * licensing check.
 */
package com.beldetia.alchemist.wizard;

import com.beldetia.alchemist.configbuilder.actions.ConfigBuilderActionConfigurer;
import com.beldetia.alchemist.configbuilder.feature.ConfigBuilderSupport;
import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.framework.application.Feature;
import com.beldetia.alchemist.framework.features.actionsupport.ActionProvider;
import com.beldetia.alchemist.framework.features.actionsupport.ActionSupport;
import com.beldetia.alchemist.framework.features.actionsupport.DefaultActionConfigurer;
import com.beldetia.alchemist.framework.features.actionsupport.DefaultActionProvider;
import com.beldetia.alchemist.framework.features.appabout.AppAbout;
import com.beldetia.alchemist.framework.features.apphelp.AppHelp;
import com.beldetia.alchemist.framework.features.customizer.Customizer;
import com.beldetia.alchemist.framework.features.filesupport.FileSupport;
import com.beldetia.alchemist.framework.features.persistence.Persistence;
import com.beldetia.alchemist.framework.features.profile.ProfileEditor;
import com.beldetia.alchemist.framework.features.profile.ProfileSupport;
import com.beldetia.alchemist.framework.features.workflow.FlowControl;
import com.beldetia.alchemist.framework.features.workflow.SimpleFlowControl;
import com.beldetia.alchemist.framework.features.workflow.Stage;
import com.beldetia.alchemist.framework.features.workflow.Workflow;
import com.beldetia.alchemist.framework.features.workflow.ui.SimpleFlowControlComponent;
import com.beldetia.alchemist.framework.features.workflow.ui.SlideTransition;
import com.beldetia.alchemist.framework.notifications.NotificationStyle;
import com.beldetia.alchemist.framework.notifications.NotificationsPanel;
import com.beldetia.alchemist.utils.UIHelper;
import com.beldetia.alchemist.wizard.stages.AbstractProgressStage;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * This is the core class containing the parts needed for a wizard application.
 * This is an abstract class, any implementation should be done in a subclass.
 */
public abstract class WizardApplication<T> extends Application {

    /**
     * Logged with every kind of failure while the profile editor is created by reflection.
     */
    private static final String PROFILE_EDITOR_CREATION_FAILED = 
            "Failed to create Profile Editor instance.";

    //Action keys
    static final String PROFILES = "profiles";
    /**
     * Keys passed to getActionSupport().getAction(...) to look up the actions defined by the
     * action providers.
     */
    static final String FINISH = "finish";
    static final String BACK = "back";
    static final String NEXT = "next";
    static final String PREFERENCES = "preferences";
    static final String HELP = "help";
    static final String LICENSE_MANAGER = "licensemanager";
    static final String ABOUT = "about";
    static final String EXIT = "exit";
    //Assistant components
    
    private NotificationsPanel notificationsPanel = null;
    /**
     * Built on first call of their getters and null until then.
     */
    private JButton backButton = null;
    private JButton nextButton = null;
    private JButton preferencesButton = null;
    private JPanel navigationPanel  = null;
    /**
     * Set in dispose just before super.dispose(), so removeFeature lets the core features go only
     * during shutdown.
     */
    private boolean disposing = false;
    private final Persistence persistence;
    private final ProfileSupport profileSupport;
    private final Customizer customizer;
    private final FileSupport fileSupport;
    private final ActionSupport actionSupport;
    private final Workflow<T> workflow;
    private final AppHelp appHelp;
    private final AppAbout appAbout;
    private final ConfigBuilderSupport configBuilderSupport;
    /**
     * Makes initialize run its body only once, even if setVisible(true) is called repeatedly.
     */
    private boolean initialized = false;
    /**
     * Set by loadDefaultProfile after activation; until then stage changes do not overwrite the
     * "Last Used" profile.
     */
    private boolean defaultProfileLoaded = false;
    private FlowControl<T> flowControl = null;
    /**
     * Null when no editor class was given or when its creation failed.
     */
    private final WizardProfileEditor<? extends WizardProfile<T>> profileEditor;

    /**
     * The constructor.
     */
    protected WizardApplication() {
        // Passing null skips the reflective creation, so getProfileEditor() returns null.
        this(null);
    }

    /**
     * The constructor.
     *
     * @param profileEditorClass
     * it should have a constructor that accepts one parameter for the
     * application
     */
    protected WizardApplication(
            Class<? extends WizardProfileEditor<? extends WizardProfile<T>>> profileEditorClass) {
        // Features are created here but only registered with addFeature in initialize.
        persistence = new Persistence(this);
        profileSupport = new ProfileSupport(this);
        customizer = new Customizer(this, WizardApplication.class.getResourceAsStream("/com/beldetia/alchemist/wizard/wizardapplication.properties"));
        fileSupport = new FileSupport(this);
        // Three providers, each reading action definitions from an XML resource; the second and
        // third configure ConfigBuilder actions, keyed by the Stage and ProfileEditor class names
        // respectively.
        ActionProvider[] actionProviders = {
            new DefaultActionProvider(
                    "/com/beldetia/alchemist/wizard/wizardapplication-actions.xml",
                    new DefaultActionConfigurer(this)),
            new DefaultActionProvider(
            "/com/beldetia/alchemist/wizard/configbuilder-actions.xml",
            new ConfigBuilderActionConfigurer(this, Stage.class.getName())),
            new DefaultActionProvider(
                    "/com/beldetia/alchemist/wizard/profile-configbuilder-actions.xml",
                    new ConfigBuilderActionConfigurer(this, ProfileEditor.class.getName()))
        };
        actionSupport = new ActionSupport(this, actionProviders);
        workflow = new Workflow<T>(this);
        appHelp = new AppHelp(this);
        appAbout = new AppAbout(this);
        configBuilderSupport = new ConfigBuilderSupport(this);
        WizardProfileEditor<? extends WizardProfile<T>> tempProfileEditor = null;
        if (profileEditorClass != null) {
            try {
                // getConstructor needs a public constructor whose single parameter type is exactly
                // WizardApplication; one declared with a subclass type is not found and ends in
                // NoSuchMethodException.
                tempProfileEditor = profileEditorClass.getConstructor(WizardApplication.class).newInstance(this);
            } catch (IllegalArgumentException e) {
                // Each failure is only logged at WARNING level; construction goes on with a null
                // editor.
                Logger.getLogger(getClass().getName()).log(Level.WARNING, PROFILE_EDITOR_CREATION_FAILED, e);
            } catch (SecurityException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, PROFILE_EDITOR_CREATION_FAILED, e);
            } catch (InstantiationException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, PROFILE_EDITOR_CREATION_FAILED, e);
            } catch (IllegalAccessException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, PROFILE_EDITOR_CREATION_FAILED, e);
            } catch (InvocationTargetException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, PROFILE_EDITOR_CREATION_FAILED, e);
            } catch (NoSuchMethodException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, PROFILE_EDITOR_CREATION_FAILED, e);
            } catch (ClassCastException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, PROFILE_EDITOR_CREATION_FAILED, e);
            }
        }
        // Assigned once after the try block because the field is final.
        profileEditor = tempProfileEditor;
    }

    /**
     * Initializes the application.
     */
    protected void initialize() {
        if (!initialized) {
            initialized = true;
            // Features are registered in this order before any profile or action is used below.
            addFeature(persistence);
            addFeature(profileSupport);
            addFeature(customizer);
            addFeature(appHelp);
            addFeature(appAbout);
            addFeature(fileSupport);
            addFeature(actionSupport);
            addFeature(workflow);
            addFeature(configBuilderSupport);
            // Reuses the stored "Last Used" profile if there is one, otherwise asks the profile
            // editor for a new one.
            WizardProfile<T> lastUsedProfile = (WizardProfile<T>) getProfileSupport().getProfile("Last Used");
            if (lastUsedProfile == null) {
                lastUsedProfile = (WizardProfile<T>)getProfileEditor().createProfile("Last Used");
            }
            WizardProfile.convertToLastUsedProfile(lastUsedProfile);
            T lastUsedState = lastUsedProfile.getWorkflowState();
            // A profile without a workflow state gets a fresh model from createState, so the
            // stored profile always carries a state.
            if (lastUsedState == null) {
                lastUsedState = createState();
                lastUsedProfile.setWorkflowState(lastUsedState);
            }
            // Both profiles are added on every start; "Blank" is always newly created by the
            // editor.
            getProfileSupport().addProfile("Last Used", lastUsedProfile);
            getProfileSupport().addProfile("Blank", WizardProfile.convertToBlankProfile(getProfileEditor().createProfile("Blank")));
            if (getProperty("description") == null) {
                try {
                    // The description is filled in by reflection: the named class is loaded and
                    // its static getCopyrightHTML is invoked; any exception, including a missing
                    // class, is swallowed.
                    Class helper = Class.forName("com.beldetia.alchemist.marvin.utils.DescriptionHelper");
                    Method method = helper.getMethod("getCopyrightHTML");
                    setProperty("description", method.invoke(null));
                } catch (Exception e) {
                    // the description helper is optional; the description stays unset
                }
            }
            // Connect features to the exit action
            setExitAction(getActionSupport().getAction(EXIT));
            // Added before the flow control is handed to the workflow in the lines below.
            getFlowControl().addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // True while the flow control has no current stage yet.
                    boolean init = getFlowControl().getCurrentStage() == null;
                    // Notifications are cleared on every stage change, and when
                    // "notificationsUpdating" changes to Boolean true.
                    if ("currentStage".equals(evt.getPropertyName())
                            || ("notificationsUpdating".equals(evt.getPropertyName()) && evt.getNewValue() instanceof Boolean && (Boolean) evt.getNewValue())) {
                        getNotificationsPanel().clearAllNotifications();
                    }
                    // Stage changes made while the default profile is being activated are not
                    // saved, because defaultProfileLoaded is only set afterwards; later changes
                    // store the state and save all profiles.
                    if (!init && defaultProfileLoaded && "currentStage".equals(evt.getPropertyName())) {
                        WizardProfile<T> profile = (WizardProfile<T>) getProfileSupport().getProfile("Last Used");
                        profile.setWorkflowState(getFlowControl().getState());
                        getProfileSupport().saveProfiles();
                    }
                    // Runs for every property event, not only the two handled above.
                    updateNavigationActions();
                }
            });
            // The flow control is created lazily here if nothing has requested it yet.
            getWorkflow().setFlowControl(getFlowControl());
            getWorkflow().setTranstitionAnimation(new SlideTransition());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Container getNorthDock() {
        // Built once, holding the flow control component that displays the stages.
        if (northDock == null) {
            SimpleFlowControlComponent flowControlComponent = new SimpleFlowControlComponent(getFlowControl());
            flowControlComponent.setName("flowcontrolcomponent");
            northDock = new JPanel(new BorderLayout());
            northDock.add(flowControlComponent, BorderLayout.CENTER);
            northDock.setName("NORTHDOCK");
        }
        return northDock;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Container getSouthDock() {
        // The navigation panel goes into the CENTER area (the default for add without constraints)
        // and the notifications sit above it.
        if (southDock == null) {
            southDock = new JPanel(new BorderLayout());
            southDock.add(getNavigationPanel());
            southDock.add(getNotificationsPanel(), BorderLayout.NORTH);
        }
        return southDock;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // A new profile is created instead of reusing the stored one; it receives the current
        // state and replaces "Last Used".
        WizardProfile<T> profile = (WizardProfile<T>) getProfileEditor().createProfile("Last Used");
        profile.setWorkflowState(getFlowControl().getState());
        WizardProfile.convertToLastUsedProfile(profile);
        profileSupport.addProfile("Last Used", profile);
        // Must be set before super.dispose() so that removeFeature no longer refuses the core
        // features.
        disposing = true;
        super.dispose();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeFeature(Class<? extends Feature> featureClass) throws IllegalArgumentException {
        // Outside of dispose, removal of these eight feature classes is refused with false;
        // ConfigBuilderSupport is not in the list and can be removed at any time.
        if (!disposing && (Persistence.class.equals(featureClass)
                || ProfileSupport.class.equals(featureClass)
                || Customizer.class.equals(featureClass)
                || FileSupport.class.equals(featureClass)
                || ActionSupport.class.equals(featureClass)
                || Workflow.class.equals(featureClass)
                || AppHelp.class.equals(featureClass)
                || AppAbout.class.equals(featureClass))) {
            return false;
        }
        return super.removeFeature(featureClass);
    }

    public void showPreferences() {
        // The popup comes from the PREFERENCES action group; a null popup means nothing is shown.
        JPopupMenu popup = getActionSupport().createPopupMenu(PREFERENCES);
        if (popup != null) {
            Component[] components = popup.getComponents();
            for (int i = 0; i < components.length; i++) {
                // The first item named "profiles" (any case) is replaced at the same position by a
                // newly built profile menu, so the list matches the current profiles.
                if ("profiles".equalsIgnoreCase(components[i].getName())) {
                    popup.remove(components[i]);
                    popup.insert(getProfileMenu(), i);
                    break;
                }
            }
            Dimension preferredSize = popup.getPreferredSize();
            // A y of 1 minus the popup height opens it above the south pane; for a height of 120
            // the popup is shown at y = -119, aligned with the preferences button's x.
            popup.show(getSouthPane(), getPreferencesButton().getLocation().x, 1 - preferredSize.height);
        }
    }

    /**
     * Returns the feature providing consistent results between multiple runs.
     * @return
     * the feature
     */
    public Persistence getPersistence() {
        return persistence;
    }

    /**
     * Returns the feature managing profiles.
     * @return
     * the feature
     */
    public ProfileSupport getProfileSupport() {
        return profileSupport;
    }

    /**
     * Returns the feature displaying about informations.
     * @return
     * the feature
     */
    public AppAbout getAppAbout() {
        return appAbout;
    }

    /**
     * Returns the feature handling online and html help.
     * @return
     * the feature
     */
    public AppHelp getAppHelp() {
        return appHelp;
    }

    /**
     * Returns the feature managing the preference dialog.
     * @return
     * the feature
     */
    public Customizer getCustomizer() {
        return customizer;
    }

    /**
     * Returns the feature managing file access.
     * @return
     * the feature
     */
    public FileSupport getFileSupport() {
        return fileSupport;
    }

    /**
     * Returns the feature creating actions and action menus for this application.
     * @return
     * the feature
     */
    public ActionSupport getActionSupport() {
        return actionSupport;
    }

    /**
     * Returns the feature managing the interaction with a specific flow control.
     * @return
     * the feature
     */
    public Workflow<T> getWorkflow() {
        return workflow;
    }

    /**
     * Returns the feature managing the interaction with ConfigBuilder profiles.
     * @return
     * the feature
     */
    public ConfigBuilderSupport getConfigBuilderSupport() {
        return configBuilderSupport;
    }

    /**
     * Gets ConfigBuilder profile editor.
     *
     * @return the ConfigBuilder profile editor
     */
    public WizardProfileEditor<? extends WizardProfile<T>> getProfileEditor() {
        return profileEditor;
    }

    /**
     * Updates the enabled states of the buttons.
     */
    protected void updateNavigationActions() {
        // Back and next are enabled only when the flow control allows moving to the previous or
        // next stage.
        getActionSupport().getAction(BACK).setEnabled(
                getFlowControl().isLegalTransition(getFlowControl().getCurrentStage(), getFlowControl().getPreviousStage()));
        getActionSupport().getAction(NEXT).setEnabled(
                getFlowControl().isLegalTransition(getFlowControl().getCurrentStage(), getFlowControl().getNextStage()));
        // Finish needs a license, the last stage being current and valid, and the progress stage
        // not being in the Progress state.
        getActionSupport().getAction(FINISH).setEnabled(isLicensed() && getFlowControl().getCurrentStage() == getFlowControl().getLastStage()
                && getFlowControl().getCurrentStage().isValid()
                && !AbstractProgressStage.ProgressState.Progress.equals(getProgressStage().getProgressState()));
        // On the last stage the next button takes the finish action unless progress is running, in
        // which case it keeps its current action; the identity checks avoid resetting an action
        // that is already set.
        if (getFlowControl().getCurrentStage() == getFlowControl().getLastStage()) {
            if (!AbstractProgressStage.ProgressState.Progress.equals(getProgressStage().getProgressState())
                    && getNextButton().getAction() != getActionSupport().getAction(FINISH)) {
                getNextButton().setAction(getActionSupport().getAction(FINISH));
            }
        } else {
            if (getNextButton().getAction() != getActionSupport().getAction(NEXT)) {
                getNextButton().setAction(getActionSupport().getAction(NEXT));
            }
        }
    }

    /**
     * Gets panel.
     *
     * @return the panel
     */
    protected JPanel getNavigationPanel() {
        if (navigationPanel == null) {
            // Columns: 1 minimal, 2 preferences button, 3 growing filler, 4 back button, 5 a 2dlu
            // gap, 6 next button; grouping columns 4 and 6 gives back and next equal widths.
            FormLayout layout = new FormLayout("min, pref, fill:min:grow, pref, 2dlu, pref", "min");
            layout.setColumnGroups(new int[][]{{4, 6}});
            navigationPanel = new JPanel(layout);
            navigationPanel.setName("navigationpanel");
            CellConstraints cc = new CellConstraints();
            navigationPanel.add(getPreferencesButton(), cc.xy(2, 1));
            navigationPanel.add(getBackButton(), cc.xy(4, 1));
            navigationPanel.add(getNextButton(), cc.xy(6, 1));
        }
        return navigationPanel;
    }

    /**
     * Gets panel.
     *
     * @return the panel
     */
    protected NotificationsPanel getNotificationsPanel() {
        if (notificationsPanel == null) {
            notificationsPanel = new NotificationsPanel();
            // Only the "South" notification area is styled; every notification gets 5-pixel
            // padding and a light yellow background by default.
            notificationsPanel.getNotificationArea("South").setBackground(UIHelper.getInfoBackgroundColor());
            notificationsPanel.getNotificationArea("South").setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
            notificationsPanel.setDefaultNotificationStyle(
                    new NotificationStyle.Builder().border(BorderFactory.createEmptyBorder(5, 5, 5, 5)).background(new Color(242, 242, 189)).build());
        }
        return notificationsPanel;
    }

    /**
     * Returns the button to show preferences.
     * @return
     * the button
     */
    protected JButton getPreferencesButton() {
        if (preferencesButton == null) {
            // The button takes its label and behaviour from the PREFERENCES action.
            preferencesButton = new JButton(getActionSupport().getAction(PREFERENCES));
        }
        return preferencesButton;
    }

    /**
     * Gets next button.
     *
     * @return the next button
     */
    protected JButton getNextButton() {
        if (nextButton == null) {
            nextButton = new JButton(getActionSupport().getAction(NEXT));
            // The names set on components here and below let them be located by name.
            nextButton.setName("nextbutton");
        }
        return nextButton;
    }

    /**
     * Gets back button.
     *
     * @return the back button
     */
    protected JButton getBackButton() {
        if (backButton == null) {
            backButton = new JButton(getActionSupport().getAction(BACK));
            backButton.setName("backbutton");
        }
        return backButton;
    }

    /**
     * Returns the flow control for this application.
     *
     * @return the flowcontrol
     */
    public FlowControl<T> getFlowControl() {
        if (flowControl == null) {
            // Created on first request with a fresh state from createState, whichever caller asks
            // first.
            flowControl = new SimpleFlowControl<T>(createState());
        }
        return flowControl;
    }

    /**
     * Loads the default profile.
     */
    protected void loadDefaultProfile() {
        // Falls back to "Blank" when no default profile name is set.
        String defaultProfileName = getProfileSupport().getDefaultProfileName();
        if (defaultProfileName != null) {
            activateProfile((WizardProfile<T>) getProfileSupport().getProfile(defaultProfileName));
        } else {
            activateProfile((WizardProfile<T>) getProfileSupport().getProfile("Blank"));
        }
        // Set whether or not activateProfile succeeded.
        defaultProfileLoaded = true;
    }

    /**
     * Returns a menu listing the profiles and the profile management action.
     *
     * @return the menu
     */
    protected JMenu getProfileMenu() {
        JMenu menu = new JMenu("Profiles...");
        // Entries that are not WizardProfile instances are skipped.
        List<WizardProfile<T>> profiles = new ArrayList<WizardProfile<T>>(getProfileSupport().getProfiles().size());
        for (Object o : getProfileSupport().getProfiles()) {
            if (o instanceof WizardProfile) {
                profiles.add((WizardProfile<T>) o);
            }
        }
        // Case-insensitive order by name with null names last; for example "beta", null, "Alpha"
        // become "Alpha", "beta", null.
        Collections.sort(profiles, new Comparator<WizardProfile<?>>() {

            @Override
            public int compare(WizardProfile<?> o1, WizardProfile<?> o2) {
                if (o1.getName() == null) {
                    return o2.getName() == null ? 0 : 1;
                } else if (o2.getName() == null) {
                    return -1;
                } else {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            }
        });
        for (final WizardProfile<T> profile : profiles) {
            String name = profile.getName();
            String defaultProfileName = getProfileSupport().getDefaultProfileName();
            // Same "Blank" fallback as in loadDefaultProfile, so the profile that would load by
            // default is the one marked.
            if (defaultProfileName == null) {
                defaultProfileName = "Blank";
            }
            // Profiles without a name get no menu item.
            if (name != null) {
                if (name.equals(defaultProfileName)) {
                    // The default profile's label is wrapped in HTML to show it in bold.
                    StringBuilder builder = new StringBuilder("<html><b>");
                    builder.append(name);
                    builder.append("</b></html>");
                    name = builder.toString();
                }
                menu.add(new AbstractAction(name) {

                    private static final long serialVersionUID = -8155070999552603972L;

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // A failed activation is reported to the user in a warning dialog.
                        if (!activateProfile(profile)) {
                            JOptionPane.showMessageDialog(getApplicationFrame(), "Failed to load the specified profile", "Profile error", JOptionPane.WARNING_MESSAGE);
                        }
                    }
                });
            }
        }
        // The separator appears only when at least one profile item was added; the profile
        // management action is always appended.
        if (menu.getMenuComponentCount() > 0) {
            menu.add(new JSeparator());
        }
        menu.add(getActionSupport().getAction(PROFILES));
        return menu;
    }

    @Override
    public void setVisible(boolean visible) {
        // Initialization happens lazily on the first request to show the window; hiding never
        // triggers it.
        if (visible && !initialized) {
            initialize();
        }
        super.setVisible(visible);
    }

    /**
     * Creates the model for the state of the application.
     *
     * @return the model
     */
    protected abstract T createState();

    /**
     * Activates the specified profile in this application.
     *
     * @param profile
     * the profile
     * @return
     * true if the profile could be activated successfully
     */
    protected abstract boolean activateProfile(WizardProfile<T> profile);

    /**
     * Its progress state decides whether finish is enabled and whether the next button switches to
     * finish.
     */
    public abstract AbstractProgressStage<T> getProgressStage();

    /**
     * Gates the finish action in updateNavigationActions.
     */
    public abstract boolean isLicensed();
}
