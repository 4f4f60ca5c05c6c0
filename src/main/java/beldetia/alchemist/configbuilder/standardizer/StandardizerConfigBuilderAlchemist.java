/*
 * Runs a Swing desktop editor for Standardizer configuration XML files, built on the
 * MarvinBasedAlchemistApplication frame. The frame puts a toolbar above a ConfigBuilderPanel,
 * which is built once from a profile read at startup; the profile is written back on exit. Open
 * and save each run on a background thread that disables the content, moves data between the panel
 * and a file through the Standardizer reader or writer, then re-enables it. Startup goes through
 * createAndShowGUI on the Event-Dispatching Thread, reached from either main or launch.
 */
package beldetia.alchemist.configbuilder.standardizer;

import beldetia.alchemist.AlchemistProfile;
import beldetia.alchemist.MarvinBasedAlchemistApplication;
import beldetia.alchemist.configbuilder.AbstractConfigurationReader;
import beldetia.alchemist.configbuilder.AbstractConfigurationWriter;
import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanelFactory;
import beldetia.alchemist.configbuilder.ConfigElementFactory;
import beldetia.alchemist.utils.AboutDialogFactory;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.license.LicenseHandler;
import beldetia.util.DotfileUtil;

import com.beldetia.version.VersionInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * An application to edit a Standardizer configuration file.
 */
public class StandardizerConfigBuilderAlchemist extends MarvinBasedAlchemistApplication implements AlchemistLaunchable {
	private static final String APPLICATION_TITLE = "Standardizer Editor " + VersionInfo.getVersion();

	private static final String SAVE_FILE_CHOOSER_TITLE = "Save Standardizer Configuration File";
	private static final String OPEN_FILE_CHOOSER_TITLE = "Open Standardizer Configuration File";

	private static final FileFilter[] FILE_FILTERS =
    	new FileFilter[] {new FileNameExtensionFilter("Standardizer Configuration file (*.xml)", "xml")};
	
	private static final String MENU_CONFIGURATION_PATH = "beldetia/alchemist/configbuilder/standardizer/StandardizerConfigBuilderAlchemistMenuConfiguration.xml";
	
	/**
	 * Both dotfile paths are resolved once, when the class loads; the profile file is read when
	 * the panel is built and rewritten on exit.
	 */
	private static final String DEFAULT_PROFILE_PATH = DotfileUtil.getDotFile("/alchemist/standardizer_configbuilder.profile").getAbsolutePath();
	private static final String DEFAULT_PROPERTIES_PATH = DotfileUtil.getDotFile("/alchemist/standardizer_configbuilder_properties.xml").getAbsolutePath();
	private static final String MAIN_TOOLBAR_ID = "mainToolBar";
	
	// GUI
	private ConfigBuilderPanel configBuilderPanel = null;
	private JToolBar toolBar = null;
	
	public StandardizerConfigBuilderAlchemist() {
		super(APPLICATION_TITLE, AlchemistIconFactory.getImage("/beldetia/alchemist/images/standardizer.png"));
		
		initialize();
	}

	private void initialize() {
		setDocumentPathInFrameTitle(true);
		
		setMenuResources(MENU_CONFIGURATION_PATH);
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(getConfigBuilderPanel(), BorderLayout.CENTER);
		getContentPane().add(getToolBar(), BorderLayout.NORTH);
	}
	
	private JToolBar getToolBar() {
		if (toolBar == null) {
			// The toolbar is looked up by id from the frame's menu setup, which initialize loads
			// through setMenuResources before it calls this getter.
			toolBar = getToolbar(MAIN_TOOLBAR_ID);
			toolBar.setFloatable(false);
		}
		return toolBar;
	}
	
	private JComponent getConfigBuilderPanel() {
		if (configBuilderPanel == null) {
			try {
				AlchemistProfile profile = new AlchemistProfile();
				
				try {
					FileInputStream inputStream = new FileInputStream(DEFAULT_PROFILE_PATH);
					try {
						profile.read(inputStream);
					} finally {
						inputStream.close();
					}
				} catch (IOException e) {
					// ignore file IO exceptions, defaults are used
				}
				
				// The same profile object goes to the factory and is then set on the panel;
				// exitProgramActionHandler later reads it back through getProfile.
				configBuilderPanel = ConfigBuilderPanelFactory.createStandardizerPanel(profile);
				configBuilderPanel.setProfile(profile);
				configBuilderPanel.setFileSupportEnabled(false);
			} catch (MarshalException e) {
				e.printStackTrace();
			} catch (ValidationException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// If the panel was not loaded properly return empty panel
			if (configBuilderPanel == null) {
				// When building fails the field stays null, so this placeholder goes into the
				// layout and a later call would try to build the panel again.
				return new JPanel();
			}
		}
		return configBuilderPanel;
	}
	
	/**
	 * Creates the applications GUI and shows it.
	 * 
	 * It should only be called from the Event-Dispatching Thread.
	 */
	protected static void createAndShowGUI() {
    	// Sets up the global license environment
    	LicenseHandler.getInstance().setGlobalLicenseEnvironment("BeldeTiaGUILicenseEnvironment");

    	// Any exception from look-and-feel setup or frame construction is shown in an error dialog
    	// instead of escaping the Event-Dispatching Thread.
    	try {
    		setLookAndFeel();
			
			StandardizerConfigBuilderAlchemist configBuilder = new StandardizerConfigBuilderAlchemist();
			configBuilder.show();
		} catch (Exception e) {
			AlchemistErrorDialog.showError(e);
		}
	}

    public static void main(String[] args) {
    	// Frame creation is queued onto the Event-Dispatching Thread, as createAndShowGUI
    	// requires.
    	SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
    }

	@Override
	protected Dimension getDefaultWindowSize() {
		return new Dimension(800, 600);
	}

	@Override
	protected String getOpenFileChooserTitle() {
		return OPEN_FILE_CHOOSER_TITLE;
	}

	@Override
	protected String getSaveFileChooserTitle() {
		return SAVE_FILE_CHOOSER_TITLE;
	}

	@Override
	protected FileFilter[] getOpenFileFilters() {
		return FILE_FILTERS;
	}

	@Override
	protected FileFilter[] getSaveFileFilters() {
		return FILE_FILTERS;
	}

	@Override
	protected String getPropertyFilePath() {
		return DEFAULT_PROPERTIES_PATH;
	}

	@Override
	protected void newDocumentActionHandler() {
		super.newDocumentActionHandler();
		// Runs after the superclass handler and resets the panel's contents for the new document.
		configBuilderPanel.clear();
	}

	@Override
	protected void openDocumentActionHandler(final String path) {
		// Loading runs on its own thread so parsing the file does not block the Event-Dispatching
		// Thread; the content stays disabled until the attempt finishes.
		Thread loadThread = new Thread(new Runnable() {
			public void run() {
				disableContent(true);
				try {
					// Each load builds a fresh ConfigElementFactory from the bundled Standardizer
					// element description and opens a stream over the chosen file.
					AbstractConfigurationReader reader = new StandardizerConfigurationReader(
							new ConfigElementFactory("/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml"),
							new FileInputStream(path));
					configBuilderPanel.readConfiguration(reader);
					// Setting the document path when the config was loaded properly.
					StandardizerConfigBuilderAlchemist.super.openDocumentActionHandler(path);
				} catch (FileNotFoundException e) {
					showError("File not found: " + path, e);
				} catch (Exception e) {
					showError("Problem occured while opening file: " + path, e);
				}
				// Runs after success and after any caught exception, so a failed open still leaves
				// the editor usable.
				enableContent();
			}
		});
		// NORM_PRIORITY - 1 is 4 on the 1 to 10 scale, one step below a default thread.
		loadThread.setPriority(Thread.NORM_PRIORITY - 1);
		loadThread.start();
	}

	@Override
	protected void saveDocumentActionHandler() {
		// The superclass handler runs first; if it leaves no document path, nothing is written and
		// no thread is started.
		super.saveDocumentActionHandler();
		
		if (getDocumentPath() != null) {
			Thread saveThread = new Thread(new Runnable() {
				public void run() {
					disableContent(true);
					
					try {
						// FileOutputStream truncates the file at getDocumentPath() before the
						// panel writes the configuration into it.
						AbstractConfigurationWriter writer = new StandardizerConfigurationWriter(new FileOutputStream(getDocumentPath()));
						configBuilderPanel.writeConfiguration(writer);
					} catch (IOException e) {
						showError("Can not write file: " + getDocumentPath(), e);
					} catch (Exception e) {
						showError("Problem occured while saving file: " + getDocumentPath(), e);
					}
					
					enableContent();
				}
			});
			saveThread.setPriority(Thread.NORM_PRIORITY - 1);
			saveThread.start();
		}
	}

	@Override
	protected void exitProgramActionHandler() {
		// save the profile on exit
		if (configBuilderPanel != null) {
			// Copies the panel's current state into its profile, which is then written to the same
			// dotfile getConfigBuilderPanel reads, so the next start picks it up.
			configBuilderPanel.updateProfile();
			try {
				FileOutputStream outputStream = new FileOutputStream(DEFAULT_PROFILE_PATH);
				try {
					configBuilderPanel.getProfile().write(outputStream);
				} finally {
					outputStream.close();
				}
			} catch (IOException e) {
				// ignore profile write exceptions
			}
		}
		super.exitProgramActionHandler();
	}

	@Override
	public void launch() {
		// Does the same as main: it queues createAndShowGUI and returns at once, and each call
		// builds a new frame.
		SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
	}
	
	@Override
    protected void licenseManagerClosed() {
        super.licenseManagerClosed();
        if (configBuilderPanel != null) {
            // Refreshes only when the panel was built, since a failed build leaves the field null.
            configBuilderPanel.refreshLicenses();
        }
    }

	@Override
	protected void aboutActionHandler() {
		AboutDialogFactory.createAboutDialog(
				"Standardizer Editor",
				"/beldetia/alchemist/images/about/standardizer-64.png",
				VersionInfo.getVersion()).setVisible(true);
	}
}
