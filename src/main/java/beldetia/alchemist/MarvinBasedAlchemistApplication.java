/*
 * Extends the base application with a menu bar, toolbars and docking built from a GUI
 * configuration file on the system classpath, and with helpers that enable or disable actions by
 * ID. setMenuResources creates the GUIModule that the toolbar and action helpers read; until it
 * succeeds, most of them do nothing or return null. Each configured action is given this
 * application instance, which lets LicenseManagerAction open the lazily built license dialog.
 * Opening that dialog disables the application, and its close action hides it and calls
 * licenseManagerClosed. File filter methods delegate to the Marvin-aware chooser.
 */
package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistFileChooserForMarvin;
import beldetia.alchemist.utils.AlchemistInnerDialog;
import beldetia.alchemist.utils.filefilters.XMLFileFilter;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.license.LicenseManagerGUI;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.marvin.uif.action.support.BundleBasedConfigurer;
import beldetia.marvin.uif.aloe.AloeDockHandler;
import beldetia.marvin.uif.builder.DefaultModuleConfiguration;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.Configurer;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.util.Environment;

import java.awt.Container;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileFilter;

/**
 * Alchemist application with Marvin based menus, toolbars and license manager
 *
 */
public class MarvinBasedAlchemistApplication extends AlchemistApplication {

    /**
     * The handler finds its application through the "AlchemistApplication_AppInstance" value that
     * DefaultActionConfigurer puts on each configured action. If that value is missing or is not a
     * MarvinBasedAlchemistApplication, the action does nothing.
     */
    public static class LicenseManagerAction extends AbstractAction {
        private static final long serialVersionUID = 3222854582920316186L;

        public static final String ACTION_ID = "licenseManager";

        public void actionPerformed(ActionEvent e) {
            AlchemistApplication app = (AlchemistApplication) getValue("AlchemistApplication_AppInstance");
            if(app instanceof MarvinBasedAlchemistApplication) {
                ((MarvinBasedAlchemistApplication)app).licenseManagerActionHandler();
            }
        }
    }

    /**
     * Stays null until setMenuResources finds and parses a configuration, and the action and
     * toolbar helpers check for that null.
     */
    private GUIModule guiModule = null;
    /**
     * Replaced each time setMenuResources loads a configuration successfully.
     */
    protected AloeDockHandler dockHandler = null;

    // components
    private AlchemistInnerDialog licenseDialog = null;

    /**
     * The dialog uses this one action both for its button and as its close action, so either path
     * hides the dialog and calls licenseManagerClosed.
     */
    protected final AbstractAction LICENSE_MANAGER_CLOSE_ACTION = new AbstractAction("Close") {
        public void actionPerformed(ActionEvent e) {
            getLicenseDialog().setVisible(false);
            licenseManagerClosed();
        }
    };

    /**
     * Stamps every configured action with the application under the key that LicenseManagerAction
     * reads. Toggle actions also get their listener initialized at configure time.
     */
    public static class DefaultActionConfigurer implements Configurer {

        private final AlchemistApplication instance;

        public DefaultActionConfigurer(AlchemistApplication instance) {
            this.instance = instance;
        }

        @Override
        public void configure(Object action) {
            ((Action) action).putValue("AlchemistApplication_AppInstance", instance);
            if (action instanceof AlchemistToggleAction) {
                ((AlchemistToggleAction) action).initializeListener();
            }
        }
    }

    public MarvinBasedAlchemistApplication() {
        init();
    }

    /**
     * Creates a new MarvinBasedAlchemistApplication.
     *
     * @param appTitle     name of the application
     * @param image        icon of the application
     * @param contentPane
     */
    public MarvinBasedAlchemistApplication(String appTitle, Image image, Container contentPane) {
        super(appTitle, image, contentPane);
        init();
    }

    /**
     * Creates a new MarvinBasedAlchemistApplication.
     *
     * @param appTitle     name of the application
     * @param image        icon of the application
     */
    public MarvinBasedAlchemistApplication(String appTitle, Image image) {
        super(appTitle, image);
        init();
    }

    /**
     * Creates a new MarvinBasedAlchemistApplication.
     *
     * @param appTitle name of the application
     */
    public MarvinBasedAlchemistApplication(String appTitle) {
        super(appTitle);
        init();
    }

    /**
     * Any exception from creating the Marvin-aware chooser is swallowed so that construction still
     * completes; fileChooser then keeps whatever value it had before.
     */
    private void init() {
        try {
            fileChooser = new AlchemistFileChooserForMarvin();
        } catch (Exception e) {
            // fine, just no file chooser
        }
    }

    /**
     * Built on the first call only, so the license GUI panel is created once and then reused. The
     * dialog is 50 pixels smaller than the minimum window in each dimension, for example 750 by
     * 550 for an 800 by 600 minimum, and it is centered.
     */
    protected AlchemistInnerDialog getLicenseDialog() {
        if (licenseDialog == null) {
            licenseDialog = AlchemistInnerDialog.createCustomBox(
                    "BeldeTia License Manager",
                    new LicenseManagerGUI().createContentPanel(),
                    new Action[] {LICENSE_MANAGER_CLOSE_ACTION});
            licenseDialog.setCloseAction(LICENSE_MANAGER_CLOSE_ACTION);
            licenseDialog.setVisible(false);
            addInnerDialog(licenseDialog);
            licenseDialog.setSize(getMinimumWindowWidth() - 50, getMinimumWindowHeight() - 50);
            AlchemistInnerDialog.setCentered(licenseDialog);
        }
        return licenseDialog;
    }


    /**
     * Maps the last save filter to a format name: a Mol filter gives its own format, the XML
     * filter gives "xml", and no filter or any other filter gives null.
     */
    protected String getSaveFilterFormat() {
        String filterFormat = null;
        FileFilter lastSaveFileFilter = getSaveFilter();
        if (lastSaveFileFilter != null) {
            if (lastSaveFileFilter instanceof MolFileFilter) {
                filterFormat = ((MolFileFilter) lastSaveFileFilter).getFormat();
            } else if (lastSaveFileFilter instanceof XMLFileFilter) {
                filterFormat = "xml";
            }
        }
        return filterFormat;
    }

    /**
     * A null configurer makes the full overload install DefaultActionConfigurer.
     */
    protected void setMenuResources(String configPath, String bundleBaseName) {
        setMenuResources(configPath, bundleBaseName, null);
    }

    /**
     * A null bundle name means no BundleBasedConfigurer is added.
     */
    protected void setMenuResources(String configPath) {
        setMenuResources(configPath, null);
    }

    protected JToolBar getToolbar(String toolbarId) {
        if (getGuiModule() != null) {
            return getGuiModule().getToolBar(toolbarId);
        }
        return null;
    }

    protected void setMenuResources(String configPath, String bundleBaseName, Configurer configurer) {
        try {
            // The path is looked up through the system class loader, so it is classpath-relative
            // with no leading slash. If the path is not found, the method returns without any
            // error or menu change.
            URL configUrl = ClassLoader.getSystemResource(configPath);
            if (configUrl != null) {
                InputStream stream = configUrl.openStream();
                try {
                    setGuiModule(new GUIModule(new DefaultModuleConfiguration(stream)));
                    // A custom configurer replaces the default one, so it must store the
                    // application instance itself for LicenseManagerAction to work.
                    if (configurer != null) {
                        getGuiModule().addConfigurer(configurer);
                    } else {
                        getGuiModule().addConfigurer(new DefaultActionConfigurer(this));
                    }
                    if (bundleBaseName != null) {
                        getGuiModule().getActions().addConfigurer(new BundleBasedConfigurer(ResourceBundle.getBundle(bundleBaseName)));
                    }

                    // The old menu bar is removed before the new one is added, so repeated calls
                    // leave only one bar in the North position.
                    if (mainMenuBar != null) {
                        getEnabledLayerPanel().remove(mainMenuBar);
                    }
                    mainMenuBar = getGuiModule().getMenuBar();
                    if (mainMenuBar != null) {
                        mainMenuBar.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
                        getEnabledLayerPanel().add(mainMenuBar, "North");
                    }

                    // The dock handler is tied to the new module, and its root pane is redirected
                    // to the suspendable content panel.
                    dockHandler = new AloeDockHandler(getApplicationFrame().getRootPane(), getDockPane(), getGuiModule(), false);
                    dockHandler.setRootPane(getSuspendableContentPanel());
                    getGuiModule().bindComponent(getEnabledLayerPanel());

                    // restoring toolbar visibility from the application state, in row and index order
                    List<String> idList = new ArrayList<String>(Arrays.asList(getGuiModule().getToolBarIDs()));

                    final GUIRegistry registry = getGuiModule().getGUIRegistry();
                    // Orders toolbars by row and then by index within the row, so they are
                    // restored in layout order. For example, row 0 index 2 comes before row 1
                    // index 0.
                    Collections.sort(idList, new Comparator<String>() {
                        public int compare(String o1, String o2) {
                            int value = registry.getToolBar(o1).getRow() - registry.getToolBar(o2).getRow();
                            if (value == 0) {
                                return registry.getToolBar(o1).getIndex()-registry.getToolBar(o2).getIndex();
                            } else {
                                return value;
                            }
                        }
                    });
                    // A missing state property means the toolbar is visible; a stored value must
                    // be a Boolean, or the cast throws.
                    for(String id: idList) {
                        setToolbarVisible(
                            id,
                            (getApplicationState().getProperty("AlchemistApplication_" + id + "Visible") == null)
                                ? true
                                : ((Boolean) getApplicationState().getProperty("AlchemistApplication_" + id + "Visible")).booleanValue());
                    }

                } finally {
                    // The stream is closed even when module creation or configuration throws.
                    stream.close();
                }
            }
        } catch (IOException e) {
            // Errors are shown in a dialog rather than rethrown, so a failure part way through can
            // leave a new module with the menus or docking only partly set up.
            AlchemistErrorDialog.showError(getApplicationFrame(), "Error while initializing menus", e);
        } catch (ConfigurationException e) {
            AlchemistErrorDialog.showError(getApplicationFrame(), "Error while initializing menus", e);
        }
    }

    /**
     * Unknown action IDs are ignored silently, as is a call made before any module exists.
     */
    protected void setActionEnabled(String actionID, boolean enabled) {
        if (getGuiModule() != null) {
            Action action = getGuiModule().getActions().getAction(actionID);
            if (action != null) {
                action.setEnabled(enabled);
            }
        }
    }

    protected void setActionsEnabled(String[] actionIDs, boolean enabled) {
        if (getGuiModule() != null) {
            for (int i = 0; i < actionIDs.length; i++) {
                setActionEnabled(actionIDs[i], enabled);
            }
        }
    }

    /**
     * The flags are paired with the IDs by index, so the enabled array must be at least as long as
     * actionIDs.
     */
    protected void setActionsEnabled(String[] actionIDs, boolean[] enabled) {
        if (getGuiModule() != null) {
            for (int i = 0; i < actionIDs.length; i++) {
                setActionEnabled(actionIDs[i], enabled[i]);
            }
        }
    }

    /**
     * The application stays disabled until the dialog's close action runs licenseManagerClosed.
     */
    protected void licenseManagerActionHandler() {
        getLicenseDialog().setVisible(true);
        setEnabled(false);
    }


    /**
     * Unlike the setters, this method has no guard, so it needs a loaded module and an existing
     * action for every ID.
     */
    protected boolean[] isActionsEnabled(String[] actionIDs) {
        boolean[] values = new boolean[actionIDs.length];
        for (int i = 0; i < actionIDs.length; i++) {
            values[i] = getGuiModule().getActions().getAction(actionIDs[i]).isEnabled();
        }

        return values;
    }

    /**
     * Returns a default array of file filters suitable for alchemist file chooser
     * @return a default array of file filters
     */
    protected FileFilter[] getOpenFileFilters() {
        return AlchemistFileChooserForMarvin.getDefaultOpenFileFilters();
    }

    /**
     * Just invokes getOpenFileFilters()
     */
    protected FileFilter[] getOpenFileFilters(String context) {
        // The context is ignored, so every context gets the default open filters.
        return getOpenFileFilters();
    }

    /**
     * Returns a default array of file filters suitable for alchemist file chooser
     * @return a default array of file filters
     */
    protected FileFilter[] getSaveFileFilters() {
        return AlchemistFileChooserForMarvin.getDefaultSaveFileFilters();
    }

    /**
     * Just invokes getSaveFileFilters()
     */
    protected FileFilter[] getSaveFileFilters(String context) {
        // The context is ignored here as well, so every context gets the default save filters.
        return getSaveFileFilters();
    }

    /**
     * Disables the Marvin skin and sets the look and feel for the application
     */
    public static void setLookAndFeel() {
        // The Marvin skin is turned off before the base class applies its look and feel.
        Environment.setSkinEnabled(false);
        AlchemistApplication.setLookAndFeel();
    }

    public void setGuiModule(GUIModule guiModule) {
        this.guiModule = guiModule;
    }

    public GUIModule getGuiModule() {
        return guiModule;
    }
}
