/*
 * Builds ConfigBuilderPanel instances for standardizer configurations. The public overloads only
 * fill in defaults (the bundled configuration path, no exclusions, no file support) and all of
 * them end in the private four-argument method. That method builds the panel, removes excluded
 * elements and can add open and save actions. Both actions share one file chooser, and the
 * profile, when given, remembers the last folder opened.
 */
package beldetia.alchemist.configbuilder;

import beldetia.alchemist.AlchemistProfile;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationWriter;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistFileChooserForJChem;
import beldetia.alchemist.utils.AlchemistIconFactory;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * Any library specific implementations can be added here.
 */
public class ConfigBuilderPanelFactory {

	/**
	 * Profile key for the last folder chosen in the open dialog. It is read when the chooser is
	 * built and written after an approved open.
	 */
	private static final String PROPERTY_KEY_LAST_CONFIGBUILDER_FOLDER = "LastUsedConfibuilderDir";

	/**
	 * Classpath resource path, with a leading slash, used by every overload that takes no
	 * configuration path.
	 */
	public final static String DEFAULT_STANDARDIZER_ELEMENT_CONFIGURATION_PATH = "/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml";




	public static ConfigBuilderPanel createStandardizerPanel() throws MarshalException, ValidationException, FileNotFoundException {
		return createStandardizerPanel(false);
	}
	public static ConfigBuilderPanel createStandardizerPanel(AlchemistProfile profile) throws MarshalException, ValidationException, FileNotFoundException {
		return createStandardizerPanel(profile, false);
	}
	public static ConfigBuilderPanel createStandardizerPanel(String[] excludedElements) throws MarshalException, ValidationException, FileNotFoundException {
		return createStandardizerPanel(excludedElements, false);
	}
	public static ConfigBuilderPanel createStandardizerPanel(String[] excludedElements, AlchemistProfile profile) throws MarshalException, ValidationException, FileNotFoundException {
		return createStandardizerPanel(excludedElements, profile, false);
	}

	public static ConfigBuilderPanel createStandardizerPanel(boolean fileOpenSaveSupport) throws MarshalException, ValidationException, FileNotFoundException {
		return createStandardizerPanel(DEFAULT_STANDARDIZER_ELEMENT_CONFIGURATION_PATH, fileOpenSaveSupport);
	}
	public static ConfigBuilderPanel createStandardizerPanel(AlchemistProfile profile, boolean fileOpenSaveSupport) throws MarshalException, ValidationException, FileNotFoundException {
		return createStandardizerPanel(DEFAULT_STANDARDIZER_ELEMENT_CONFIGURATION_PATH, profile, fileOpenSaveSupport);
	}
	/**
	 * Overloads that take exclusions but no profile pass a null profile. The path-based ones
	 * create a new AlchemistProfile instead. With null, the last folder is neither restored nor
	 * stored.
	 */
	public static ConfigBuilderPanel createStandardizerPanel(String[] excludedElements, boolean fileOpenSaveSupport) throws MarshalException, ValidationException, FileNotFoundException {
		return createStandardizerPanel(DEFAULT_STANDARDIZER_ELEMENT_CONFIGURATION_PATH, excludedElements, null, fileOpenSaveSupport);
	}
	public static ConfigBuilderPanel createStandardizerPanel(String[] excludedElements, AlchemistProfile profile, boolean fileOpenSaveSupport) throws MarshalException, ValidationException, FileNotFoundException {
		return createStandardizerPanel(DEFAULT_STANDARDIZER_ELEMENT_CONFIGURATION_PATH, excludedElements, profile, fileOpenSaveSupport);

	}
	public static ConfigBuilderPanel createStandardizerPanel(String elementConfigurationPath) throws MarshalException, ValidationException, FileNotFoundException {
		return createStandardizerPanel(elementConfigurationPath, false);
	}
	public static ConfigBuilderPanel createStandardizerPanel(String elementConfigurationPath, AlchemistProfile profile) throws MarshalException, ValidationException, FileNotFoundException {
		return createStandardizerPanel(elementConfigurationPath, profile, false);
	}
	/**
	 * When the caller gives no profile, this path supplies a new AlchemistProfile rather than
	 * null.
	 */
	public static ConfigBuilderPanel createStandardizerPanel(String elementConfigurationPath, boolean fileOpenSaveSupport) throws MarshalException, ValidationException, FileNotFoundException {
		return createStandardizerPanel(elementConfigurationPath, new AlchemistProfile(), fileOpenSaveSupport);
	}
	public static ConfigBuilderPanel createStandardizerPanel(String elementConfigurationPath, AlchemistProfile profile, boolean fileOpenSaveSupport) throws MarshalException, ValidationException, FileNotFoundException {
		return createStandardizerPanel(elementConfigurationPath, null, profile, fileOpenSaveSupport);
	}

	/**
	 * This is the method which they all mostly refers to. Initializes a ConfigBuilder panel with the given path with {@see ConfigBuilderPanel}'s default implementation.
	 *
	 * @param   elementConfigurationPath		path for the element configuration file
	 * @param excludedElements					excluded element ID-s
	 * @param   fileOpenSaveSupport             enables opening and saving configuration files
	 * @return Panel
	 */
	private static ConfigBuilderPanel createStandardizerPanel(String elementConfigurationPath, String[] excludedElements, AlchemistProfile profile, boolean fileOpenSaveSupport) throws MarshalException, ValidationException, FileNotFoundException {
		final ConfigBuilderPanel panel = new ConfigBuilderPanel(elementConfigurationPath, profile);
		panel.setLicenseSupport(new MarvinLicenseSupport());
		// A null array means no elements are removed.
		if (excludedElements != null) {
			panel.removeConfigElements(excludedElements);
		}
		if (fileOpenSaveSupport) {
			// All chooser and action setup sits in one try, so any exception here disables file
			// support instead of failing panel creation.
			try {
				// One chooser serves both actions, so the folder and filter from one dialog carry
				// over to the next.
				final AlchemistFileChooserForJChem fileChooser = new AlchemistFileChooserForJChem(false);
				// Assumes the profile holds a String under this key.
				String lastPath = profile != null ? (String)profile.get(PROPERTY_KEY_LAST_CONFIGBUILDER_FOLDER) : null;
				if (lastPath!=null) {
					File file = new File(lastPath);
					// A missing or unreadable folder is skipped, and the chooser keeps its default
					// directory.
					if (file.canRead()) {
						fileChooser.setCurrentDirectory(file);
					}
				}
				// The save action also relies on this filter to add a missing extension.
				fileChooser.setFileFilter(new FileNameExtensionFilter("Standardizer Configuration file (*.xml)", "xml"));
				fileChooser.setMultiSelectionEnabled(false);
				Action openFileAction = new AbstractAction() {
					private static final long serialVersionUID = -7222996678969846074L;

					public void actionPerformed(ActionEvent e) {
						fileChooser.setDialogTitle("Open Standardizer configuration file");
						if (fileChooser.showOpenDialog(panel)==JFileChooser.APPROVE_OPTION) {
							if (profile != null) {
								// Stored before reading, so the folder is remembered even if the
								// file then fails to open.
								profile.put(PROPERTY_KEY_LAST_CONFIGBUILDER_FOLDER, fileChooser.getCurrentDirectory().getAbsolutePath());
							}
							try {
								// Only FileNotFoundException is caught here; it is shown in an
								// error dialog.
								panel.readConfiguration(ConfigurationReaderFactory.createStandardizerConfigurationReader(fileChooser.getSelectedFile()));
							} catch (FileNotFoundException e1) {
								AlchemistErrorDialog.showError("Could not open file", e1);
							}
						}
					}
				};
				Action saveFileAction = new AbstractAction() {
					private static final long serialVersionUID = 4727775378533727484L;

					public void actionPerformed(ActionEvent e) {
						fileChooser.setDialogTitle("Save Standardizer configuration");
						if (fileChooser.showSaveDialog(panel)==JFileChooser.APPROVE_OPTION) {
							try {
								File file = fileChooser.getSelectedFile();
								// If the active filter lists extensions and the chosen path ends
								// with none of them, the first one is added. For example, "conf"
								// becomes "conf.xml" and "conf.xml" stays as it is.
								if (fileChooser.getFileFilter() instanceof FileNameExtensionFilter) {
									String[] extensions = ((FileNameExtensionFilter)fileChooser.getFileFilter()).getExtensions();
									boolean extensionOk = false;
									for (int i=0; i<extensions.length && !extensionOk; i++) {
										if (file.getAbsolutePath().endsWith(extensions[i])) {
											extensionOk = true;
										}
									}
									// The length check keeps extensions[0] from being read when
									// the filter lists no extensions.
									if (!extensionOk && extensions.length>0) {
										file = new File(file.getAbsolutePath() +"."+ extensions[0]);
									}
								}

								// A failure to create the stream or to write is caught as
								// IOException below and reported in a dialog.
								panel.writeConfiguration(new StandardizerConfigurationWriter(new FileOutputStream(file)));
							} catch (IOException e1) {
								AlchemistErrorDialog.showError("Could not save file", e1);
							}
						}
					}
				};
				openFileAction.putValue(Action.SHORT_DESCRIPTION, "Open configuration file");
				openFileAction.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/opendocument.gif"));
				saveFileAction.putValue(Action.SHORT_DESCRIPTION, "Save configuration file");
				saveFileAction.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/savedocument.gif"));
				panel.setOpenFileAction(openFileAction);
				panel.setSaveFileAction(saveFileAction);
				// Enabled only after both actions are set; any earlier exception goes to the catch
				// below.
				panel.setFileSupportEnabled(true);
			} catch (Exception e) {
				// Actions set before the failure stay on the panel, but file support is reported
				// as disabled.
				panel.setFileSupportEnabled(false);
			}
		}
		// The panel is returned whether or not file support ended up enabled.
		return panel;
	}

}
