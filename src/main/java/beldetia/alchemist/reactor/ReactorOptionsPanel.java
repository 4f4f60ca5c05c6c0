/*
 * Swing options page for a reactor run. On enterPage it reads the selected reaction, the reactant
 * iterators and earlier choices from an AlchemistState, then rebuilds the per-reaction widgets:
 * product checkboxes, ratio fields, synthesis-code selectors and the property-copy table. On
 * leavePage it writes every choice back to the state under the PROPERTY_KEY constants. Widgets are
 * created lazily by getters and laid out by getDefaultPanel in a scrolled card of holderPanel,
 * where three toggle buttons show or hide the advanced, synthesis-code and property-copy sections.
 * Listeners keep dependent widgets consistent and forward most changes through getNotifier, and
 * isCorrect validates the page, showing the reason in the bottom text. enterPage has to run before
 * leavePage, because the productInclude, ratioText and input combo arrays are only built there.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.reactor.reactioneditor.Properties;
import beldetia.alchemist.utils.AbstractAlchemistMoleculeEditor;
import beldetia.alchemist.utils.AlchemistFileChooserForJChem;
import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

/**
 * Page whose public state contract is the set of PROPERTY_KEY and PROPERTY_VALUE strings below;
 * other pages read these keys from the shared AlchemistState, so renaming a value changes what
 * they see.
 */
public class ReactorOptionsPanel extends AlchemistPage {

//	----------------------- Constants

	/**
	 * Property for the used mapping style
	 */
	public final static String PROPERTY_KEY_MAPPING_STYLE = "ReactorOptionsPanel_MappingStyle";

	/**
	 * Property for reaction center marking style
	 */
	public final static String PROPERTY_KEY_MARK_REACTION_CENTER = "ReactorOptionsPanel_MarkReactionCenter";

	/**
	 * Property for unambigous reactions
	 */
	public final static String PROPERTY_KEY_UNAMBIGOUS = "ReactorOptionsPanel_Unambigous";

	/**
	 * Property for multiple processing
	 */
	public final static String PROPERTY_KEY_MULTIPLE_PROC_MODE = "ReactorOptionsPanel_MultipleProcMode";

	/**
	 * Property for the output type
	 */
	public final static String PROPERTY_KEY_OUTPUT_TYPE = "ReactorOptionsPanel_OutputType";

	/**
	 * Property for the ignored features
	 */
	public final static String PROPERTY_KEY_IGNORE = "ReactorOptionsPanel_Ignore";

	/**
	 * Property for errors ignored
	 */
	public final static String PROPERTY_KEY_IGNORE_ERRORS = "ReactorOptionsPanel_IgnoreErrors";

	/**
	 * Property for the schema's synthesis code field is set to the file name
	 */
	public final static String PROPERTY_KEY_GENERATE_SCHEMA_SYNTHESIS_CODE_FROM_FILENAME = "ReactorOptionsPanel_GenerateSchemaSynthesisCodeFromFilename";

	/**
	 * Property for synthesis code field set to the file name for each input
	 */
	public final static String PROPERTY_KEY_GENERATE_INPUT_SYNTHESIS_CODE_FROM_FILENAME = "ReactorOptionsPanel_GenerateBooleanSynthesisCodeFromFilename";

	/**
	 * Property for synthesis code generation property
	 */
	public final static String PROPERTY_KEY_GENERATE_SYNTHESIS_CODE = "ReactorOptionsPanel_GenerateSynthesisCode";

	/**
	 * Property for the schema's synthesis code field
	 */
	public final static String PROPERTY_KEY_SCHEMA_SYNTHESIS_CODE_FIELD = "ReactorOptionsPanel_SchemaSynthesisCodeField";

	/**
	 * Property for the inputs synthesis code fields
	 */
	public final static String PROPERTY_KEY_INPUT_SYNTHESIS_CODE_FIELDS = "ReactorOptionsPanel_InputSynthesisCodeFields";

	/**
	 * Property for the output's synthesis code
	 */
	public final static String PROPERTY_KEY_OUTPUT_SYNTHESIS_CODE_FIELD = "ReactorOptionsPanel_OutputSynthesisCodeField";

	/**
	 * Property for manual selection of products
	 */
	public final static String PROPERTY_KEY_MANUAL_SELECTION = "ReactorOptionsPanel_ManualSelection";

	/**
	 * Property for output path
	 */
	public final static String PROPERTY_KEY_OUTPUT_PATH = "ReactorOptionsPanel_OutputPath";

	/**
	 * Property for output structure file format
	 */
	public final static String PROPERTY_KEY_OUTPUT_FORMAT = "ReactorOptionsPanel_OutputFormat";

	/**
	 * Property for last used directory
	 */
	public final static String PROPERTY_KEY_LAST_USED_DIR = "ReactorOptionsPanel_LastUsedDir";

	/**
	 * Property for mapping style name
	 */
	public final static String PROPERTY_KEY_MAPPING_STYLE_NAME = "ReactorOptionsPanel_MappingStyleName";

	/**
	 * Property for ignored features
	 */
	public final static String PROPERTY_KEY_IGNORE_NAME = "ReactorOptionsPanel_IgnoreName";

	/**
	 * Property for generating unsuccesful reactions
	 */
	public final static String PROPERTY_KEY_GENERATE_UNSUCCESFUL_REACTIONS = "ReactorOptionsPanel_GenerateUnsuccesfulReactions";

	/**
	 * Property for included products
	 */
	public final static String PROPERTY_KEY_INCLUDED_PRODUCTS = "ReactorOptionsPanel_IncludedProducts";

	/**
	 * Property for reactant ratio
	 */
	public final static String PROPERTY_KEY_REACTANT_RATIO = "ReactorOptionsPanel_ReactantRatio";

	/**
	 * Property for source property names
	 */
	public final static String PROPERTY_KEY_SOURCE_PROPERTY_NAMES = "SourcePropertyNames";

	/**
	 * Property for target property names
	 */
	public final static String PROPERTY_KEY_TARGET_PROPERTY_NAMES = "TargetPropertyNames";

	/**
	 * Property for pattern-based properties
	 */
	public final static String PROPERTY_KEY_PATTERN_BASED_PROPERTY_MAP = "PatternBasedPropertyMap";

	/**
	 * Property value for multi-process mode sequential
	 */
	public final static String PROPERTY_VALUE_MULTIPROC_MODE_SEQUENTIAL = "Sequential";

	/**
	 * Property value for multi-process mode combinatorial
	 */
	public final static String PROPERTY_VALUE_MULTIPROC_MODE_COMBINATORICAL = "Combinatorial";

	/**
	 * Property value for output type product
	 */
	public final static String PROPERTY_VALUE_OUTPUT_TYPE_PRODUCT = "Product";

	/**
	 * Property value for output type reaction
	 */
	public final static String PROPERTY_VALUE_OUTPUT_TYPE_REACTION = "Reaction";

	/**
	 * Property value for output type fused reaction
	 */
	public final static String PROPERTY_VALUE_OUTPUT_TYPE_FUSED = "Fused reaction";


//	----------------------- Local variables

	private static final long serialVersionUID = 2270633029935265256L;

	/**
	 * Combo labels for the mapping style; getMappingStyle turns them into 0, 1, 2 and 3 in this
	 * order, and leavePage also stores the selected label itself under
	 * PROPERTY_KEY_MAPPING_STYLE_NAME.
	 */
	private static final String MAPPING_STYLE_LABEL_NONE = "None";
	private static final String MAPPING_STYLE_LABEL_CHANGING = "Changing";
	private static final String MAPPING_STYLE_LABEL_COMPLETE = "Complete";
	private static final String MAPPING_STYLE_LABEL_MATCHING = "Matching";
	/**
	 * Taken from the state on each enterPage. When true, the reaction's products act as inputs and
	 * its reactants as outputs, synthesis-code options are disabled and manual selection is turned
	 * off.
	 */
	private boolean reversed = false;
	private JPanel defaultPanel = null;
	private JComboBox cmbMappingStyle = null;
	private JCheckBox chkUnambiguous = null;
	private JComboBox cmbMultipleProcMode = null;
	private JComboBox cmbOutputType = null;
	private JCheckBox chkRuleReactivityExclude = null;
	private JCheckBox chkRuleSelectivity = null;
	private JCheckBox chkRuleTolerance = null;
	private JCheckBox chkGenerateUnsuccesful = null;
	private JCheckBox ignoreErrorsCheck = null;
	private JCheckBox manualSelectionCheck = null;
	private JCheckBox markReactionCenterCheck = null;
	private JTextField txtOutputPath = null;
	private JButton buttBrowse = null;
	private AlchemistFileChooserForJChem saveDialog = null;
	private AlchemistFileChooserForJChem openDialog = null;
	private AlchemistFileChooserForJChem saveConfigChooser = null;
	private String fileFormat = null;
	/**
	 * Pipe-separated names of the ignored rules, rebuilt as a side effect of getIgonoreRules,
	 * which leavePage therefore calls before storing this field.
	 */
	private String ignoreNames = "";
	private JPanel productIncludePanel = null;
	/**
	 * One checkbox per output molecule, rebuilt by createProductIncludeCheckBoxes; the index in
	 * the array is the product index stored in PROPERTY_KEY_INCLUDED_PRODUCTS.
	 */
	private JCheckBox[] productInclude = null;
	/**
	 * One text field per input molecule, rebuilt by createRatioTextAreas and read by getRatio,
	 * isMarkReactionCenterPossible and the ratio listeners; it is null until the first enterPage.
	 */
	private JTextField[] ratioText = null;
	private JPanel ratioPanel = null;
	private JPanel productIncludeEvenPanel = null;
	private JPanel productIncludeOddPanel = null;
	private JPanel advancedOptionsPanel = null;
	private JPanel generalOptionsPanel = null;

	private JPanel propertiesPanel = null;
	private JLabel generateUnsuccesfulLabel = new JLabel("Generate unsuccessful reactions");
	private JLabel manualSelectionLabel = new JLabel("Manual product selection");
	private JTable propertiesTable = null;
	private JCheckBox generateSynthesisCodeCheck = null;
	private JComboBox schemaSynthesisCodeFieldCombo = null;
	/**
	 * One combo per input, rebuilt on each enterPage by createInputSynthCodeComboBoxes, so its
	 * length always follows the current reactant (or, when reversed, product) count.
	 */
	private JComboBox[] inputSynthesisCodeFieldCombos = null;
	private JTextField outputSynthesisCodeText = null;
	private JPanel synthesisCodeOptionsPanel = null;
	private JToggleButton synthesisCodeFeaturesToggle = null;
	private JToggleButton propertiesToggle = null;
	/**
	 * Number of output molecules of the current reaction, as set in enterPage; leavePage loops
	 * over exactly this many productInclude entries.
	 */
	private int productCount;
	private JPanel holderPanel = null;
	private JPanel borderPanel = null;
	private JToggleButton advancedFeaturesToggle;
	/**
	 * Mirrors the last Boolean sent by the property table's "PropertyCopyValid" event; while
	 * false, isCorrect fails before any other check.
	 */
	private boolean propertyCopyValid = true;
	/**
	 * Iterator revision numbers seen on the previous enterPage, compared with the new ones to
	 * decide whether the property-copy table rows are stale.
	 */
	private long[] reactantIteratorRevisions = null;
	/**
	 * Shared listener, attached to every ratio field and detached again when the fields are
	 * rebuilt.
	 */
	private final DocumentListener ratioChangeListener = new DocumentListener() {

		// Property copying is offered only while every ratio field holds exactly "1". For example,
		// "1:1" enables the properties toggle, while "1:2" disables it and hides the properties
		// panel even if the toggle is still selected.
		private void handleChanges(final DocumentEvent e) {
			if (ratioText != null) {
				boolean enabled = true;
				for (final JTextField text : ratioText) {
					if (!"1".equalsIgnoreCase(text.getText())) {
						enabled = false;
						break;
					}
				}
				getPropertiesToggle().setEnabled(enabled);
				getPropertiesPanel().setVisible(enabled && getPropertiesToggle().isSelected());
			}
			// Fired on every edit, whether or not the ratio is valid, with old and new values that
			// differ, so listeners can re-run validation.
			getNotifier().firePropertyChange(ReactorOptionsPanel.PROPERTY_KEY_REACTANT_RATIO, false, true);
		}

		@Override
		public void changedUpdate(final DocumentEvent e) {
			handleChanges(e);
		}

		@Override
		public void insertUpdate(final DocumentEvent e) {
			handleChanges(e);
		}

		@Override
		public void removeUpdate(final DocumentEvent e) {
			handleChanges(e);
		}
	};
	private JLabel markReactionCenterLabel;

//	----------------------- Constructors and initializers

	public ReactorOptionsPanel() {
		// initialize has to run first because it installs the holder panel and the file choosers
		// that later calls depend on.
		initialize();
		// The bottom area shows validation messages from isCorrect; it starts hidden and is shown
		// only when a check fails.
		getBottomPanel().setBackground(AlchemistGraphicsUtilities.ALCHEMIST_TOOLTIP_BGR);
		getBottomTextLabel().setOpaque(false);
		setBottomTextVisible(false);
	}

	private void initialize() {
		setLayout(new BorderLayout());
		add(getHolderPanel(), BorderLayout.CENTER);

		try {
			// Save dialog
			setSaveDialog(new AlchemistFileChooserForJChem());
			// Browse casts the selected filter to MolFileFilter to get the extension and format,
			// so the save dialog offers only the default save filters and turns off the accept-all
			// filter.
			getSaveDialog().addDefaultSaveFileFilters();
			getSaveDialog().setAcceptAllFileFilterUsed(false);

			// Open config dialog
			setOpenDialog(new AlchemistFileChooserForJChem());
			// The open dialog accepts only XML files, through XMLFileFilter.
			getOpenDialog().addChoosableFileFilter(new XMLFileFilter());
			getOpenDialog().setAcceptAllFileFilterUsed(false);

		} catch (final Exception ex) {
		}
	}

//	----------------------- Local functions

	private int[] getRatio() {
		// Parses each ratio field as an int and returns null if any field fails to parse. A lone
		// field is valid when it is at least 0. Several fields are valid only if none is negative,
		// at most two distinct values occur, and exactly one field is 1 or all of them are 1.
		final int[] data = new int[ratioText.length];
		for (int i = 0; i < data.length; ++i) {
			try {
				data[i] = Integer.parseInt(ratioText[i].getText().trim());
			} catch (final Exception ex) {
				return null;
			}
		}
		// A single-input reaction needs only a non-negative number, so "0" and "5" both pass.
		if (data.length == 1 && data[0] >= 0) {
			return data;
		}

		// Examples: "1:3:3" has one 1 and values {1,3}, so it is valid. "1:1:2" has two 1s out of
		// three, so it is rejected. "2:3:1" has three distinct values, so it is rejected. "2:2"
		// has no 1, so it is rejected.
		boolean valid = true;
		int oneCount = 0;
		final Set<Integer> values = new HashSet<Integer>();
		for (int i = 0; i < data.length && valid; ++i) {
			if (data[i] == 1) {
				++oneCount;
			}

			if (data[i] < 0) {
				valid = false;
			} else {
				values.add(data[i]);
			}
		}
		if (oneCount != 1 && oneCount != data.length) {
			valid = false;
		}
		// This caps the distinct values at two: the single 1 plus one shared N.
		if (values.size() > 2) {
			valid = false;
		}
		return valid ? data : null;
	}

	/**
	 * creates and initializes the save config dialog
	 */
	protected AlchemistFileChooserForJChem getSaveConfigChooser() {
		// Created on first use with an XML filter; if construction throws, the exception is
		// swallowed and null is returned.
		if (saveConfigChooser == null) {
			try {
				saveConfigChooser = new AlchemistFileChooserForJChem();
				saveConfigChooser.setFileFilter(new XMLFileFilter());
			} catch (final Exception ex) {

			}

		}
		return saveConfigChooser;
	}

	@Override
	public boolean isCorrect() {
		// The bottom text is hidden first, so that a message stays visible only while its check is
		// still failing.
		setBottomTextVisible(false);
		boolean isProductSelected = false;
		if (!propertyCopyValid) {
			return false;
		}

		// True as soon as any product checkbox is ticked; isCorrect reads productInclude, so it
		// fails before enterPage has built that array.
		for (int i = 0; i < productInclude.length; i++) {
			isProductSelected = isProductSelected || productInclude[i].isSelected();
		}

		// The message chosen depends on the number of ratio fields, so it describes the expected
		// pattern, for example "1:N" or "N:1" for two inputs.
		if (getRatio() == null) {
			if (ratioText.length == 1) {
				setBottomText("Invalid ratio. Ratio must be a positive integer or 0.");
			} else if (ratioText.length == 2) {
				setBottomText("Invalid ratio. Ratio must be in format \"1:N\" or \"N:1\", where N is a positive integer or 0.");
			} else if (ratioText.length == 3) {
				setBottomText("Invalid ratio. Ratio must be in format \"1:N:N\", "
						+ "\"N:1:N\" or \"N:N:1\", where N is a positive integer or 0.");
			} else {
				setBottomText("Invalid ratio. Ratio must be in format \"1:N:N:N\", " +
						"where N is a positive integer or 0. Position of the \"1\" is variable.");
			}
			setBottomTextVisible(true);
			return false;
		}

		// Synthesis-code fields are checked only when generation is on and the page is not
		// reversed, the same conditions under which those options can be used.
		if (!reversed && getGenerateSynthesisCodeCheck().isSelected()) {
			if (getSchemaSynthesisCodeFieldCombo().getSelectedItem() == null) {
				setBottomText("No schema synthesis code field selected. Select a field, or disable synthesis code generation.");
				setBottomTextVisible(true);
				return false;
			}

			if (getOutputSynthesisCodeText().getText().trim().length() == 0) {
				setBottomText("No output synthesis code field selected. Select a field, or disable synthesis code generation.");
				setBottomTextVisible(true);
				return false;
			}

			// Each input combo must exist and have a selection; one empty selector is enough to
			// block the page.
			for (int i = 0; i < getInputSynthesisCodeFieldCombos().length; i++) {
				if (getInputSynthesisCodeFieldCombos()[i] == null ||
						getInputSynthesisCodeFieldCombos()[i].getSelectedItem() == null) {
					setBottomText("No synthesis code field selected. Select a field, or disable synthesis code generation.");
					setBottomTextVisible(true);
					return false;
				}
			}
		}

		// Final rule: an output path is required, and at least one product must be included unless
		// the output type is Reaction, where no product selection is needed.
		return (txtOutputPath.getText().length() > 0) &&
			(isProductSelected || ((String)cmbOutputType.getSelectedItem()).equalsIgnoreCase(PROPERTY_VALUE_OUTPUT_TYPE_REACTION));
	}

	private JPanel getDefaultPanel() {
		if (defaultPanel == null) {
			final CellConstraints cc = new CellConstraints();
			defaultPanel = new JPanel(new BorderLayout());
			defaultPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			// Four columns with padding on both sides, and rows that alternate content and gaps.
			// General options go in row 2, the three toggles in rows 4, 8 and 12, and their
			// collapsible panels in rows 6, 10 and 14.
			defaultPanel.setLayout(new FormLayout("4dlu, pref, fill:min:grow, 4dlu",
					"4dlu, pref, 2dlu, min, 2dlu, " +
					"pref, 2dlu, min, 2dlu, pref, 2dlu, min, 2dlu, pref, 4dlu"));
			defaultPanel.setFont(new Font("Tahoma", Font.BOLD, 11));
			defaultPanel.setName("pnlDefault");

			defaultPanel.add(getGeneralOptionsPanel(), cc.xyw(2, 2, 2));
			defaultPanel.add(getAdvancedFeaturesToggle(), cc.xy(2, 4));
			defaultPanel.add(getAdvancedOptionsPanel(), cc.xyw(2, 6, 2));
			defaultPanel.add(getSynthesisCodeFeaturesToggle(), cc.xy(2, 8));
			defaultPanel.add(getSynthesisCodeOptionsPanel(), cc.xyw(2, 10, 2));
			defaultPanel.add(getPropertiesToggle(), cc.xy(2, 12));
			defaultPanel.add(getPropertiesPanel(), cc.xyw(2, 14, 2));

			// All three collapsible sections start hidden; their toggles start unselected, so the
			// states match until the user clicks.
			getAdvancedOptionsPanel().setVisible(false);
			getSynthesisCodeOptionsPanel().setVisible(false);
			getPropertiesPanel().setVisible(false);
		}
		return defaultPanel;
	}

	protected JPanel getSynthesisCodeOptionsPanel() {
		if (synthesisCodeOptionsPanel == null) {
			synthesisCodeOptionsPanel = new JPanel();
		}
		return synthesisCodeOptionsPanel;
	}

	protected JPanel getPropertiesPanel() {
		if (propertiesPanel == null) {
			propertiesPanel = new JPanel(new BorderLayout());

			// Vertical scrolling only, so a long property table scrolls instead of widening the
			// page.
			final JScrollPane scroll = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scroll.setViewportView(getPropertiesTable());
			scroll.getViewport().setBackground(Color.WHITE);
			propertiesPanel.add(scroll, BorderLayout.NORTH);
		}

		return propertiesPanel;
	}

	protected JTable getPropertiesTable() {
		if (propertiesTable == null) {
			// The table comes from ReactorPropertyCopyUtils, which also fills it in enterPage and
			// reads it back in leavePage.
			propertiesTable = ReactorPropertyCopyUtils.createCopyPropertyTable(null);
			propertiesTable.addPropertyChangeListener("PropertyCopyValid",
				new PropertyChangeListener() {
					@Override
					public void propertyChange(final PropertyChangeEvent evt) {
						// Only Boolean values update the flag; any other value leaves
						// propertyCopyValid unchanged, but the event is still forwarded.
						if (evt.getNewValue() instanceof Boolean) {
							propertyCopyValid = (Boolean) evt.getNewValue();
						}
						// Re-fired through the page notifier so that listeners of the page hear
						// about the change and can re-check isCorrect.
						getNotifier().firePropertyChange(evt);
					}
				}
			);
		}
		return propertiesTable;
	}

	private JPanel getGeneralOptionsPanel() {
		if (generalOptionsPanel == null) {
			final CellConstraints cc = new CellConstraints();
			// Label column, gap, a growing field column and a narrow column for the Browse button,
			// which fields in other rows span with xyw.
			generalOptionsPanel = new JPanel(new FormLayout(
					"pref, 2dlu, fill:min:grow, min",
					"pref, 2dlu, pref, 2dlu, " +
							"pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref"));

			generalOptionsPanel.add(new JLabel("Output file"), cc.xy(1, 1));
			generalOptionsPanel.add(getTxtOutputPath(), cc.xy(3, 1));
			generalOptionsPanel.add(getButtBrowse(), cc.xy(4, 1));

			generalOptionsPanel.add(new JLabel("Reactant combination"), cc.xy(1, 3));
			generalOptionsPanel.add(getCmbMultipleProcMode(), cc.xyw(3, 3, 2));

			generalOptionsPanel.add(new JLabel("Output type"), cc.xy(1, 5));
			generalOptionsPanel.add(getCmbOutputType(), cc.xyw(3, 5, 2));

			generalOptionsPanel.add(new JLabel("Mapping style"), cc.xy(1, 7));
			generalOptionsPanel.add(getCmbMappingStyle(), cc.xyw(3, 7, 2));

			generalOptionsPanel.add(markReactionCenterLabel = new JLabel("Mark reaction center"), cc.xy(1, 9));
			generalOptionsPanel.add(getMarkReactionCenterCheck(), cc.xyw(3, 9, 2));

			generalOptionsPanel.add(manualSelectionLabel, cc.xy(1, 11));
			generalOptionsPanel.add(getManualSelectionCheck(), cc.xyw(3, 11, 2));

			generalOptionsPanel.add(new JLabel("Ignore errors"), cc.xy(1, 13));
			generalOptionsPanel.add(getIgnoreErrorsCheck(), cc.xyw(3, 13, 2));
		}
		return generalOptionsPanel;
	}

	protected JPanel getAdvancedOptionsPanel() {
		if (advancedOptionsPanel == null) {
			final CellConstraints cc = new CellConstraints();
			// The ratio row and the included-products row span columns 3 to 6, so the variable
			// number of fields and checkboxes can use the full width.
			advancedOptionsPanel = new JPanel(new FormLayout(
			"pref, 2dlu, fill:min:grow, min, min, min",
			"pref, 2dlu, pref, 2dlu, " +
					"pref, 2dlu, pref, 2dlu, " +
					"pref, 2dlu, pref, 2dlu, " +
					"pref, 2dlu, pref"));
			advancedOptionsPanel.add(new JLabel("Ratio"), cc.xy(1, 1));
			advancedOptionsPanel.add(getRatioPanel(), cc.xyw(3, 1, 4));

			advancedOptionsPanel.add(generateUnsuccesfulLabel, cc.xy(1, 5));
			advancedOptionsPanel.add(getChkGenerateUnsuccesful(), cc.xyw(3, 5, 4));

			advancedOptionsPanel.add(new JLabel("Unambiguous only"), cc.xy(1, 7));
			advancedOptionsPanel.add(getChkUnambiguous(), cc.xyw(3, 7, 4));

			advancedOptionsPanel.add(new JLabel("Ignore reaction rules"), cc.xy(1, 9));
			advancedOptionsPanel.add(getCmbRuleReactivityExclude(), cc.xyw(3, 9, 4));
			advancedOptionsPanel.add(getChkRuleSelectivity(), cc.xyw(3, 11, 4));
			advancedOptionsPanel.add(getChkRuleTolerance(), cc.xyw(3, 11, 4));

			advancedOptionsPanel.add(new JLabel("Included products"), cc.xy(1, 15));
			advancedOptionsPanel.add(getProductIncludePanel(), cc.xyw(3, 15, 4));
		}
		return advancedOptionsPanel;
	}

	protected JComboBox getCmbMappingStyle() {
		if (cmbMappingStyle == null) {
			// The order of these items matters: the output type listener resets to index 0, which
			// is None, and getMappingStyle maps the labels to numbers.
			cmbMappingStyle = new JComboBox();
			cmbMappingStyle.addItem(MAPPING_STYLE_LABEL_NONE);
			cmbMappingStyle.addItem(MAPPING_STYLE_LABEL_CHANGING);
			cmbMappingStyle.addItem(MAPPING_STYLE_LABEL_COMPLETE);
			cmbMappingStyle.addItem(MAPPING_STYLE_LABEL_MATCHING);
		}
		return cmbMappingStyle;
	}

	private JCheckBox getManualSelectionCheck() {
		if (manualSelectionCheck == null) {
			manualSelectionCheck = new JCheckBox();
		}
		return manualSelectionCheck;
	}

	private JCheckBox getChkUnambiguous() {
		if (chkUnambiguous == null) {
			chkUnambiguous = new JCheckBox();
		}
		return chkUnambiguous;
	}

	private JComboBox getCmbMultipleProcMode() {
		if (cmbMultipleProcMode == null) {
			// Sequential is item 0; enterPage falls back to it when the stored mode is missing or
			// there is only one reactant iterator.
			cmbMultipleProcMode = new JComboBox();
			cmbMultipleProcMode.addItem(PROPERTY_VALUE_MULTIPROC_MODE_SEQUENTIAL);
			cmbMultipleProcMode.addItem(PROPERTY_VALUE_MULTIPROC_MODE_COMBINATORICAL);
		}
		return cmbMultipleProcMode;
	}

	protected JComboBox getCmbOutputType() {
		if (cmbOutputType == null) {
			cmbOutputType = new JComboBox();
			cmbOutputType.addItem(PROPERTY_VALUE_OUTPUT_TYPE_PRODUCT);
			cmbOutputType.addItem(PROPERTY_VALUE_OUTPUT_TYPE_REACTION);
			cmbOutputType.addItem(PROPERTY_VALUE_OUTPUT_TYPE_FUSED);
			cmbOutputType.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					// The new output type is announced before the dependent widgets are updated.
					getNotifier().firePropertyChange(PROPERTY_KEY_OUTPUT_TYPE, null, getCmbOutputType().getSelectedItem());
					// Only the Reaction output type supports a mapping style; for Product and
					// Fused reaction the combo is disabled and reset to None.
					getCmbMappingStyle().setEnabled(((String) getCmbOutputType().getSelectedItem()).equalsIgnoreCase(
							PROPERTY_VALUE_OUTPUT_TYPE_REACTION));
					if (!getCmbMappingStyle().isEnabled()) {
						getCmbMappingStyle().setSelectedIndex(0);
					}
					// Reaction-center marking needs the Reaction type and all ratios equal to 1.
					// When it becomes unavailable, the check is cleared so that a stale selection
					// is not stored by leavePage.
					getMarkReactionCenterCheck().setEnabled(isMarkReactionCenterPossible());
					markReactionCenterLabel.setEnabled(isMarkReactionCenterPossible());
					if (!markReactionCenterCheck.isEnabled()) {
						markReactionCenterCheck.setSelected(false);
					}

					// Ratio fields stay locked while the reaction center is marked, so the
					// all-ones ratio that allowed marking can't be changed underneath it.
					for (final JTextField ratioField : ratioText) {
						ratioField.setEnabled(!markReactionCenterCheck.isSelected());
					}

					// Generating unsuccessful reactions is not offered for Product output;
					// leavePage also stores false in that case, whatever the check says.
					getChkGenerateUnsuccesful().setEnabled(
							!PROPERTY_VALUE_OUTPUT_TYPE_PRODUCT.equals(cmbOutputType.getSelectedItem()));
					generateUnsuccesfulLabel.setEnabled(
							!PROPERTY_VALUE_OUTPUT_TYPE_PRODUCT.equals(cmbOutputType.getSelectedItem()));

					// Manual product selection is unavailable for reversed reactions and for Fused
					// reaction output.
					getManualSelectionCheck().setEnabled(
							!reversed && !PROPERTY_VALUE_OUTPUT_TYPE_FUSED.equals(cmbOutputType.getSelectedItem()));

					manualSelectionLabel.setEnabled(
							!reversed && !PROPERTY_VALUE_OUTPUT_TYPE_FUSED.equals(cmbOutputType.getSelectedItem()));
				}
			});
		}
		return cmbOutputType;
	}

	private JCheckBox getIgnoreErrorsCheck() {
		if (ignoreErrorsCheck == null) {
			ignoreErrorsCheck = new JCheckBox();
		}
		return ignoreErrorsCheck;
	}

	private JCheckBox getCmbRuleReactivityExclude() {
		if (chkRuleReactivityExclude == null) {
			chkRuleReactivityExclude = new JCheckBox();
			chkRuleReactivityExclude.setText("Reactivity and exclude");
		}
		return chkRuleReactivityExclude;
	}

	private JCheckBox getChkRuleSelectivity() {
		if (chkRuleSelectivity == null) {
			chkRuleSelectivity = new JCheckBox();
			chkRuleSelectivity.setText("Selectivity");
		}
		return chkRuleSelectivity;
	}

	private JCheckBox getChkRuleTolerance() {
		if (chkRuleTolerance == null) {
			chkRuleTolerance = new JCheckBox();
			chkRuleTolerance.setText("Tolerance");
		}
		return chkRuleTolerance;
	}

	private JCheckBox getChkGenerateUnsuccesful() {
		if (chkGenerateUnsuccesful == null) {
			chkGenerateUnsuccesful = new JCheckBox();
		}
		return chkGenerateUnsuccesful;
	}

	private JCheckBox getMarkReactionCenterCheck() {
		if (markReactionCenterCheck == null) {
			markReactionCenterCheck = new JCheckBox();
			// Marking the reaction center locks the ratio fields, and unmarking it unlocks them.
			markReactionCenterCheck.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					for (final JTextField textField : ratioText) {
						textField.setEnabled(!markReactionCenterCheck.isSelected());
					}
				}
			});
		}
		return markReactionCenterCheck;
	}

	private boolean isMarkReactionCenterPossible() {
		boolean modifiedRatio = false;
		// Returns true only when the output type is at index 1 (Reaction) and every ratio field
		// reads exactly "1". For example, Reaction with "1:1" gives true, while Reaction with
		// "1:2" or Product with "1:1" gives false.
		for (final JTextField ratioField : ratioText) {
			if (!ratioField.getText().equalsIgnoreCase("1")) {
				modifiedRatio = true;
			}
		}
		return cmbOutputType.getSelectedIndex() == 1 && !modifiedRatio;
	}

	protected JTextField getTxtOutputPath() {
		if (txtOutputPath == null) {
			txtOutputPath = new JTextField();
			// The path can't be typed; it is filled only by the Browse dialog, which also records
			// the matching file format.
			txtOutputPath.setEnabled(false);
		}
		return txtOutputPath;
	}

	private JButton getButtBrowse() {
		if (buttBrowse == null) {
			buttBrowse = new JButton();
			buttBrowse.setText("Browse...");
			buttBrowse.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					if (getSaveDialog() != null) {
						// If the chosen path lacks the filter's extension, it is appended with a
						// dot: "out" with extension "sdf" becomes "out.sdf".
						if (getSaveDialog().showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
							String s = getSaveDialog().getSelectedFile().getAbsolutePath();
							final String ext = ((MolFileFilter)getSaveDialog().getFileFilter()).getExtension();
							if (!s.endsWith(ext)) {
								s = s + "." + ext;
							}
							getTxtOutputPath().setText(s);
							// The output format comes from the same filter as the extension, so
							// the path and format stored by leavePage agree.
							setFileFormat(((MolFileFilter)getSaveDialog().getFileFilter()).getFormat());
						}
						// Fired even when the dialog is cancelled, carrying the unchanged path.
						getNotifier().firePropertyChange(PROPERTY_KEY_OUTPUT_PATH, null, getTxtOutputPath().getText());
					}
				}

			});
		}
		return buttBrowse;
	}

	/**
	 * Returns the check for asking the user to generate synthesis code.
	 * @return the check for asking the user to generate synthesis code
	 */
	protected JCheckBox getGenerateSynthesisCodeCheck() {
		if (generateSynthesisCodeCheck == null) {
			// Toggling generation enables or disables the schema combo, the output field and every
			// input combo together, then announces the new value.
			generateSynthesisCodeCheck = new JCheckBox(new AbstractAction() {
				private static final long serialVersionUID = 5718705111160784898L;

				@Override
				public void actionPerformed(final ActionEvent e) {
					final boolean enabled = getGenerateSynthesisCodeCheck().isSelected();
					getSchemaSynthesisCodeFieldCombo().setEnabled(enabled);
					getOutputSynthesisCodeText().setEnabled(enabled);
					for (int i = 0; i < getInputSynthesisCodeFieldCombos().length; ++i) {
						getInputSynthesisCodeFieldCombos()[i].setEnabled(enabled);
					}
					getNotifier().firePropertyChange(PROPERTY_KEY_GENERATE_SYNTHESIS_CODE, !enabled, enabled);
				}

			});
		}
		return generateSynthesisCodeCheck;
	}

	/**
	 * Returns the schema property field selector.
	 * @return the schema property field selector
	 */
	protected JComboBox getSchemaSynthesisCodeFieldCombo() {
		if (schemaSynthesisCodeFieldCombo == null) {
			schemaSynthesisCodeFieldCombo = new JComboBox();
			schemaSynthesisCodeFieldCombo.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					getNotifier().firePropertyChange(PROPERTY_KEY_SCHEMA_SYNTHESIS_CODE_FIELD, null,
							getSchemaSynthesisCodeFieldCombo().getSelectedItem());
				}

			});
			// The combo's initial enabled state follows the generation check, which the check's
			// action keeps in sync later.
			schemaSynthesisCodeFieldCombo.setEnabled(getGenerateSynthesisCodeCheck().isSelected());

		}
		return schemaSynthesisCodeFieldCombo;
	}

	/**
	 * Returns the output synthesis code text field.
	 * @return the output synthesis code text field
	 */
	protected JTextField getOutputSynthesisCodeText() {
		if (outputSynthesisCodeText == null) {
			outputSynthesisCodeText = new JTextField();
			// Every edit of the output field name is forwarded at once under
			// PROPERTY_KEY_OUTPUT_SYNTHESIS_CODE_FIELD.
			outputSynthesisCodeText.setEnabled(getGenerateSynthesisCodeCheck().isSelected());
			outputSynthesisCodeText.getDocument().addDocumentListener(new DocumentListener() {

				private void handleChanges(final DocumentEvent e) {
					getNotifier().firePropertyChange(PROPERTY_KEY_OUTPUT_SYNTHESIS_CODE_FIELD, null,
							getOutputSynthesisCodeText().getText());
				}

				@Override
				public void removeUpdate(final DocumentEvent e) {
					handleChanges(e);
				}

				@Override
				public void insertUpdate(final DocumentEvent e) {
					handleChanges(e);
				}

				@Override
				public void changedUpdate(final DocumentEvent e) {
					handleChanges(e);
				}
			});
		}

		return outputSynthesisCodeText;
	}

	private Integer getMappingStyle() {
		// Maps the selected label to an Integer: Changing 1, Complete 2, Matching 3; None or any
		// other value gives 0.
		final Object mappingStyle = getCmbMappingStyle().getSelectedItem();

		if (MAPPING_STYLE_LABEL_CHANGING.equals(mappingStyle)) {
			return Integer.valueOf(1);
		}
		if (MAPPING_STYLE_LABEL_COMPLETE.equals(mappingStyle)) {
			return Integer.valueOf(2);
		}
		if (MAPPING_STYLE_LABEL_MATCHING.equals(mappingStyle)) {
			return Integer.valueOf(3);
		}
		return Integer.valueOf(0);
	}

	private Boolean isMarkRecationCenterEnabled() {
		return Boolean.valueOf(getMarkReactionCenterCheck().isSelected());
	}

	private Integer getIgonoreRules() {
		int retVal = 0;
		// Builds a bit mask and its names together: Reactivity and Exclude is 1, Selectivity 2,
		// Tolerance 4. With Selectivity and Tolerance ticked, the result is 6 and ignoreNames is
		// "Selectivity|Tolerance".
		ignoreNames = "";
		if (chkRuleReactivityExclude.isSelected()) {
			retVal = 1;
			ignoreNames = "Reactivity and Exclude";
		}
		if (chkRuleSelectivity.isSelected()) {
			retVal = retVal | 2;
			if (!"".equals(ignoreNames)) {
				ignoreNames = ignoreNames + "|";
			}
			ignoreNames = ignoreNames + "Selectivity";
		}
		if (chkRuleTolerance.isSelected()) {
			retVal = retVal | 4;
			if (!"".equals(ignoreNames)) {
				ignoreNames = ignoreNames + "|";
			}
			ignoreNames = ignoreNames + "Tolerance";
		}
		return Integer.valueOf(retVal);
	}

	@Override
	public void enterPage(final AlchemistState state) {
		// The reaction, reversal flag, reactant iterators and property names are read from keys
		// set by the input and reactant-selector pages; the casts require those keys to hold the
		// expected types.
		final RxnMolecule reaction = RxnMolecule.getReaction((Molecule) state.getProperty("ReactorInputPanel_SelectedReaction"));
		reversed = ((Boolean) state.getProperty("ReactorInputPanel_Reversed")).booleanValue();

		final Object[] iterators = (Object[]) state.getProperty("ReactorReactantSelector_ReactantIteratorArray");
		String multiprocMode = (String) state.getProperty(PROPERTY_KEY_MULTIPLE_PROC_MODE);
		// With a single reactant iterator there is nothing to combine, so the mode is forced to
		// the first item and the combo is disabled.
		if (iterators.length == 1) {
			multiprocMode = null;
		}
		if (multiprocMode != null) {
			cmbMultipleProcMode.setSelectedItem(multiprocMode);
		} else {
			cmbMultipleProcMode.setSelectedIndex(0);
		}
		cmbMultipleProcMode.setEnabled(iterators.length != 1);
		// The mapping style is enabled only while the output type at index 1 (Reaction) is
		// selected, the same rule that the output type listener applies.
		cmbMappingStyle.setEnabled(cmbOutputType.getSelectedIndex() == 1);

		// Restoring last directory in save dialog
		if (getSaveDialog() != null) {
			final String path = (String) state.getProperty(PROPERTY_KEY_LAST_USED_DIR);
			if (path != null) {
				final File lastDir = new File(path);
				// The stored directory is restored only if it still exists as a directory.
				if (lastDir.isDirectory()) {
					getSaveDialog().setCurrentDirectory(lastDir);
				}
			}
		}


		// When reversed, the reaction's reactants are the outputs, so they set the number of
		// product checkboxes.
		productCount = reversed ? reaction.getReactantCount() : reaction.getProductCount();
		final int[] includedProducts = (int[]) state.getProperty(PROPERTY_KEY_INCLUDED_PRODUCTS);
		createProductIncludeCheckBoxes(productCount);
		// Stored product indices are re-selected, skipping any index outside the new checkbox
		// range; with nothing stored, every product starts included.
		if (includedProducts != null) {
			for (int i = 0; i < includedProducts.length; i++) {
				if (includedProducts[i] < productInclude.length) {
					productInclude[includedProducts[i]].setSelected(true);
				}
			}
		} else {
			for (int i = 0; i < productInclude.length; i++) {
				productInclude[i].setSelected(true);
			}
		}

		// Inputs are counted from the opposite side of the reaction from the outputs. The stored
		// ratio is reused only if its length matches this count.
		final int reactantCount = reversed ? reaction.getProductCount() : reaction.getReactantCount();
		// This must come after createProductIncludeCheckBoxes, because createRatioTextAreas ends
		// with isCorrect, which reads productInclude.
		createRatioTextAreas(reactantCount,
			(int[]) state.getProperty(PROPERTY_KEY_REACTANT_RATIO));

		// The reaction-center state is re-derived from the new ratio fields and the current output
		// type, and the ratio fields are locked if marking stays selected.
		markReactionCenterCheck.setEnabled(isMarkReactionCenterPossible());
		markReactionCenterLabel.setEnabled(isMarkReactionCenterPossible());
		if (!markReactionCenterCheck.isEnabled()) {
			markReactionCenterCheck.setSelected(false);
		}
		for (final JTextField ratioField : ratioText) {
			ratioField.setEnabled(!markReactionCenterCheck.isSelected());
		}

		// The input selectors are rebuilt for the current input count. The output field defaults
		// to "Synthesis Code" when the state has none.
		createInputSynthCodeComboBoxes(reactantCount, state);
		final String outputField = (String) state.getProperty(PROPERTY_KEY_OUTPUT_SYNTHESIS_CODE_FIELD);
		getOutputSynthesisCodeText().setText(outputField == null ? "Synthesis Code" : outputField);

		// Reversed reactions get no synthesis-code options: the section is collapsed and its
		// toggle is disabled.
		if (reversed) {
			getSynthesisCodeFeaturesToggle().setSelected(false);
			getSynthesisCodeOptionsPanel().setVisible(false);
		}
		getSynthesisCodeFeaturesToggle().setEnabled(!reversed);
		getChkGenerateUnsuccesful().setEnabled(!PROPERTY_VALUE_OUTPUT_TYPE_PRODUCT.equals(cmbOutputType.getSelectedItem()));
		generateUnsuccesfulLabel.setEnabled(!PROPERTY_VALUE_OUTPUT_TYPE_PRODUCT.equals(cmbOutputType.getSelectedItem()));
		getManualSelectionCheck().setEnabled(
				!reversed && !PROPERTY_VALUE_OUTPUT_TYPE_FUSED.equals(cmbOutputType.getSelectedItem()));
		manualSelectionLabel.setEnabled(
				!reversed && !PROPERTY_VALUE_OUTPUT_TYPE_FUSED.equals(cmbOutputType.getSelectedItem()));

		// Property-copy rows are cleared on the first entry and whenever the iterator revisions
		// change in count or in any element. Otherwise the rows the user already set up are kept.
		if (reactantIteratorRevisions == null) {
			reactantIteratorRevisions = (long[]) state.getProperty("ReactorReactantSelector_IteratorRevisions");
			((DefaultTableModel)getPropertiesTable().getModel()).setRowCount(0);
		} else {
			final long[] revisions = (long[]) state.getProperty("ReactorReactantSelector_IteratorRevisions");
			if (revisions == null || revisions.length != reactantIteratorRevisions.length) {
				((DefaultTableModel)getPropertiesTable().getModel()).setRowCount(0);
			} else {
				for (int i = 0; i < revisions.length; ++i) {
					if (revisions[i] != reactantIteratorRevisions[i]) {
						((DefaultTableModel)getPropertiesTable().getModel()).setRowCount(0);
						break;
					}
				}
			}
			reactantIteratorRevisions = revisions;
		}
		// Only MoleculeIteratorImpl entries are cloned; other entries, or ones whose clone fails,
		// stay null. The editors therefore read from copies and not from the iterators held in the
		// state.
		final Iterator<Molecule>[] clones = new Iterator[iterators.length];
		for (int i = 0; i < clones.length; ++i) {
			if (iterators[i] instanceof AbstractAlchemistMoleculeEditor.MoleculeIteratorImpl) {
				try {
					clones[i] = (Iterator<Molecule>)((AbstractAlchemistMoleculeEditor.MoleculeIteratorImpl)iterators[i]).clone();
				} catch (final CloneNotSupportedException e) {
				}
			}
		}
		ReactorPropertyCopyUtils.updateEditors(clones, getPropertiesTable());
	}

	@Override
	public void leavePage(final AlchemistState state) {

		state.setProperty(PROPERTY_KEY_MAPPING_STYLE, getMappingStyle());
		// Stored as true only when the check is ticked and the output type is not Product.
		state.setProperty(PROPERTY_KEY_GENERATE_UNSUCCESFUL_REACTIONS,
				Boolean.valueOf(
						chkGenerateUnsuccesful.isSelected() && !PROPERTY_VALUE_OUTPUT_TYPE_PRODUCT.equals(getCmbOutputType()
								.getSelectedItem())));
		// Stored as true only when the check is ticked and the output type is not Fused reaction.
		state.setProperty(PROPERTY_KEY_MANUAL_SELECTION,
				Boolean.valueOf(
						getManualSelectionCheck().isSelected()
								&& !PROPERTY_VALUE_OUTPUT_TYPE_FUSED.equals(getCmbOutputType().getSelectedItem())));
		state.setProperty(PROPERTY_KEY_UNAMBIGOUS, Boolean.valueOf(chkUnambiguous.isSelected()));
		// The combination mode is stored as persistent, unlike most options, and enterPage reads
		// it back.
		state.setPersistentProperty(PROPERTY_KEY_MULTIPLE_PROC_MODE, cmbMultipleProcMode.getSelectedItem());
		state.setProperty(PROPERTY_KEY_OUTPUT_TYPE, cmbOutputType.getSelectedItem());
		// This must run before ignoreNames is stored further down, because getIgonoreRules is what
		// rebuilds that string.
		state.setProperty(PROPERTY_KEY_IGNORE, getIgonoreRules());
		state.setProperty(PROPERTY_KEY_OUTPUT_PATH, txtOutputPath.getText());
		state.setProperty(PROPERTY_KEY_OUTPUT_FORMAT, getFileFormat());
		state.setProperty(PROPERTY_KEY_IGNORE_ERRORS, Boolean.valueOf(getIgnoreErrorsCheck().isSelected()));
		state.setProperty(PROPERTY_KEY_MARK_REACTION_CENTER, isMarkRecationCenterEnabled());

		state.setProperty(PROPERTY_KEY_GENERATE_SYNTHESIS_CODE, getGenerateSynthesisCodeCheck().isSelected());
		// For each input, the selected field name and whether index 0, the "source#Index" entry
		// added first when a source exists, is selected.
		final String[] input = new String[getInputSynthesisCodeFieldCombos().length];
		final Boolean[] genFromFile = new Boolean[getInputSynthesisCodeFieldCombos().length];
		for (int i = 0; i < input.length; ++i) {
			input[i] = (String) getInputSynthesisCodeFieldCombos()[i].getSelectedItem();
			genFromFile[i] = Boolean.valueOf(getInputSynthesisCodeFieldCombos()[i].getSelectedIndex() == 0);
		}
		state.setProperty(PROPERTY_KEY_GENERATE_SCHEMA_SYNTHESIS_CODE_FROM_FILENAME,
				Boolean.valueOf(getSchemaSynthesisCodeFieldCombo().getSelectedIndex() == 0));
		state.setProperty(PROPERTY_KEY_GENERATE_INPUT_SYNTHESIS_CODE_FROM_FILENAME, genFromFile);
		// The chosen synthesis-code fields become persistent only while generation is enabled;
		// otherwise they are stored as ordinary properties.
		if (getGenerateSynthesisCodeCheck().isSelected()) {
			state.setPersistentProperty(PROPERTY_KEY_SCHEMA_SYNTHESIS_CODE_FIELD, getSchemaSynthesisCodeFieldCombo().getSelectedItem());
			state.setPersistentProperty(PROPERTY_KEY_OUTPUT_SYNTHESIS_CODE_FIELD, getOutputSynthesisCodeText().getText());
			state.setPersistentProperty(PROPERTY_KEY_INPUT_SYNTHESIS_CODE_FIELDS, input);
		} else {
			state.setProperty(PROPERTY_KEY_SCHEMA_SYNTHESIS_CODE_FIELD, getSchemaSynthesisCodeFieldCombo().getSelectedItem());
			state.setProperty(PROPERTY_KEY_OUTPUT_SYNTHESIS_CODE_FIELD, getOutputSynthesisCodeText().getText());
			state.setProperty(PROPERTY_KEY_INPUT_SYNTHESIS_CODE_FIELDS, input);
		}

		if (getSaveDialog() != null) {
			state.setPersistentProperty(PROPERTY_KEY_LAST_USED_DIR,
				getSaveDialog().getCurrentDirectory().getAbsolutePath());
		}
		// The ratio is null when it is invalid, but isCorrect normally blocks leaving the page in
		// that case.
		state.setProperty(PROPERTY_KEY_REACTANT_RATIO, getRatio());
		state.setProperty(PROPERTY_KEY_IGNORE_NAME, ignoreNames);
		state.setProperty(PROPERTY_KEY_MAPPING_STYLE_NAME, cmbMappingStyle.getSelectedItem().toString());

		// The ticked product indices are collected in order, for example [0, 2] when products 1
		// and 3 are ticked, which enterPage can later restore.
		final List<Integer> includeList = new ArrayList<Integer>();
		for (int i = 0; i < productCount; i++) {
			if (productInclude[i].isSelected()) {
				includeList.add(Integer.valueOf(i));
			}
		}
		final int[] included = new int[includeList.size()];
		for (int i = 0; i < includeList.size(); i++) {
			included[i] = includeList.get(i).intValue();
		}
		state.setProperty(PROPERTY_KEY_INCLUDED_PRODUCTS, included);
		state.setProperty(PROPERTY_KEY_SOURCE_PROPERTY_NAMES, ReactorPropertyCopyUtils.getSourcePropertyNames(getPropertiesTable()));
		state.setProperty(PROPERTY_KEY_TARGET_PROPERTY_NAMES, ReactorPropertyCopyUtils.getTargetPropertyNames(getPropertiesTable()));
		state.setProperty(PROPERTY_KEY_PATTERN_BASED_PROPERTY_MAP,
			ReactorPropertyCopyUtils.getPatterBasedPropertyData(getPropertiesTable()));
	}

	protected JToggleButton getAdvancedFeaturesToggle() {
		if(advancedFeaturesToggle == null){
			advancedFeaturesToggle = new JToggleButton("Advanced options...");
			// The down icon shows while collapsed, and the selected (expanded) state shows the up
			// icon; the other two toggles use the same pair.
			advancedFeaturesToggle.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/down.gif")));
			advancedFeaturesToggle.setSelectedIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/up.gif")));
			advancedFeaturesToggle.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					getAdvancedOptionsPanel().setVisible(getAdvancedFeaturesToggle().isSelected());

				}
			});
		}
		return advancedFeaturesToggle;
	}

	protected JToggleButton getSynthesisCodeFeaturesToggle() {
		if (synthesisCodeFeaturesToggle == null) {
			synthesisCodeFeaturesToggle = new JToggleButton("Synthesis code options...");
			synthesisCodeFeaturesToggle.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/down.gif")));
			synthesisCodeFeaturesToggle.setSelectedIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/up.gif")));
			synthesisCodeFeaturesToggle.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					getSynthesisCodeOptionsPanel().setVisible(getSynthesisCodeFeaturesToggle().isSelected());
				}
			});
		}
		return synthesisCodeFeaturesToggle;
	}

	protected JToggleButton getPropertiesToggle() {
		if (propertiesToggle == null) {
			propertiesToggle = new JToggleButton("Property Copy...");
			propertiesToggle.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/down.gif")));
			propertiesToggle.setSelectedIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/up.gif")));
			propertiesToggle.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					getPropertiesPanel().setVisible(getPropertiesToggle().isSelected());
				}
			});
		}
		return propertiesToggle;
	}

	private JPanel getProductIncludePanel() {
		if (productIncludePanel == null) {
			productIncludePanel = new JPanel();
			// Two vertical columns side by side: even indices go to the first and odd to the
			// second, so five products appear as 1, 3, 5 and 2, 4.
			productIncludePanel.setLayout(new BoxLayout(getProductIncludePanel(), BoxLayout.X_AXIS));
			productIncludePanel.add(getProductIncludeEvenPanel(), null);
			productIncludePanel.add(getProductIncludeOddPanel(), null);
		}
		return productIncludePanel;
	}


	/**
	 * Returns the ratio panel.
	 * @return the ratio panel
	 */
	private JPanel getRatioPanel() {
		if (ratioPanel == null) {
			ratioPanel = new JPanel();
			ratioPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		}
		return ratioPanel;
	}


	/**
	 * Creates the ratio text area components.
	 * @param numberOfReactants the number of reactants
	 * @param ratio the ratio values
	 */
	private void createRatioTextAreas(final int numberOfReactants, final int[] ratio) {
		// The shared listener is detached from the old fields before they are dropped, so it is
		// attached only to the fields now shown.
		if (ratioText != null) {
			for (int i = 0; i < ratioText.length; ++i) {
				ratioText[i].getDocument().removeDocumentListener(ratioChangeListener);
			}
		}
		// Rebuilds the row from scratch as field, ":", field, and so on, with no colon after the
		// last field.
		getRatioPanel().removeAll();
		ratioText = new JTextField[numberOfReactants];
		for (int i = 0; i < ratioText.length; ++i) {
			// NumberFormat formatting uses the default locale, while getRatio parses the raw text
			// with Integer.parseInt.
			ratioText[i] = new JFormattedTextField(NumberFormat.getInstance());
			final Dimension dim = ratioText[i].getPreferredSize();
			// The width is fixed at 30 pixels, keeping the preferred height of the field.
			dim.width = 30;
			// Stored values are used only when their count matches the new number of fields;
			// otherwise every field starts at "1".
			if (ratio != null && ratioText.length == ratio.length) {
				ratioText[i].setText(String.valueOf(ratio[i]));
			} else {
				ratioText[i].setText("1");
			}
			ratioText[i].setPreferredSize(dim);
			ratioText[i].getDocument().addDocumentListener(ratioChangeListener);
			getRatioPanel().add(ratioText[i]);
			if (i < ratioText.length - 1) {
				getRatioPanel().add(new JLabel(":"));
			}
			getRatioPanel().add(Box.createHorizontalGlue());

			// Each field also re-checks whether reaction-center marking is still possible and
			// clears the check once it is not.
			ratioText[i].getDocument().addDocumentListener(new DocumentListener() {

				@Override
				public void removeUpdate(final DocumentEvent e) {
					update();
				}

				@Override
				public void insertUpdate(final DocumentEvent e) {
					update();
				}

				@Override
				public void changedUpdate(final DocumentEvent e) {
					update();
				}

				private void update() {
					markReactionCenterCheck.setEnabled(isMarkReactionCenterPossible());
					markReactionCenterLabel.setEnabled(isMarkReactionCenterPossible());
					if (!markReactionCenterCheck.isEnabled()) {
						markReactionCenterCheck.setSelected(false);
					}
				}
			});

		}
		// Validates at once so that an invalid restored ratio shows its message when the page is
		// entered.
		isCorrect();
	}


	/**
	 * Creates checkboxes for selecting the included products.
	 * @param numberOfProducts the number of the products.
	 */
	private void createProductIncludeCheckBoxes(final int numberOfProducts) {
		getProductIncludeEvenPanel().removeAll();
		getProductIncludeOddPanel().removeAll();
		productInclude = new JCheckBox[numberOfProducts];
		for (int i = 0; i < productInclude.length; i++) {
			// Numbered labels such as "Product 2" appear only when there is more than one product.
			productInclude[i] = new JCheckBox(productInclude.length > 1 ? "Product " + (i + 1) : "Product");
			productInclude[i].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// Each toggle fires PROPERTY_KEY_INCLUDED_PRODUCTS with null values so that
					// listeners re-run validation.
					getNotifier().firePropertyChange(PROPERTY_KEY_INCLUDED_PRODUCTS, null, null);
				}
			});

			if (i % 2 == 0) {
				getProductIncludeEvenPanel().add(productInclude[i]);
			} else {
				getProductIncludeOddPanel().add(productInclude[i]);
			}
		}
		// A single product's checkbox is disabled, so the user can't change its selection.
		if (productInclude.length == 1) {
			productInclude[0].setEnabled(false);
		}
	}

	/**
	 * Creates synthesis code selectors for inputs.
	 * @param numberOfinputs the number of product / reactants
	 * @param state the state object to get information from
	 */
	private void createInputSynthCodeComboBoxes(final int numberOfinputs, final AlchemistState state) {
		// The whole section is rebuilt: the generate check, the schema combo, one combo per input,
		// then the output field, in that row order.
		getSynthesisCodeOptionsPanel().removeAll();
		setInputSynthesisCodeFieldCombos(new JComboBox[numberOfinputs]);
		final DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 2dlu, fill:min:grow"), getSynthesisCodeOptionsPanel());
		builder.append("Generate synthesis code", getGenerateSynthesisCodeCheck());
		builder.append("Field name in schema", getSchemaSynthesisCodeFieldCombo());
		// The schema combo is refilled from the reaction's property keys before the input combos
		// are created.
		initializeSchemaSynthCodeCombo(state);

		for (int i = 0; i < numberOfinputs; i++) {
			getInputSynthesisCodeFieldCombos()[i] = new JComboBox();
			getInputSynthesisCodeFieldCombos()[i].setEnabled(getGenerateSynthesisCodeCheck().isSelected());
			// Input combos are labelled "product N" when reversed and "reactant N" otherwise,
			// numbered from 1.
			builder.append("Field name in" + (reversed ? " product " : " reactant ") + (i + 1), getInputSynthesisCodeFieldCombos()[i]);
		}
		// Both branches end up filling the combos through initializeReactantSynthCodeCombos.
		if (reversed) {
			initializeProductSynthCodeCombos(state);
		} else {
			initializeReactantSynthCodeCombos(state);
		}
		builder.append("Field name in Output", getOutputSynthesisCodeText());
	}

	private JPanel getProductIncludeEvenPanel() {
		if (productIncludeEvenPanel == null) {
			productIncludeEvenPanel = new JPanel();
			productIncludeEvenPanel.setLayout(new BoxLayout(getProductIncludeEvenPanel(), BoxLayout.Y_AXIS));
			productIncludeEvenPanel.setAlignmentY(0.0f);
		}
		return productIncludeEvenPanel;
	}

	private JPanel getProductIncludeOddPanel() {
		if (productIncludeOddPanel == null) {
			productIncludeOddPanel = new JPanel();
			productIncludeOddPanel.setLayout(new BoxLayout(getProductIncludeOddPanel(), BoxLayout.Y_AXIS));
			productIncludeOddPanel.setAlignmentY(0.0f);
		}
		return productIncludeOddPanel;
	}

	protected void changeCard() {
		((CardLayout) holderPanel.getLayout()).next(holderPanel);
	}

	private JPanel getHolderPanel() {
		if (holderPanel == null) {
			holderPanel = new JPanel();
			// Cards are keyed by component name, and changeCard moves to the next card in the
			// order they were added.
			holderPanel.setLayout(new CardLayout());
			holderPanel.setName("holderPanel");
			holderPanel.add(getBorderPanel(), getBorderPanel().getName());
		}
		return holderPanel;
	}

	private JPanel getBorderPanel() {
		if (borderPanel == null) {
			borderPanel = new JPanel();
			borderPanel.setLayout(new BorderLayout());
			borderPanel.setName("borderPanel");
			// The scroll pane lets the tall options form scroll vertically and never horizontally.
			final JScrollPane pane = new JScrollPane(getDefaultPanel(), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			pane.setBorder(null);
			borderPanel.add(pane, BorderLayout.CENTER);
		}
		return borderPanel;
	}

	/**
	 * Initializes the schema synthesis code combo box with the values of the reaction schema.
	 * @param state the state object to get informaation from
	 */
	private void initializeSchemaSynthCodeCombo(final AlchemistState state) {
		final RxnMolecule reaction = RxnMolecule.getReaction((Molecule) state.getProperty("ReactorInputPanel_SelectedReaction"));
		// The schema's candidate fields are the property keys of the selected reaction; no
		// "#Index" entry is added because the source is null.
		final String[] values = reaction.properties().getKeys();
		initializeComboForSynthCode(getSchemaSynthesisCodeFieldCombo(), values,
				(String) state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_SCHEMA_SYNTHESIS_CODE_FIELD), null);
	}

	/**
	 * Initializes the reactant synthesis code combo boxes with the values of the files whether they are synthesis codes or file names.
	 * @param state the state object to get informaation from
	 */
	private void initializeReactantSynthCodeCombos(final AlchemistState state) {
		final Object[] iterators = (Object[]) state.getProperty("ReactorReactantSelector_ReactantIteratorArray");
		String[] keys = (String[]) state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_INPUT_SYNTHESIS_CODE_FIELDS);
		// With nothing stored, every input gets a null preferred field, which later defaults to
		// "Synthesis Code".
		if (keys == null) {
			keys = new String[iterators.length];
		}
		final String[][] values = (String[][]) state.getProperty("ReactorReactantSelector_PropertyNames");
		final String[] sources = (String[]) state.getProperty("ReactorReactantSelector_ReactantInputSources");

		for (int i = 0; i < iterators.length; i++) {
			final String[] value = values[i];
			// The loop runs over the iterator count, so the property-name and source arrays in the
			// state must have at least as many entries.
			initializeComboForSynthCode(getInputSynthesisCodeFieldCombos()[i], value, i < keys.length ? keys[i] : null, sources[i]);
		}
	}

	/**
	 * Initializes the product synthesis code combo boxes with the values of the files whether they are synthesis codes or file names.
	 * @param state the state object to get information from
	 */
	private void initializeProductSynthCodeCombos(final AlchemistState state) {
		initializeReactantSynthCodeCombos(state);
	}

	/**
	 * Initializes a synthesis code combo box with the given synthesis code candidate fields.
	 * @param combo the combo box to initialize
	 * @param values the synthesis code candidate field names
	 * @param preferredValue the field that will be selected by default
	 * @param source the data source of these fields
	 */
	private static void initializeComboForSynthCode(final JComboBox combo, final String[] values, final String preferredValue, final String source) {
		// Sorts the caller's array in place, then refills the combo. It starts with "source#Index"
		// when a source is given, followed by every field that is NAME, Synthesis Code or not
		// reserved according to Properties.isReserved.
		Arrays.sort(values);
		combo.removeAllItems();
		if (source != null) {
			combo.addItem(source + "#Index");
		}

		for (int i = 0; i < values.length; ++i) {
			if ("NAME".equalsIgnoreCase(values[i]) || "Synthesis Code".equalsIgnoreCase(values[i])
					|| !Properties.isReserved(values[i])) {
				// Capitalizes the first letter and lowercases the rest: "SYNTHESIS CODE" becomes
				// "Synthesis code" and "name" becomes "Name".
				final String val = values[i].substring(0, 1).toUpperCase() + values[i].substring(1).toLowerCase();
				combo.addItem(val);
			}
		}
		// Preselects the stored field, or "Synthesis Code" when none is stored.
		final String value = preferredValue == null ? "Synthesis Code" : preferredValue;
		combo.setSelectedItem(value);
	}

	protected void setOpenDialog(final AlchemistFileChooserForJChem openDialog) {
		this.openDialog = openDialog;
	}

	protected AlchemistFileChooserForJChem getOpenDialog() {
		return openDialog;
	}

	protected void setSaveDialog(final AlchemistFileChooserForJChem saveDialog) {
		this.saveDialog = saveDialog;
	}

	protected AlchemistFileChooserForJChem getSaveDialog() {
		return saveDialog;
	}

	protected void setFileFormat(final String fileFormat) {
		this.fileFormat = fileFormat;
	}

	protected String getFileFormat() {
		return fileFormat;
	}

	protected void setInputSynthesisCodeFieldCombos(final JComboBox[] inputSynthesisCodeFieldCombos) {
		this.inputSynthesisCodeFieldCombos = inputSynthesisCodeFieldCombos;
	}

	protected JComboBox[] getInputSynthesisCodeFieldCombos() {
		return inputSynthesisCodeFieldCombos;
	}
}
