package beldetia.alchemist.configbuilder;

import beldetia.alchemist.AlchemistProfile;
import beldetia.alchemist.configbuilder.configuration.marshalling.Configuration;
import beldetia.alchemist.configbuilder.configuration.marshalling.Element;
import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.SynchronizedAbstractFilterListModel;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.naming.OperationNotSupportedException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * <p>
 * <b>Build Your Configuration</b> custom component for building configuration
 * or program flow. Using {@link Configuration} and {@link ConfigElement}
 * classes as a model behind the components.
 * 
 */
public class ConfigBuilderPanel extends JPanel
{
	private static final long serialVersionUID = 1831281487952208191L;

	public static final String PROPERTY_KEY_ELEMENT_LIST = "ElementList";
	public static final String PROPERTY_KEY_ELEMENT_ORDER = "ElementOrder";
	public static final String PROPERTY_KEY_CONFIGURATION_VALID = "ConfigurationValid";

	private static final String FILE_LOAD_SUPPORT_TEXT = "Add Elements from the list\n"
			+ "on the left, or double-click\n"
			+ "here to open a file";

	private static final String HELP_PANEL = "helpPanel";
	private static final String DEFAULT_HELP_TITLE = "<html><b>Build Your Configuration</b></html>";
	private static final String DEFAULT_HELP_TEXT = "Select a command from the list on the left, and press 'Add >' button to appent it to the end of configuration queue. "
			+ "In some cases, You will be asked for additional informations in order to set the correct parameters of the corresponding command. "
			+ "You can change the order of commands in the right list with the up and down arrow buttons at the right side.";

	private static final String MULTIPLE_HELP_TITLE = "<html><b>Multiple actions selected</b></html>";
	private static final String MULTIPLE_HELP_TEXT = "You may your selection block upwards or downwards in the left list, or you can add or remove all selected actions from the list.\n"
			+ "For detailed configuration of certain actions, select only one of them at a time from the right list.";

	private static final String NORMAL_VIEW = "normalView";

	private CardLayout mainLayout = null;
	private CardLayout controlLayout = null;
	private JSplitPane normalViewSplit = null;
	private JPanel controlPanel = null;
	private JPanel mainPanel = null;
	private JPanel helpPanel = null;
	private JLabel helpPanelLabel = null;
	private JTextArea helpTextArea = null;
	private JComboBox leftListFilter = null;
	private JPanel sourcePanel = null;
	private JScrollPane leftListScroll = null;
	private JScrollPane rightListScroll = null;
	private JButton addButton = null;
	private JButton removeButton = null;
	private JButton moveUpButton = null;
	private JButton moveDownButton = null;
	private JList leftList = null;
	private JList rightList = null;
	private ConfigElementPresentationChooser presentationChooser = null;
	private AlchemistProfile profile = null;
	private JButton openFileButton = null;
	private JButton saveFileButton = null;

	private boolean firstResized = true;

	// Default value is false.
	private boolean ignoreMissingLicense = false;

	private SwingPropertyChangeSupport elementPropertyChangeSupport = null;

	private boolean validConfiguration = true;

	private boolean readingConfiguration = false;

	private boolean fileSupportEnabled = false;

	private String defaultHelpText = DEFAULT_HELP_TEXT;

	private LicenseSupport licenseSupport = null;

	/**
	 * <p>
	 * List model for the left (by default not configured) ConfigElements.
	 */
	protected final class LeftListModel extends SynchronizedAbstractFilterListModel {
		private static final long serialVersionUID = 2968756310518353393L;

		/**
		 * Orders elements by name, ignoring case. This is used by sort() so the left list is
		 * alphabetical.
		 */
		private final transient Comparator<ConfigElement> comparator = new Comparator<ConfigElement>() {
            @Override
			public int compare(ConfigElement o1, ConfigElement o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		};

        @Override
		protected synchronized boolean filter(Object element) {
			if (element instanceof ConfigElement) {
				if (getLeftListFilter().getSelectedIndex() == -1) {
					String haystack = ((ConfigElement)element).getName().toLowerCase();
					// The typed text is split on single spaces and an element passes if any word
					// occurs in its name. Empty text gives the one word "", which every name
					// contains, so everything is shown. "ab cd" shows names containing either "ab"
					// or "cd".
					String[] needles = (getLeftListFilter().
							getEditor().getItem() == null) ? 
							new String[0] :
							getLeftListFilter().getEditor().getItem().toString().trim().toLowerCase().split(" ");

						for (int i = 0; i < needles.length; i++) {
							if (haystack.contains(needles[i])) {
								return true;
							}
						}
				} else {
					// When a tag is picked from the combo box, only elements carrying exactly that
					// tag pass.
					if (getLeftListFilter().getSelectedItem() != null) {
						return ((ConfigElement)element).hasTag(getLeftListFilter().getSelectedItem().toString());
					}
				}
			}
			// Entries that are not ConfigElements are always filtered out.
			return false;
		}

		/**
		 * Sorts the backing vector by name, ignoring case, and then reapplies the filter so the
		 * visible list follows the new order. Non-ConfigElement entries are dropped during the
		 * rebuild.
		 */
		public synchronized void sort() {
			List<ConfigElement> v = new Vector<ConfigElement>();
			for (Object o : vector) {
				if (o instanceof ConfigElement) {
					v.add((ConfigElement) o);
				}
			}
			vector.removeAllElements();
			Collections.sort(v, comparator);
			vector.addAll(v);
			filter();
		}
	}

	/**
	 * Adds the selected {@link ConfigElement}s from the left list to the right
	 * list.
	 */
	protected final AbstractAction ADD_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 3473620375504235954L;

        @Override
		public void actionPerformed(ActionEvent e) {
			Object[] values = getLeftList().getSelectedValues();
			for (int i = 0; i < values.length; i++) {
				addElement((ConfigElement) values[i]);
			}
		}
	};

	/**
	 * Removes the selected {@link ConfigElement}s from the right list.
	 */
	protected final AbstractAction REMOVE_ACTION = new AbstractAction() {
		private static final long serialVersionUID = -8690457413167384809L;

        @Override
		public void actionPerformed(ActionEvent e) {
			Object[] elements = getRightList().getSelectedValues();
			if (elements.length == 0) {
				// Nothing is selected, nothing to remove.
				return;
			}

			if (elements.length > 1 || !((ConfigElement) elements[0]).isDefault()) {
				if (JOptionPane.showConfirmDialog(ConfigBuilderPanel.this,
						getMessage(elements), "Remove item",
						JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					return;
				}

			}

			for (int i = 0; i < elements.length; i++) {
				removeElement((ConfigElement) elements[i]);
			}
		}

		private String getMessage(Object[] elements) {
			if (elements.length > 1) {
				return "Remove selected elements?";
			} else if (!((ConfigElement) elements[0]).isDefault()) {
				return "This element is already configured!\nRemove it anyway?";
			} else {
				throw new IllegalArgumentException("Elements has to contain minimum one value");
			}
		}
	};

	/**
	 * The selected {@link ConfigElement} in the right list will be moved one
	 * position up.
	 */
	protected final AbstractAction MOVE_UP_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 9062455272256210223L;

        @Override
		public void actionPerformed(ActionEvent e) {
			// Moves the whole selected block up by one. The row just above the block is taken out
			// and reinserted after the block. For a selection 2..4 (pos 2, length 3), row 1 is
			// removed and reinserted at 4, leaving the block at 1..3.
			DefaultListModel model = (DefaultListModel) getRightList().getModel();
			int pos = getRightList().getSelectedIndex();
			int length = getRightList().getSelectedIndices().length;
			// When the block already starts at row 0 there is nothing above it, so only the button
			// states are refreshed.
			if (pos > 0) {
				ConfigElement element = (ConfigElement) model.remove(pos - 1);
				model.add(pos + length - 1, element);
				// The event's old value is the index the moved row came from and the new value is
				// where it landed (1 and 4 in the example above), not the indices of the selected
				// block.
				getElementPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_ELEMENT_ORDER, pos - 1, pos + length - 1);
			}

			// The right list only allows a single interval, so selected index plus length minus
			// one is the last selected row. Moving down is possible only while that row is above
			// the last row of the model.
			MOVE_UP_ACTION.setEnabled(getRightList().getSelectedIndex() > 0);
			MOVE_DOWN_ACTION.setEnabled(
					getRightList().getSelectedIndex() > -1 &&
					(getRightList().getSelectedIndex() + length - 1) < getRightList().getModel().getSize() - 1
			);
		}
	};

	/**
	 * The selected {@link ConfigElement} in the right list will be moved
	 * one position down.
	 */
	protected final AbstractAction MOVE_DOWN_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 5531717380790111487L;

        @Override
		public void actionPerformed(ActionEvent e) {
			// Mirror of the move-up step. The row just below the block is taken out and reinserted
			// at the block's first index, which pushes the block down one place.
			DefaultListModel model = (DefaultListModel) getRightList().getModel();
			int pos = getRightList().getSelectedIndex();
			int length = getRightList().getSelectedIndices().length;
			// This is true only while the block's last row (pos + length - 1) is above the model's
			// last row, so the row at pos + length exists.
			if (pos + length - 1 < model.getSize() - 1) {
				ConfigElement element = (ConfigElement) model.remove(pos + length);
				model.add(pos, element);
				// The selection is set explicitly to the shifted block. For pos 1 and length 2,
				// row 3 moves to 1 and the selection becomes 2..3.
				getRightList().setSelectionInterval(pos + 1, pos + length);

				// Old value is the index the moved row came from (pos + length) and new value is
				// where it was inserted (pos).
				getElementPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_ELEMENT_ORDER, pos + length, pos);
			}

			MOVE_UP_ACTION.setEnabled(getRightList().getSelectedIndex() > 0);
			MOVE_DOWN_ACTION.setEnabled(
					getRightList().getSelectedIndex() > -1 &&
					(getRightList().getSelectedIndex() + length - 1) < getRightList().getModel().getSize() - 1
            );
		}
	};

	/**
	 * The file loading of the panel triggers this action. Fires when the user
	 * clicked the open file button on the panel.
	 */
	protected javax.swing.Action openFileAction = null;

	/**
	 * Fires when the user clicked the save file button on the panel.
	 */
	private javax.swing.Action saveFileAction = null;

	private final transient ListSelectionListener listSelectionListener = new ListSelectionListener() {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Events fired while the selection is still being dragged or adjusted are ignored, so
			// the help and editor are refreshed only once per final selection.
			if (!e.getValueIsAdjusting()) {

				// Get the selected element or null when it is none.
				ConfigElement element = (ConfigElement) ((JList) e.getSource()).getSelectedValue();

				if (element == null) {
					// When the there are no element selected.
					getHelpPanelLabel().setText(DEFAULT_HELP_TITLE);
					getHelpTextArea().setText(getDefaultHelpText());
					getControlLayout().show(getControlPanel(), HELP_PANEL);

				} else {

					// Only one list keeps a selection at a time. Selecting in the right list shows
					// the element's editor; selecting in the left list shows help text.
					if (e.getSource() == getRightList()) {

						// Clearing the other list fires this listener again with a null element
						// and shows the default help. That nested call happens before the texts
						// below are set, so this branch's output wins.
						getLeftList().clearSelection(); // Clear selection so we cat set
														// up the buttons properly

						if (getRightList().getSelectedIndices().length > 1) {

							// When there are more than one elements are
							// selected in the right list.
							getHelpPanelLabel().setText(MULTIPLE_HELP_TITLE);
							getHelpTextArea().setText(MULTIPLE_HELP_TEXT);
							getControlLayout().show(getControlPanel(), HELP_PANEL);

						} else {

							// Editors are looked up by the element's class. The editor component
							// is added to the control panel card layout only once, under the
							// editor class name, and later selections just flip to that card.
							ConfigElementEditor editor = getPresentationChooser().get(element.getClass());
							if (editor != null) {
								Component component = editor.getEditorComponent(element);
								if (!getControlPanel().isAncestorOf(component)) {
									getControlPanel().add(component, editor.getClass().getName());
                                    // The profile is applied only when the editor component is
                                    // first added to the control panel, not on each selection.
                                    if (editor instanceof AlchemistProfileSupport)
                                        ((AlchemistProfileSupport)editor).loadFromProfile(getProfile());
                                    // The editor is given the element again after the profile has
                                    // been loaded, so the element's own values come last.
                                    editor.getEditorComponent(element);
								}

								getControlLayout().show(getControlPanel(), editor.getClass().getName());
							} else {

								// With no editor registered for the element's class, the help card
								// is reused to say so.
								getHelpPanelLabel().setText("No editor is available");
								getHelpTextArea().setText(
										"There is no editor set for this type of action.\n" +
										"The usage of this action is restricted, you can not add, or change this action type, however you can remove it from the list." +
                                        "");
								getControlLayout().show(getControlPanel(), HELP_PANEL);
								
							}
						}
					} else {

						// Clearing the right list fires this listener again with a null element.
						// As above, the texts set below overwrite that default help.
						getRightList().clearSelection(); // Clear selection so we cat set
														   // up the buttons properly

						if (getLeftList().getSelectedIndices().length > 1) {

							// When there are more than one elements are
							// selected in the left list.
							getHelpPanelLabel().setText(MULTIPLE_HELP_TITLE);
							getHelpTextArea().setText(MULTIPLE_HELP_TEXT);

						} else {

							StringBuffer buffer = new StringBuffer("<html><b>");
							buffer.append(element.getTooltip());
							buffer.append("</b>");
							// The license note is added only when missing licenses are not being
							// ignored and the element reports itself as unlicensed.
							if (!isIgnoreMissingLicense() && !element.isLicensed()) {
								buffer.append("<i> - No valid license found</i>");
							}
							buffer.append("</html>");
							getHelpPanelLabel().setText(buffer.toString());

							buffer = new StringBuffer(element.getHelpText());
							if (!isIgnoreMissingLicense() && !element.isLicensed()) {
								buffer.append("\nThis action requires " + element.getLicenseName() + " license.");
							}
							getHelpTextArea().setText(buffer.toString());

						}

						getControlLayout().show(getControlPanel(), HELP_PANEL);
					}
				}


				// The action states are recomputed after every settled selection change, in either
				// list, using the same rules as the move actions.
				int length = getRightList().getSelectedIndices().length;
				ADD_ACTION.setEnabled(getLeftList().getSelectedIndex() != -1);
				REMOVE_ACTION.setEnabled(getRightList().getSelectedIndex() != -1);
				MOVE_UP_ACTION.setEnabled(getRightList().getSelectedIndex() > 0);
				MOVE_DOWN_ACTION.setEnabled(
						getRightList().getSelectedIndex() > -1 &&
						(getRightList().getSelectedIndex() + length - 1) < getRightList().getModel().getSize() - 1
				);
			}
		}
	};

	/**
	 * Forwards every property change of a right-list element to this panel's listeners and
	 * repaints both lists, since renderers may show element state. A validity change also updates
	 * the configuration-wide validity.
	 */
	private final transient PropertyChangeListener elementPropertyChangeListener = new PropertyChangeListener() {
        @Override
		public void propertyChange(PropertyChangeEvent evt) {
			getLeftList().repaint();
			getRightList().repaint();
			getElementPropertyChangeSupport().firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
			// Validation related code...
			if (evt.getPropertyName().equalsIgnoreCase("ConfigElement_Valid")) {
				handleValidityChanges();
			}
		}
	};

	/**
	 * Elements supporting an external editor report "external" or "default" under the "Editormode"
	 * property. "external" swaps the whole panel to that editor's card, which addConfigElement
	 * registered under the editor class name; "default" returns to the normal view.
	 */
	private final transient PropertyChangeListener editorPropertyChangeListener = new PropertyChangeListener() {
        @Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getNewValue().equals("external")) {
				try {
					// Any lookup or class-loading failure is printed and the view stays as it was.
					ConfigElementEditor editor = getPresentationChooser().get(Class.forName(((ExternalEditorSupport)evt.getSource()).getExternalEditorClassName()));
					editor.getEditorComponent((ConfigElement) evt.getSource());
					getMainLayout().show(ConfigBuilderPanel.this, editor.getClass().getName());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (evt.getNewValue().equals("default")) {
				getMainLayout().show(ConfigBuilderPanel.this, NORMAL_VIEW);
			}
		}
	};

	/**
	 * Construct the ConfigBuilderPanel. Create using the {@link Configuration}
	 * unmarshalled successfully from path.
	 * 
	 * @param configPath
	 *            the path to the resource xml file.
	 * @throws MarshalException
	 *             unmarshalling fails doe to some error.
	 * @throws ValidationException
	 *             the xml is invalid.
	 * @throws FileNotFoundException
	 *             the path does not point to a file.
	 */
	public ConfigBuilderPanel(String configPath) throws MarshalException, ValidationException, FileNotFoundException {
        this(configPath, new AlchemistProfile());
	}

	/**
	 * Construct the ConfigBuilderPanel. Create using the {@link Configuration}
	 * unmarshalled successfully from path.
	 * 
	 * @param configPath
	 *            the path to the resource xml file.
	 * @param openFileAction
	 *            the {@link javax.swing.Action} which will be added to the
	 *            panel and will be notified when the user clicked the
	 *            'openFileButton'.
	 * @param saveFileAction
	 *            the {@link javax.swing.Action} will be added to the panel and
	 *            will be notified when the user clicked the 'saveFileButton'.
	 * @throws MarshalException
	 *             unmarshalling fails doe to some error.
	 * @throws ValidationException
	 *             the xml is invalid.
	 */
	public ConfigBuilderPanel(String configPath, javax.swing.Action openFileAction, javax.swing.Action saveFileAction) throws MarshalException, ValidationException {
		this(configPath, new AlchemistProfile(), openFileAction, saveFileAction);
	}

	/**
	 * Construct the ConfigBuilderPanel. Create using the {@link Configuration}
	 * unmarshalled successfully from path.
	 * 
	 * @param configPath
	 *            the path to the resource xml file.
	 * @param profile
	 *            the {@link AlchemistProfile} will be set to the panel. When
	 *            the profile given in the constructor is not {@code null}, its
	 *            properties are automatically applied on every editor
	 *            which is implementing profile supported interface.
	 * 
	 * @throws MarshalException
	 *             unmarshalling fails doe to some error.
	 * @throws ValidationException
	 *             the xml is invalid.
	 * @throws FileNotFoundException
	 *             configPath does not points to a file.
	 */
	public ConfigBuilderPanel(String configPath, AlchemistProfile profile) throws MarshalException, ValidationException, FileNotFoundException {
		// A null path gives a null configuration, and initializeElements then leaves the left list
		// empty.
		this(null==configPath? null : Configuration.unmarshal(new InputStreamReader(ConfigBuilderPanel.class.getResourceAsStream(configPath))), profile);
	}

	/**
	 * Construct the ConfigBuilderPanel. Create using the {@link Configuration}
	 * unmarshalled successfully from path.
	 * 
	 * @param configPath
	 *            the path to the resource xml file.
	 * @param profile
	 *            the {@link AlchemistProfile} will be set to the panel. When
	 *            the profile given in the constructor is not {@code null}, its
	 *            properties are automatically applied on every editor
	 *            which is implementing profile supported interface.
	 * @param openFileAction
	 *            the {@link javax.swing.Action} which will be added to the
	 *            panel and will be notified when the user clicked the
	 *            'openFileButton'.
	 * @param saveFileAction
	 *            the {@link javax.swing.Action} will be added to the panel and
	 *            will be notified when the user clicked the 'saveFileButton'.
	 * @throws MarshalException
	 *             unmarshalling fails doe to some error.
	 * @throws ValidationException
	 *             the xml is invalid.
	 */
	public ConfigBuilderPanel(String configPath, AlchemistProfile profile, javax.swing.Action openFileAction, javax.swing.Action saveFileAction) throws MarshalException, ValidationException {
		// Unlike the two-argument path constructor, this one has no null check on configPath.
		this(Configuration.unmarshal(new InputStreamReader(ConfigBuilderPanel.class.getResourceAsStream(configPath))), profile, openFileAction, saveFileAction);
	}

	/**
	 * Construct the ConfigBuilderPanel displaying the elements from the
	 * configuration.
	 * 
	 * @param configuration
	 *            the configuration.
	 */
	public ConfigBuilderPanel(Configuration configuration) {
		// Each of these shorter constructors supplies a fresh AlchemistProfile and/or null file
		// actions and delegates to the full constructor below.
		this(configuration, new AlchemistProfile());
	}

	/**
	 * Construct the ConfigBuilderPanel displaying the elements from the
	 * configuration.
	 * 
	 * @param configuration
	 *            the configuration.
	 * @param openFileAction
	 *            the {@link javax.swing.Action} which will be added to the
	 *            panel and will be notified when the user clicked the
	 *            'openFileButton'.
	 * @param saveFileAction
	 *            the {@link javax.swing.Action} will be added to the panel and
	 *            will be notified when the user clicked the 'saveFileButton'.
	 */
	public ConfigBuilderPanel(Configuration configuration, javax.swing.Action openFileAction, javax.swing.Action saveFileAction) {
		this(configuration, new AlchemistProfile(), openFileAction, saveFileAction);
	}

	/**
	 * Construct the ConfigBuilderPanel displaying the elements from the
	 * configuration.
	 * 
	 * @param configuration
	 *            the configuration.
	 * @param profile
	 *            the {@link AlchemistProfile} will be set to the panel. When
	 *            the profile given in the constructor is not {@code null}, its
	 *            properties are automatically applied on every editor
	 *            which is implementing profile supported interface. If an
	 *            editor changes its properties please call the updateProfile()
	 *            method to save them. All editors will be notified to load its
	 *            properties from profile.
	 */
	public ConfigBuilderPanel(Configuration configuration, AlchemistProfile profile) {
		this(configuration, profile, null, null);
	}

	/**
	 * Construct the ConfigBuilderPanel displaying the elements from the
	 * configuration.
	 * 
	 * @param configuration
	 *            the configuration.
	 * @param profile
	 *            the {@link AlchemistProfile} will be set to the panel. When
	 *            the profile given in the constructor is not {@code null}, its
	 *            properties are automatically applied on every editor
	 *            which is implementing profile supported interface. If an
	 *            editor changes its properties please call the updateProfile()
	 *            method to save them. All editors will be notified to load its
	 *            properties from profile.
	 * @param openFileAction
	 *            the {@link javax.swing.Action} which will be added to the
	 *            panel and will be notified when the user clicked the
	 *            'openFileButton'.
	 * @param saveFileAction
	 *            the {@link javax.swing.Action} will be added to the panel and
	 *            will be notified when the user clicked the 'saveFileButton'.
	 */
	public ConfigBuilderPanel(Configuration configuration, AlchemistProfile profile, javax.swing.Action openFileAction, javax.swing.Action saveFileAction) {
		super();

		// Construct the change support event.
		setElementPropertyChangeSupport(new SwingPropertyChangeSupport(this));
		// Construct needed layout fields.
		setMainLayout(new CardLayout());
		setControlLayout(new CardLayout());
		// Construct the presentation chooser.
		setPresentationChooser(new ConfigElementPresentationChooser());
		// Set the profile object.
		this.profile = profile;
		// Set the file actions.
		this.openFileAction = openFileAction;
		this.saveFileAction = saveFileAction;
		// Initialize panels to the myself.
		initialize();
		// Initialize elements to the left list.
		initializeElements(configuration);
		// Add the component listener.
		addComponentListener(new ComponentListener() {
		    @Override public void componentHidden(ComponentEvent e) {}
		    @Override public void componentMoved(ComponentEvent e) {}
		    @Override
			public void componentResized(ComponentEvent e) {
				if (isFirstResized()) {
					getNormalViewSplit().setDividerLocation(0.55f);
					setFirstResized(false);
				}
			}
		    @Override
			public void componentShown(ComponentEvent e) {}
		});
	}

	/**
	 * Initialize this panel. Containing adding the controls and setting their
	 * initial state.
	 */
	private void initialize() {
		// Set up the main layout we need it.
		setLayout(getMainLayout());
		// Add the normal view to the card panel.
		add(getNormalView(), NORMAL_VIEW);
		// Set the visible component to the main layout to show the normal view
		// By default to the user.
		getMainLayout().show(this, NORMAL_VIEW);
		// Set the control buttons status.
		ADD_ACTION.setEnabled(false);
		REMOVE_ACTION.setEnabled(false);
		MOVE_UP_ACTION.setEnabled(false);
		MOVE_DOWN_ACTION.setEnabled(false);
		// Add default help panel to the control panel.
		controlPanel.add(getHelpPanel(), HELP_PANEL);
		getControlLayout().show(getControlPanel(), HELP_PANEL);
		// Add the dnd support to the lists.
		TransferHandler transferHandler = new ConfigElementTransferHandler(getLeftList(), getRightList(), this);
		getLeftList().setTransferHandler(transferHandler);
		getRightList().setTransferHandler(transferHandler);
	}

	/**
	 * Initialize the element list from the configuration's element list.
	 * 
	 * @param elementConfiguration
	 *            the configuration to built the panel from.
	 * 
	 * @throws IllegalArgumentException
	 *             the presentation chooser could not be set using the element
	 *             edit class names which are specified in the schemas panels
	 *             attribute.
	 */
	private void initializeElements(Configuration elementConfiguration) throws IllegalArgumentException {
		if (elementConfiguration != null) {
			// The factory receives the license support current at this point. During construction
			// that field is still null, because it can only be set afterwards through
			// setLicenseSupport.
			ConfigElementFactory factory = new ConfigElementFactory(elementConfiguration, licenseSupport);
			final Set<String> tagSet = new HashSet<String>();
			
			Element[] elements = elementConfiguration.getElementList().getElement();

			getPresentationChooser().clear();
			getLeftList().setModel(new LeftListModel());
			for (int i = 0; i < elements.length; i++) {
				ConfigElement configElement = factory.create(elements[i]);
				
				String[] tags = configElement.getTags();
				for (int j = 0; j < tags.length; j++) {
					tagSet.add(tags[j]);
				}
				
				// A bad editor class name makes addConfigElement throw IllegalArgumentException,
				// which ends the whole initialization.
				addConfigElement(configElement, elements[i].getEditorClass());
			}
			((LeftListModel)getLeftList().getModel()).sort();
			
			// The filter combo box is filled later on the event thread. Tags are sorted,
			// duplicates are removed by the set, and the selection is reset to -1 so the box
			// starts in free-text mode.
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					// Build the left list filter...
					getLeftListFilter().removeAllItems();
					String[] tags = tagSet.<String>toArray(new String[0]);
					Arrays.sort(tags);
					for (int i = 0; i < tags.length; i++) {
						getLeftListFilter().addItem(tags[i]);
					}
					getLeftListFilter().setSelectedIndex(-1);
				}
			});
		}
	}

	/**
	 * Add a new {@link ConfigElement} to the left list only.
	 * 
	 * @param element
	 *            the config element to add.
	 * @param elementEditorClassName
	 *            the name of the class which is an
	 *            {@link ConfigElementEditor} implementation, this editor will
	 *            be used to display the elements properties when the element is
	 *            added to the right list.
	 * @throws IllegalArgumentException
	 *             the class name specified in elementEditorClassName is not
	 *             found. Or the editor can not be instantiated.
	 */
	public void addConfigElement(ConfigElement element, String elementEditorClassName) {
		LeftListModel model = (LeftListModel) getLeftList().getModel();
		try {
			getPresentationChooser().put(element.getClass(), Class.forName(elementEditorClassName));
			if (element instanceof ExternalEditorSupport) {
				getPresentationChooser().put(Class.forName(((ExternalEditorSupport)element).getExternalEditorClassName()), Class.forName(((ExternalEditorSupport)element).getExternalEditorClassName()));
				ConfigElementEditor value = getPresentationChooser().get(Class.forName(((ExternalEditorSupport)element).getExternalEditorClassName()));
				((ExternalEditorSupport)element).setExternalEditor(value);
				Component component = value.getEditorComponent(element);
				if (!isAncestorOf(component)) {
					add(component, ((ExternalEditorSupport)element).getExternalEditorClassName());
                    if (value instanceof AlchemistProfileSupport)
                        ((AlchemistProfileSupport)value).loadFromProfile(profile);
				}
			}
			model.addElement(element);
		} catch (Exception e) {
			// Any failure, such as a class not found or an editor that cannot be instantiated, is
			// rethrown as IllegalArgumentException with the original cause. In that case the
			// element is not added to the left list.
			throw (IllegalArgumentException) new IllegalArgumentException().initCause(e);
		}
	}

	/**
	 * Remove the element from the right, and left list. From this point the
	 * element is totally removed from the panel, and could be added again with
	 * the {@link #addConfigElement(ConfigElement, String)} method. The editor
	 * of the element will be removed, if it was still in the control panel. In
	 * a later time the editor may not be found.
	 * 
	 * @param element
	 *            the element to remove.
	 */
	public void removeConfigElement(ConfigElement element) {
		// Search for the element in the right list.
		for (int i = 0; i < getRightList().getModel().getSize(); i++) {
			// Right-list entries are clones, so they are matched by id, ignoring case, rather than
			// by identity. Every clone with that id is removed.
			if (((ConfigElement) getRightList().getModel().getElementAt(i)).getId().equalsIgnoreCase(element.getId())) {
				((DefaultListModel) getRightList().getModel()).remove(i);
				// Stay on the same index, the following items have shifted.
				i--;
			}
		}
		// Remove the presentation of the element if it was last added to the
		// right list.
		ConfigElementEditor editor = getPresentationChooser().get(element.getClass());
		// The editor component is detached from the control panel only if it is currently there,
		// and the class-to-editor mapping is then dropped. Other elements of the same class lose
		// their editor too.
		Component component = editor.getEditorComponent(element);
		if (getControlPanel().isAncestorOf(component)) {
			getControlPanel().remove(component);
		}
		getPresentationChooser().remove(element.getClass());
		// Remove the element from the left list.
		((LeftListModel) getLeftList().getModel()).removeElement(element);
	}

	/**
	 * Remove the element from the right, and left list. From this point the
	 * element is totally removed from the panel, and could be added again with
	 * the {@link #addConfigElement(ConfigElement, String)} method. The editor
	 * of the element will be removed, if it was still in the control panel. In
	 * a later time the editor may not be found.
	 * 
	 * @param elementId
	 *            the id of the ConfigElement to remove.
	 */
	public void removeConfigElement(String elementId) {
		// Iterate through the elements to find the value for the id.
		for (int i = 0; i < getLeftList().getModel().getSize(); i++) {
			// Only the first left-list element whose id matches, ignoring case, is removed. An
			// unknown id is silently ignored.
			if (((ConfigElement) getLeftList().getModel().getElementAt(i)).getId().equalsIgnoreCase(elementId)) {
				// If the right element is founded remove it and return.
				removeConfigElement((ConfigElement) getLeftList().getModel().getElementAt(i));
				return;
			}
		}
	}

	/**
	 * Remove all the elements with the id is in elementIds. For handling
	 * multiple ids at same time. It uses the
	 * {@link #removeConfigElement(String)} method internally.
	 * 
	 * @param elementIds
	 *            the ids of the elements to remove.
	 * 
	 * @see #removeConfigElement(String)
	 */
	public void removeConfigElements(String[] elementIds) {
		// Iterate through the ids and call removeConfigElement() method for them.
		for (int i = 0; i < elementIds.length; i++) {
			removeConfigElement(elementIds[i]);
		}
	}

	/**
	 * Get the default main layout. The default layout contains the src list, a
	 * details list, and the help panel for the selected element.
	 * 
	 * @return the default main layout.
	 */
	private JSplitPane getNormalView() {
		if (getNormalViewSplit() == null) {
			// Resize weight 1.0 gives all extra height to the lists on top, while the editor/help
			// area at the bottom keeps its size.
			setNormalViewSplit(new JSplitPane(JSplitPane.VERTICAL_SPLIT, true));

			BasicSplitPaneDivider divider = ((BasicSplitPaneUI) getNormalViewSplit().getUI()).getDivider();
			divider.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.GRAY));
			getNormalViewSplit().setTopComponent(getMainPanel());
			getNormalViewSplit().setBottomComponent(getControlPanel());
			getNormalViewSplit().setResizeWeight(1.0d);
		}
		return getNormalViewSplit();
	}

	/**
	 * @return the main panel containing the src list, a details list, and the
	 *         buttons.
	 */
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			// Columns 2 and 6 hold the two lists and are grouped, so both lists always get equal
			// width. Column 4 holds add/remove and column 8 holds move and file buttons.
			FormLayout layout = new FormLayout("4dlu, fill:min:grow, 2dlu, min, 2dlu, fill:min:grow, 2dlu, pref, 4dlu", "4dlu, pref, 2dlu ,pref, 4dlu, pref, 2dlu, pref, default:grow, 4dlu");
			layout.setColumnGroups(new int[][] { { 2, 6 } });

			CellConstraints cc = new CellConstraints();
			mainPanel.setLayout(layout);
			mainPanel.add(getSourcePanel(), cc.xywh(2, 2, 1, 8));
			mainPanel.add(getRightListScroll(), cc.xywh(6, 2, 1, 8));

			mainPanel.add(getAddButton(), cc.xy(4, 2));
			mainPanel.add(getRemoveButton(), cc.xy(4, 4));

			mainPanel.add(getMoveUpButton(), cc.xy(8, 2));
			mainPanel.add(getMoveDownButton(), cc.xy(8, 4));
			mainPanel.add(getOpenFileButton(), cc.xy(8, 6));
			mainPanel.add(getSaveFileButton(), cc.xy(8, 8));
		}
		return mainPanel;
	}

	/**
	 * Build the source panel's panel containing the left panel and a combo box
	 * for filter.
	 * 
	 * @return the source panel.
	 */
	private JPanel getSourcePanel() {
		if (sourcePanel == null) {

			CellConstraints cc = new CellConstraints();
			sourcePanel = new JPanel(new FormLayout("fill:pref:grow", "fill:min:grow, pref"));
			sourcePanel.setBackground(getLeftList().getBackground());
			
			sourcePanel.add(getLeftListScroll(), cc.xy(1, 1));
			sourcePanel.add(getLeftListFilter(), cc.xy(1, 2));
			
			sourcePanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.GRAY));
		}
		return sourcePanel;
	}

	/**
	 * Getter function for the filter box.
	 * 
	 * @return the filter box.
	 */
	protected JComboBox getLeftListFilter() {
		if (leftListFilter == null) {
			// Hack to display a default message in the combo box...
			leftListFilter = new JComboBox() {
				private static final long serialVersionUID = -1365858808443237955L;

                @Override
				public void paint(Graphics g) {
                    super.paint(g);
                    String str = getLeftListFilter().getEditor().getItem().toString();

                    if (str.length() == 0) {
                        Graphics g2 = g.create();
                        AlchemistGraphicsUtilities.renderMessageOnComponent(g2, "<Type filter keywords>", Color.GRAY, getLeftListFilter().getWidth(), getLeftListFilter().getHeight());
    					g2.dispose();
                    }
                }
			};

			leftListFilter.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Filtering is deferred to the event thread's next turn so the combo box has
					// committed the new selection first. Picking a tag also moves focus to the
					// list.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							((LeftListModel) getLeftList().getModel()).filter();
							if (getLeftListFilter().getSelectedIndex() != -1) {
								getLeftList().requestFocus();
							}
						}
					});
				}
			});
			
			leftListFilter.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
				@Override
				public void keyTyped(KeyEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						
						@Override
						public void run() {
							// Typing switches the box back to free-text mode by clearing any
							// selected tag before refiltering, which makes filter() use the typed
							// words.
							getLeftListFilter().setSelectedIndex(-1);
							((LeftListModel) getLeftList().getModel()).filter();
						}
					});
				}
			});
			
			// Set the filter to the editable feature. So we can
			// Handle the filter when the user types in the filter box.
			leftListFilter.setEditable(true);
			// Starting with empty text makes the initial free-text filter show every element.
			leftListFilter.setSelectedItem("");

			leftListFilter.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		}
		return leftListFilter;
	}

	/**
	 * The panel to control the formats. The element details will be added here.
	 * For specifying its parameters.
	 * 
	 * @return the control panel for this element.
	 */
	protected JPanel getControlPanel() {
		if (controlPanel == null) {
			controlPanel = new JPanel();
			controlPanel.setLayout(getControlLayout());
		}
		return controlPanel;
	}

	/**
	 * Get the add button, used for adding an element from the src list to the
	 * control panel.
	 * 
	 * @return the add button.
	 */
	private JButton getAddButton() {
		if (addButton == null) {
			addButton = new JButton(ADD_ACTION);
			addButton.setText("Add >");
		}
		return addButton;
	}

	/**
	 * Get the remove button, returns the remove button. Used removing the
	 * selected elements in the details list.
	 * 
	 * @return the remove button.
	 */
	private JButton getRemoveButton() {
		if (removeButton == null) {
			removeButton = new JButton(REMOVE_ACTION);
			removeButton.setText("< Remove");
		}
		return removeButton;
	}

	/**
	 * Get move up button, returns move up button. Used for moving up the
	 * selected elements in the details list.
	 * 
	 * @return the move up button.
	 */
	private JButton getMoveUpButton() {
		if (moveUpButton == null) {
			moveUpButton = new JButton(MOVE_UP_ACTION);
			moveUpButton.setPreferredSize(new Dimension(23, 23));
			moveUpButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/up.gif"));
		}
		return moveUpButton;
	}

	/**
	 * Get the move down button, returns the move down button. Used for moving
	 * down the elements in the details list.
	 * 
	 * @return the move down button.
	 */
	private JButton getMoveDownButton() {
		if (moveDownButton == null) {
			moveDownButton = new JButton(MOVE_DOWN_ACTION);
			moveDownButton.setPreferredSize(new Dimension(23, 23));
			moveDownButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/down.gif"));
		}
		return moveDownButton;
	}

	/**
	 * Get the scroll pane for the src list.
	 * 
	 * @return the src list scroll pane.
	 */
	private JScrollPane getLeftListScroll() {
		if (leftListScroll == null) {
			leftListScroll = new JScrollPane();
			leftListScroll.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.GRAY));
			leftListScroll.setViewportView(getLeftList());
		}
		return leftListScroll;
	}

	/**
	 * Get the right list scroll pane, returns the scrollpane containing the
	 * right src list.
	 * 
	 * @return the right src list scroll pane.
	 */
	private JScrollPane getRightListScroll() {

		if (rightListScroll == null) {
			rightListScroll = new JScrollPane();
			rightListScroll.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.GRAY));
			rightListScroll.setViewportView(getRightList());
		}
		return rightListScroll;
	}

	/**
	 * Get the src list, returns the src element list.
	 * 
	 * @return the src element list.
	 */
	protected JList getLeftList() {
		if (leftList == null) {
			leftList = new JList();
			leftList.setDragEnabled(true);
			leftList.setModel(new LeftListModel());
			leftList.setCellRenderer(new ConfigElementListCellRenderer(true));
			leftList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			leftList.addListSelectionListener(listSelectionListener);
			leftList.setSelectionBackground(AlchemistGraphicsUtilities.greyscale(leftList.getSelectionBackground()));
			leftList.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// A double click or Enter in the left list adds the selected elements, just
					// like the add button.
					if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
						ADD_ACTION.actionPerformed(null);
					}
				}
			});
			leftList.addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						ADD_ACTION.actionPerformed(null);
					}
				}
			});
		}
		return leftList;
	}

	/**
	 * Get the details list, returns the list containing the elements which are
	 * configured to output.
	 * 
	 * @return the details list.
	 */
	protected JList getRightList() {
		if (rightList == null) {
			rightList = new JList() {
				private static final long serialVersionUID = -1365858808443237955L;

				@Override
                protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					// When file support is enabled and the right list is empty, a hint telling the
					// user to add elements or double-click to open a file is drawn over the list.
					if (isFileSupportEnabled() && getRightList().getModel().getSize() == 0) {
						Graphics2D g2 = (Graphics2D) g.create();
						AlchemistGraphicsUtilities.renderMessageOnComponent(g2, FILE_LOAD_SUPPORT_TEXT, Color.GRAY, getWidth(), getHeight());
						g2.dispose();
					}
				}
			};
			rightList.setModel(new DefaultListModel());
			rightList.setCellRenderer(new ConfigElementListCellRenderer());
			// Single-interval selection keeps the selected rows contiguous, which the move actions
			// rely on when they use first index plus length.
			rightList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			rightList.addListSelectionListener(listSelectionListener);
			rightList.setSelectionBackground(AlchemistGraphicsUtilities.greyscale(rightList.getSelectionBackground()));
			rightList.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// A double click with nothing selected opens a file, if file support and an
					// open action are present. A double click on an item asks to remove it through
					// the remove action.
					if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
						if (getRightList().getSelectedIndex() == -1) {
							if (isFileSupportEnabled() && openFileAction != null) {
								openFileAction.actionPerformed(null);
							}
						} else {
							REMOVE_ACTION.actionPerformed(null);
						}
					}
				}
			});
		}
		return rightList;
	}

	/**
	 * Get the open file button.
	 * 
	 * @return the open file button.
	 */
	private JButton getOpenFileButton() {
		if (openFileButton == null) {
			if (openFileAction == null) {
				openFileButton = new JButton();
			} else {
				openFileButton = new JButton(openFileAction);
			}
			openFileButton.setPreferredSize(new Dimension(23, 23));
			// The button is shown only when file support is enabled and an action is set. Both
			// setters below repeat this rule.
			openFileButton.setVisible(fileSupportEnabled && openFileAction != null);
		}
		return openFileButton;
	}

	/**
	 * Get the save file button.
	 * 
	 * @return the button to save the file.
	 */
	private JButton getSaveFileButton() {
		if (saveFileButton == null) {
			if (saveFileAction == null) {
				saveFileButton = new JButton();
			} else {
				saveFileButton = new JButton(saveFileAction);
			}
			saveFileButton = new JButton(saveFileAction);
			saveFileButton.setPreferredSize(new Dimension(23, 23));
			saveFileButton.setVisible(fileSupportEnabled && saveFileAction != null);
		}
		return saveFileButton;
	}

	/**
	 * Get the help panel label, returns the help panel label.
	 * 
	 * @return the label of the help text
	 */
	protected JLabel getHelpPanelLabel() {
		if (helpPanelLabel == null) {
			helpPanelLabel = new JLabel();
			helpPanelLabel.setBackground(AlchemistGraphicsUtilities.ALCHEMIST_TOOLTIP_BGR);
			helpPanelLabel.setOpaque(true);
			helpPanelLabel.setText(DEFAULT_HELP_TITLE);
			helpPanelLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 1, 0, 1, Color.BLACK), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
		}
		return helpPanelLabel;
	}

	/**
	 * Get the help text area, returns the help text.
	 * 
	 * @return the text area of the help panel.
	 */
	protected JTextArea getHelpTextArea() {
		if (helpTextArea == null) {
			helpTextArea = new JTextArea();
			helpTextArea.setBackground(AlchemistGraphicsUtilities.ALCHEMIST_TOOLTIP_BGR);
			helpTextArea.setEditable(false);
			helpTextArea.setWrapStyleWord(true);
			helpTextArea.setLineWrap(true);
			helpTextArea.setText(defaultHelpText);
			helpTextArea.setBorder(BorderFactory.createEmptyBorder(0, 3, 3, 3));
			helpTextArea.setFont(getHelpPanelLabel().getFont());
		}
		return helpTextArea;
	}

	/**
	 * The default help text will be written to the text area when
	 * no element is selected.
	 * 
	 * @return the default help text.
	 */
	public String getDefaultHelpText() {
		return defaultHelpText;
	}

	/**
	 * Set the default help text of the component showned when no elements
	 * are selected. This method fires no state change event. The saved text
	 * is saved inside the component no other objects are influenced.
	 * 
	 * @param text
	 *            the text to set for the default.
	 */
	public void setDefaultHelpText(String text) {
		defaultHelpText = text;
		// The text area is updated right away only when nothing is selected in the left list.
		// Otherwise the new text appears at the next empty selection.
		if (getHelpTextArea().isVisible() && getLeftList().getSelectedIndex() == -1) {
			// Refresh text area if it is shown and no elements are selected.
			getHelpTextArea().setText(text);
		}
	}

	/**
	 * Returns the main help panel. Containing the label of the selected item
	 * and its help text.
	 * 
	 * @return the help panel.
	 */
	private JPanel getHelpPanel() {
		if (helpPanel == null) {
			helpPanel = new JPanel();

			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setViewportView(getHelpTextArea());
			scrollPane.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, Color.BLACK));

			FormLayout layout = new FormLayout("4dlu, fill:default:grow, 4dlu", "4dlu, fill:default, fill:default:grow, 4dlu");
			CellConstraints cc = new CellConstraints();

			helpPanel.setLayout(layout);
			helpPanel.add(getHelpPanelLabel(), cc.xy(2, 2));
			helpPanel.add(scrollPane, cc.xy(2, 3));
		}
		return helpPanel;
	}

	/**
	 * Refreshing the licensed state of the elements. At beginning there could
	 * be some of the elements, which was marked as unlicensed, and between the
	 * time the license was created.
	 */
	public void refreshLicenses() {
		// Load the last licensed state of the elements.
		if (licenseSupport != null) {
			licenseSupport.refresh();
			// Load the licensed state to the elements.
			for (int i = 0; i < getLeftList().getModel().getSize(); i++) {
				ConfigElement element = (ConfigElement) getLeftList().getModel().getElementAt(i);
				if (element.getLicenseName() != null) {
					element.setLicensed(licenseSupport.isLicensed(element.getLicenseName()));
				}
			}
		}
		// Reload the current selected elements help from the left list.
		if (getLeftList().getSelectedIndex() != -1) {
			// Trigger the value change event.
			getLeftList().setSelectedIndex(getLeftList().getSelectedIndex());
		}
	}

	/**
	 * Getter for the license support.
	 * 
	 * @return the class which is responsible of the loading, and verifying of
	 *         the licenses.
	 */
	public LicenseSupport getLicenseSupport() {
		return licenseSupport;
	}

	/**
	 * Setter for the license support. This class will be used to verify loaded
	 * licenses.
	 * 
	 * @param licenseSupport
	 *            the class which is responsible of the loading, and verifying
	 *            of the licenses.
	 */
	public void setLicenseSupport(LicenseSupport licenseSupport) {
		this.licenseSupport = licenseSupport;
		// Refresh licenses after license support is loaded.
		refreshLicenses();
	}

	/**
	 * Handle the valid changes events. Based on the valid state of the
	 * configuration this method fires valid events to listeners.
	 * 
	 */
	protected void handleValidityChanges() {
		// Listeners are told only about transitions between valid and invalid. While a
		// configuration is being read, the event is suppressed but the stored state is still
		// updated, so the same state is not reported later.
		boolean valid = isValidConfiguration();
		if (valid != this.validConfiguration) {
			if (!readingConfiguration) {
				getElementPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_CONFIGURATION_VALID, this.validConfiguration, valid);
			}
			this.validConfiguration = valid;
		}
	}

	/**
	 * Setting the helper Alchemist profile.
	 * 
	 * @param profile
	 *            the alchemist profile used for filter out init values.
	 */
	public void setProfile(AlchemistProfile profile) {
		this.profile = profile;
	}
	
	/**
	 * Update the alchemist profile with actual data in the editors.
	 */
	public void updateProfile() {
		ConfigElementEditor[] editors = getPresentationChooser().getEditorInstances();
		for (int i = 0; i < editors.length; i++) {
			if (editors[i] instanceof AlchemistProfileSupport) {
				((AlchemistProfileSupport)editors[i]).saveToProfile(profile);
			}
		}
	}
	
	/**
	 * Returns the helper profile used by the panel.
	 * 
	 * @return the helper profile.
	 */
	public AlchemistProfile getProfile() {
		return profile;
	}
	
	/**
	 * Add the element to the right list.
	 * 
	 * @param element
	 *            the element which will be added to thr right list.
	 */
	protected void addElement(ConfigElement element) {
		// Clone the element.
		try {
			// The right list holds clones, so the same left-list element can be added several
			// times and configured independently. A clone failure is printed and nothing is added.
			ConfigElement clone = element.clone();
			// Add property change listener to the clone.
			clone.addPropertyChangeListener(elementPropertyChangeListener);
			if (element instanceof ExternalEditorSupport) {
				// Only elements supporting an external editor get the editor-mode listener, which
				// switches the main view.
				clone.addPropertyChangeListener("Editormode", editorPropertyChangeListener);
			}
			// Add the element to the right list.
			((DefaultListModel) getRightList().getModel()).addElement(clone);
			// Fire the element list changed property change event.
			getElementPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_ELEMENT_LIST, null, clone);
			
			handleValidityChanges();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Remove the element from the right list.
	 * 
	 * @param element
	 *            the element which will be removed from the list.
	 */
	protected void removeElement(ConfigElement element) {
		// Remove the property change listener.
		element.removePropertyChangeListener(elementPropertyChangeListener);
		// Remove the element from the right list.
		((DefaultListModel) getRightList().getModel()).removeElement(element);
		// Fire the element list changed property change event.
		getElementPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_ELEMENT_LIST, element, null);
		
		// Removal is by equality in the model. The validity is rechecked because an invalid
		// element may have just left the list.
		handleValidityChanges();
	}

	/**
	 * Clear the details list of the program.
	 */
	public void clear() {
		// This swaps in an empty model without firing element-list or validity events.
		getRightList().setModel(new DefaultListModel());
	}

	/**
	 * Use the {@link #readConfiguration(ConfigurationReader, String[])} to read
	 * the configuration with all items.
	 * 
	 * @param reader
	 *            the reader which will load the elements.
	 * 
	 * @see #readConfiguration(ConfigurationReader, String[]).
	 */
	public void readConfiguration(ConfigurationReader reader) {
		readConfiguration(reader, null);
	}

	/**
	 * Read the configuration from the {@link ConfigurationReader}. The details
	 * list will be used to load the elements into. Before the reading remove
	 * the all elements.
	 * 
	 * @param reader
	 *            the configuration reader which will read the elements.
	 * @param groupFilter
	 *            the name list of the major group names, element list converted
	 *            from the readers items will contain only the elements of which
	 *            group name is contained in the filter collection. When to set
	 *            to {@code null} all elements will be included.
	 */
	public void readConfiguration(ConfigurationReader reader, String[] groupFilter) {
		// The reading flag suppresses validity events until the new list is complete. Readers that
		// do not support group filtering fall back to reading everything.
		this.readingConfiguration = true;
		// Read the elements from the reader.
		ConfigElement[] elements;
		if (groupFilter != null) {
			try {
				elements = reader.readConfiguration(groupFilter);
			} catch (OperationNotSupportedException e) {
				elements = reader.readConfiguration();
			}
		} else {
			elements = reader.readConfiguration();
		}
		// The new list is built in a separate model and swapped in once, so listeners see a single
		// list-change event with the model as new value.
		DefaultListModel model = new DefaultListModel();
		for (int i = 0; i < elements.length; i++) {
			try {
				ConfigElement clone = elements[i].clone();
				// Set the property change listener to the clone.
				clone.addPropertyChangeListener(elementPropertyChangeListener);
				if (elements[i] instanceof ExternalEditorSupport) {
					clone.addPropertyChangeListener("Editormode", editorPropertyChangeListener);
				}
				// Add the element to the list.
				model.addElement(clone);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		getRightList().setModel(model);
		// Fire the element list changed property change event.
		getElementPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_ELEMENT_LIST, null, model);
		
		handleValidityChanges();
		this.readingConfiguration = false;
	}

	/**
	 * Write the list of the selected {@link ConfigElement}s (from the right
	 * list), to the output.
	 * 
	 * @param writer
	 *            the configuration writer used for storing the elements.
	 * 
	 * @throws IOException
	 *             when the data could not be writen to the output channel.
	 */
	public void writeConfiguration(ConfigurationWriter writer) throws IOException {
		// Get the item array from the details list.
		List<Object> itemList = Arrays.asList(((DefaultListModel) getRightList().getModel()).toArray());
		// Write the items from the item array.
		writer.writeConfiguration(itemList.toArray(new ConfigElement[itemList.size()]));
	}

	/**
	 * Get the configuration elements (those in the right list), as an array.
	 * 
	 * @return the configuration elements in an array.
	 */
	public ConfigElement[] getConfiguration() {
		// Get the item array from the details list.
		List<Object> itemList = Arrays.asList(((DefaultListModel) getRightList().getModel()).toArray());
		// Return the items as an array.
		return itemList.toArray(new ConfigElement[itemList.size()]);
	}

	/**
	 * Valid only if every right-list element is valid. An empty list counts as valid.
	 */
	public boolean isValidConfiguration() {
		List<Object> itemList = Arrays.asList(((DefaultListModel) getRightList().getModel()).toArray());
		Iterator<Object> iterator = itemList.iterator();
		while (iterator.hasNext()) {
			ConfigElement element = (ConfigElement) iterator.next();
			if (!element.isValid()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns {@code true}, if the component is enabled to let the user
	 * configure actions which it has no currect license is supplied for.
	 * 
	 * @return {@code true}, if configuring those actions are allowed,
	 *         {@code false} otherwise.
	 */
	public boolean isIgnoreMissingLicense() {
		return ignoreMissingLicense;
	}

	/**
	 * If it is set to {@code true}, user can configure actions which it has
	 * no currect license is supplied for.
	 * 
	 * @param ignoreMissingLicense
	 *            {@code true} to ignore missing license (and allow
	 *            configuring the action), {@code false} otherwise.
	 */
	public void setIgnoreMissingLicense(boolean ignoreMissingLicense) {
		// The flag is also pushed to both list renderers so unlicensed entries are drawn according
		// to the same rule.
		this.ignoreMissingLicense = ignoreMissingLicense;
		((ConfigElementListCellRenderer) getLeftList().getCellRenderer()).setIgnoreLicense(ignoreMissingLicense);
		((ConfigElementListCellRenderer) getRightList().getCellRenderer()).setIgnoreLicense(ignoreMissingLicense);
	}

	/**
	 * Add property change listener for all properties.
	 * 
	 * @param listener
	 *            the property change listener which will be notified.
	 */
	public void addElementPropertyChangeListener(PropertyChangeListener listener) {
		getElementPropertyChangeSupport().addPropertyChangeListener(listener);
	}

	/**
	 * Add property change listener for the specified properties, identified by
	 * the propertyName.
	 * 
	 * @param propertyName
	 *            the identifier of the property listened.
	 * @param listener
	 *            the property change listener will be notified.
	 */
	public void addElementPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		getElementPropertyChangeSupport().addPropertyChangeListener(propertyName, listener);
	}

	/**
	 * Removes the listener from all properties.
	 * 
	 * @param listener
	 *            the property change listener which will be removed.
	 */
	public void removeElementPropertyChangeListener(PropertyChangeListener listener) {
		getElementPropertyChangeSupport().removePropertyChangeListener(listener);
	}

	/**
	 * Removes the listener from the specific property.
	 * 
	 * @param propertyName
	 *            the identifier of the property listened.
	 * @param listener
	 *            the property change listener which will be removed.
	 */
	public void removeElementPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		getElementPropertyChangeSupport().removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * @return {@code true}, if the file loading (opening through the panel) is
	 *         enabled, {@code false} otherwise.
	 */
	public boolean isFileSupportEnabled() {
		return fileSupportEnabled;
	}

	/**
	 * Enable/Disable the file loading, which is presented in the form of two
	 * buttons and properly intergrated with the panel layout. The
	 * 'OPEN FILE BUTTON' which allows the opening of files, and the
	 * 'SAVE FILE BUTTON' which allows the saving to files.
	 * 
	 * @param fileSupportEnabled
	 *            the fileSupportEnabled to set. If it is {@code true},
	 *            enabling the support, and {@code false} for disabling
	 */
	public void setFileSupportEnabled(boolean fileSupportEnabled) {
		this.fileSupportEnabled = fileSupportEnabled;
		getOpenFileButton().setVisible(fileSupportEnabled && openFileAction != null);
		getSaveFileButton().setVisible(fileSupportEnabled && saveFileAction != null);
	}

	/**
	 * Returns the {@link Action} which is added to the panel on the
	 * {@link #getOpenFileButton()} to provide, element configuration between
	 * sessions.
	 * 
	 * @return the open file action.
	 */
	public Action getOpenFileAction() {
		return openFileAction;
	}

	/**
	 * Set the {@link Action} which is added to the panel on the
	 * {@link #getOpenFileButton()} to provide, element configuration between
	 * sessions. If the new not null value is set for the action it is visible,
	 * otherwise is not.
	 * 
	 * @param openFileAction
	 *            the openFileAction to set.
	 */
	public void setOpenFileAction(Action openFileAction) {
		this.openFileAction = openFileAction;
		getOpenFileButton().setVisible(fileSupportEnabled && openFileAction != null);
		if (openFileAction != null) {
			getOpenFileButton().setAction(openFileAction);
		}
	}

	/**
	 * @return the saveFileAction
	 */
	public Action getSaveFileAction() {
		return saveFileAction;
	}

	/**
	 * @param saveFileAction
	 *            the saveFileAction to set
	 */
	public void setSaveFileAction(Action saveFileAction) {
		this.saveFileAction = saveFileAction;
		getSaveFileButton().setVisible(fileSupportEnabled && saveFileAction != null);
		if (saveFileAction != null) {
			getSaveFileButton().setAction(saveFileAction);
		}
	}

	/**
	 * Returns the tags currently in the filter combo box, in its sorted order. The result is empty
	 * until the deferred fill in initializeElements has run.
	 */
	public String[] getTags() {
		String[]result = new String[getLeftListFilter().getItemCount()];
		for (int i=0; i < result.length; i++) {
			result[i] = getLeftListFilter().getItemAt(i).toString();
		}			
		return result;
	}

	/**
	 * Selects the first tag equal to the argument, ignoring case. An unknown tag leaves the filter
	 * unchanged. A null tag throws NullPointerException when the box has items.
	 */
	public void setDefaultTag(String tag) {
		for (int i = 0; i < getLeftListFilter().getItemCount(); i++) {
			if (tag.equalsIgnoreCase(getLeftListFilter().getItemAt(i).toString())) {
				getLeftListFilter().setSelectedIndex(i);
				return;
			}
		}
	}
	
	protected void setElementPropertyChangeSupport(SwingPropertyChangeSupport elementPropertyChangeSupport) {
		this.elementPropertyChangeSupport = elementPropertyChangeSupport;
	}

	protected SwingPropertyChangeSupport getElementPropertyChangeSupport() {
		return elementPropertyChangeSupport;
	}

	protected void setFirstResized(boolean firstResized) {
		this.firstResized = firstResized;
	}

	protected boolean isFirstResized() {
		return firstResized;
	}

	protected void setNormalViewSplit(JSplitPane normalViewSplit) {
		this.normalViewSplit = normalViewSplit;
	}

	protected JSplitPane getNormalViewSplit() {
		return normalViewSplit;
	}

	protected void setMainLayout(CardLayout mainLayout) {
		this.mainLayout = mainLayout;
	}

	protected CardLayout getMainLayout() {
		return mainLayout;
	}

	protected void setPresentationChooser(ConfigElementPresentationChooser presentationChooser) {
		this.presentationChooser = presentationChooser;
	}

	protected ConfigElementPresentationChooser getPresentationChooser() {
		return presentationChooser;
	}

	protected void setControlLayout(CardLayout controlLayout) {
		this.controlLayout = controlLayout;
	}

	protected CardLayout getControlLayout() {
		return controlLayout;
	}
}
