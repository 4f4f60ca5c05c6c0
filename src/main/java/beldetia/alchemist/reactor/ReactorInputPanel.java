/*
 * A Swing wizard page for choosing a reaction library file, listing the reactions it holds with a
 * keyword filter, and previewing the selected one. The content panel is a CardLayout with a
 * normal, a disabled-snapshot and a sketch card, plus an editor card that exists only while
 * editing. The panelState field mirrors the shown card, and each switch fires
 * PROPERTY_KEY_PANEL_STATE through the notifier. Files arrive from the Open dialog, the
 * recent-files combo or the editor's "Apply" commands, and readReactionFile loads them into the
 * filter list model, whose selection drives the preview and the Edit button. enterPage restores
 * recent files and the last file from AlchemistState, and leavePage writes the chosen reaction and
 * settings back.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.reactor.reactioneditor.ReactionEditorPanel;
import beldetia.alchemist.utils.AbstractFilterListModel;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistFileChooserForJChem;
import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.ListableMolecule;
import beldetia.alchemist.utils.NumberedRenderer;
import beldetia.alchemist.utils.SimpleAlchemistMoleculeView;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ReactorInputPanel extends AlchemistPage
{

	private static final String PROPERTY_KEY_SERIAL = "serial";
	/**
	 * Cap on combo entries: addItemToCombo drops the bottom entry once the count exceeds it, and
	 * leavePage persists each remaining entry.
	 */
	private static final int NUMBER_OF_RECENT_FILES = 10;

	/**
	 * Recent files are stored under this prefix plus a 1-based index, for example
	 * "ReactorInputPanel_RecentFile1". enterPage reads consecutive keys until the first missing
	 * one.
	 */
	public static final String PROPERTY_KEY_RECENT_FILES_PREFIX = "ReactorInputPanel_RecentFile";

	/**
	 * Left double-click handler shared by the list and the preview view. With a file selected it
	 * opens the editor in Edit mode. With no file and manual mode on, it shows the sketch card
	 * preloaded with the first list entry, or with an empty molecule when the list is empty.
	 */
	private final MouseAdapter doubleClickListener = new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
				if (getCmbReactionFile().getSelectedItem() != null) {
					// The "Edit" command sends performSetState into its editor branch, which loads
					// the selected reaction from the selected file.
					SET_STATE_ACTION.actionPerformed(new ActionEvent(this, 0, STATE_SHOW_EDITOR_EDIT));
				}
				else if (allowManualMode) {
					getSketchPane().setMol(getLstReactions().getModel().getSize()>0 ? ((ListableMolecule)getLstReactions().getModel().getElementAt(0)).getMolecule() : new Molecule());
					panelState = ReactorInputPanel.PANEL_SKETCH;
					((CardLayout)getContentPanel().getLayout()).show(getContentPanel(), PANEL_SKETCH);
					getNotifier().firePropertyChange(PROPERTY_KEY_PANEL_STATE, null, ReactorInputPanel.this.panelState);
				}
			}
		}



	};

	/**
	 * Preview view that attaches the shared double-click listener to its inner view, so
	 * double-clicking the picture behaves like double-clicking the list.
	 */
	private final class ClickableSimpleAlchemistMoleculeView extends SimpleAlchemistMoleculeView
	{
		private static final long serialVersionUID = -1261058181862222612L;

		protected ClickableSimpleAlchemistMoleculeView()
		{
			super(1, 1, false);
			this.view.addMouseListener(getDoubleClickListener());
		}

	}

	/**
	 * Name of the card currently shown (one of the PANEL_ constants), or of the editor card while
	 * editing. isCorrect accepts the page only while it equals PANEL_NORMAL.
	 */
	private String panelState = null;

	public static final String PROPERTY_KEY_REACTION_FILE_NAME = "ReactorInputPanel_ReactionFileName";
	public static final String PROPERTY_KEY_REACTION_INDEX = "ReactorInputPanel_Index";
	public static final String PROPERTY_KEY_REACTION_LIST = "ReactorInputPanel_ReactionList";
	public static final String PROPERTY_KEY_REVERSED = "ReactorInputPanel_Reversed";

	public static final String PROPERTY_KEY_REACTION_LAST_USED_DIR = "ReactorInputPanel_LastUsedDir";
	public static final String PROPERTY_KEY_REACTION_LAST_USED_REACTION_FILE = "ReactorInputPanel_LastUsedReactionFile";
	public static final String PROPERTY_KEY_SELECTED_REACTION = "ReactorInputPanel_SelectedReaction";
	public static final String PROPERTY_KEY_SELECTED_REACTION_NAME = "ReactorInputPanel_SelectedReactionName";

	/**
	 * Fired with null as old value and the new PANEL_ value after every card change.
	 */
	public static final String PROPERTY_KEY_PANEL_STATE = "ReactorInputPanel_Initialized";

	/**
	 * Molecule property holding an example structure as text; when present, updateReactionView
	 * parses and shows that structure instead of the reaction itself.
	 */
	protected static final String PROPERTY_EXAMPLE = "EXAMPLE";
	/**
	 * Card names in contentPanel. The editor card is added only while the editor is open.
	 */
	public static final String PANEL_NORMAL = "Panel_Normal";
	public static final String PANEL_DISABLED = "Panel_Disabled";
	public static final String PANEL_EDITOR = "Panel_Editor";
	public static final String PANEL_SKETCH = "Panel_Sketch";


	/**
	 * JButtons built from an Action without an action command report their text as the command, so
	 * the "Edit" and "New" buttons deliver these strings. performSetState compares them ignoring
	 * case.
	 */
	protected static final String STATE_SHOW_EDITOR_EDIT = "Edit";
	protected static final String STATE_SHOW_EDITOR_NEW = "New";

	private static final long serialVersionUID = -264880069432070545L;
	private JPanel pnlContent = null;
	private JPanel disabledPanel = null;
	private JCheckBox chkReversed = null;
	private JScrollPane scrlpReactions = null;
	protected JList lstReactions = null;
	protected JComboBox cmbReactionFile = null;
	protected JPanel pnlFile = null;
	protected JLabel jLabel = null;
	private JButton buttOpenFile = null;
	/**
	 * May remain null, because initialize swallows failures while building it; OPEN_ACTION checks
	 * for that.
	 */
	protected AlchemistFileChooserForJChem openDialog = null;
	private JPanel pnlInfo = null;
	private ClickableSimpleAlchemistMoleculeView mview = null;
	private ReactionEditorPanel editor = null;
	private JButton buttEdit = null;
	private JButton buttNew = null;
	private JButton clearButton = null;
	private MSketchPane sketchPane = null;
	private JPanel sketchPanel = null;

	private JTextArea filterText = null;
	/**
	 * Set during enterPage so that combo selections made while restoring state do not trigger the
	 * combo listener's file load.
	 */
	private boolean initializing = false;
	/**
	 * Snapshot of the content panel, painted by the disabled card while a file is being loaded.
	 */
	private BufferedImage disabledImage = null;

	/**
	 * Enables drawing a reaction by hand when no file is selected, and the hint painted over the
	 * empty list.
	 */
	private final boolean allowManualMode;

	/**
	 * Shows the chooser and passes the approved file's absolute path to setReactionFilePath, which
	 * loads it asynchronously.
	 */
	private final Action OPEN_ACTION = new AbstractAction() {

		private static final long serialVersionUID = 8190137561307637751L;


		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (openDialog != null) {
				int rVal = openDialog.showOpenDialog(null);
				if (rVal == JFileChooser.APPROVE_OPTION) {
					final File file = openDialog.getSelectedFile();
					setReactionFilePath(file.getAbsolutePath());
				}
			}
		}
	};

	/**
	 * Shared by the Edit and New buttons, the double-click handler and the editor (it is passed to
	 * the editor's constructor). The action command tells performSetState whether to open or close
	 * the editor.
	 */
	protected final Action SET_STATE_ACTION = new AbstractAction() {
		private static final long serialVersionUID = -5052201959456212554L;

		public void actionPerformed(ActionEvent event) {
			performSetState(event);
		}
	};


	private JSplitPane splitPane = null;
	private JPanel contentPanel = null;

	public ReactorInputPanel()
	{
		this(false);
	}
	public ReactorInputPanel(boolean allowManualMode)
	{
		// Must be assigned before initialize, because the list's paint code and the double-click
		// handler read it.
		this.allowManualMode = allowManualMode;
		initialize();
	}


	/**
	 * Any command other than Edit or New closes the editor: it queues removal of the editor card
	 * and a return to the normal card. It then reloads synchronously: "Apply" rereads the combo's
	 * file, and "Apply<path>" reads that path and adds it to the combo. Finally it restores the
	 * prior selection. Edit and New add the editor card, queue the switch to it, and fill the
	 * editor on a background thread.
	 */
	protected void performSetState(ActionEvent event) {
		if (!event.getActionCommand().equalsIgnoreCase(STATE_SHOW_EDITOR_EDIT) &&
				!event.getActionCommand().equalsIgnoreCase(STATE_SHOW_EDITOR_NEW)) {
			// Queued with invokeLater, so when this runs on the event thread the card switch
			// happens after the reload below has finished.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setTopTextVisible(true);
					getEditor().clear();
					getEditor().setVisible(false);
					getContentPanel().remove(getEditor());
					setPanelState(ReactorInputPanel.PANEL_NORMAL);
					((CardLayout)getContentPanel().getLayout()).show(getContentPanel(), ReactorInputPanel.PANEL_NORMAL);
					getNotifier().firePropertyChange(PROPERTY_KEY_PANEL_STATE, null, getPanelState());
				}
			});


			// Remembered before reloading, because readReactionFile clears the list and selects
			// row 0.
			int selectedIndex = lstReactions.getSelectedIndex();
			if (event.getActionCommand().equalsIgnoreCase("Apply")) {
				readReactionFile(new File(cmbReactionFile.getSelectedItem().toString()), true);
			}
			// a command of the form "Apply<path>" carries the file the editor saved to
			else if (event.getActionCommand().startsWith("Apply")) {
				// For example, "Apply/data/lib.rdf" splits into "" and "/data/lib.rdf", and
				// element 1 is the path.
				readReactionFile(new File(event.getActionCommand().split("Apply")[1]), true);
				setItemToCombo(event.getActionCommand().split("Apply")[1]);
			}
			// If the old row still exists it is reselected; if the list shrank below it, row 0 is
			// selected. When nothing was selected, -1 passes the test and the selection stays
			// cleared.
			lstReactions.setSelectedIndex(lstReactions.getModel().getSize() > selectedIndex ? selectedIndex : 0);
			// Re-enables the surrounding application; the editor branch fires the reverse pair
			// when it opens.
			getNotifier().firePropertyChange("Alchemist_Enable", false, true);
			updateButtonState();
		}
		else {
			// Added on every open and removed on every close, so the CardLayout holds the editor
			// only while editing.
			getContentPanel().add(getEditor(), ReactorInputPanel.PANEL_EDITOR);
			final String actionCommand = event.getActionCommand();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setTopTextVisible(false);
					getEditor().setPreferredSize(getSize());
					getEditor().setEnabled(false);
					setPanelState(ReactorInputPanel.PANEL_EDITOR);
					((CardLayout)getContentPanel().getLayout()).show(getContentPanel(), ReactorInputPanel.PANEL_EDITOR);
					getNotifier().firePropertyChange(PROPERTY_KEY_PANEL_STATE, null, getPanelState());
				}
			});
			// Fills the editor off the event thread. The selected list value is mapped to its
			// index in the unfiltered list, so an active filter does not shift it; for example,
			// unfiltered entry 7 shown alone at row 0 gives 7. Edit passes the file path and that
			// index, New passes an empty path and 0, and with no file selected the editor is
			// cleared.
			final Thread loadThread = new Thread(new Runnable() {
				public void run() {
					if (cmbReactionFile.getSelectedItem() != null) {
						int index = ((AbstractFilterListModel)getLstReactions().getModel()).getUnfilteredIndexOf(lstReactions.getSelectedValue());
						// A value that is not found (negative) falls back to the first reaction.
						index = index < 0 ? 0 : index;
						getEditor().setReactionFile(actionCommand.equalsIgnoreCase(STATE_SHOW_EDITOR_EDIT) ? cmbReactionFile.getSelectedItem().toString() : "");
						getEditor().setSelectedReaction(actionCommand.equalsIgnoreCase(STATE_SHOW_EDITOR_EDIT) ? index : 0);
						getEditor().setLastSelected(actionCommand.equalsIgnoreCase(STATE_SHOW_EDITOR_EDIT) ? index : 0);
					}
					else {
						getEditor().clear();
						getEditor().setReactionFile("");
					}
					getEditor().refresh();
				}
			});
			// Started from a queued task, so it starts only after the card-switch task queued just
			// above has run.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					loadThread.setPriority(Thread.NORM_PRIORITY - 1);
					loadThread.start();
				}
			});
			// Disables the rest of the application while the editor is open.
			getNotifier().firePropertyChange("Alchemist_Enable", true, false);
		}
	}


	/**
	 * Created lazily with SET_STATE_ACTION so that the editor's Apply and cancel commands come
	 * back to performSetState.
	 */
	protected ReactionEditorPanel getEditor() {
		if (editor == null) {
			editor = new ReactionEditorPanel(1, SET_STATE_ACTION);
		}
		return editor;
	}

	/**
	 * Builds the whole card tree through getContentPanel. A failure while creating the file
	 * chooser is ignored and leaves openDialog null.
	 */
	private void initialize() {
		this.setLayout(new BorderLayout());
		this.setSize(new java.awt.Dimension(351,338));
		this.add(getContentPanel(), java.awt.BorderLayout.CENTER);
		try {
			openDialog = new AlchemistFileChooserForJChem();
			openDialog.addReactionOpenFileFilters();
			openDialog.setDialogTitle("Open reaction library");
		}
		catch (Exception e) {
		}
	}


	/**
	 * The page is complete only when the selected entry is a reaction and the normal card is
	 * showing, so editing, sketching or loading all make it incomplete.
	 */
	@Override
	public boolean isCorrect()
	{
		Object selected = getLstReactions().getSelectedValue();
		if (selected instanceof ListableMolecule){
			return ((ListableMolecule)selected).getMolecule().isReaction() && PANEL_NORMAL.equals(panelState);
		}
		else {
			return false;
		}
	}

	private JPanel getPnlContent() {
		if (pnlContent == null) {
			pnlContent = new JPanel();
			CellConstraints cc = new CellConstraints();
			// One content column between 4dlu margins. The rows hold the file bar, the growing
			// reaction list, the filter field and the reverse checkbox, separated by small gaps.
			pnlContent.setLayout(new FormLayout("4dlu, fill:min:grow, 4dlu", "4dlu, min, 2dlu, fill:pref:grow, 2dlu, min, 2dlu, min, 4dlu"));
			pnlContent.add(getPnlFile(), cc.xy(2, 2));
			pnlContent.add(getScrlpReactions(), cc.xy(2, 4));
			pnlContent.add(getFilterText(), cc.xy(2, 6));
			pnlContent.add(getChkReversed(), cc.xy(2, 8));
		}
		return pnlContent;
	}


	private JCheckBox getChkReversed() {
		if (chkReversed == null) {
			chkReversed = new JCheckBox("Reverse direction");
		}
		return chkReversed;
	}


	private JScrollPane getScrlpReactions() {
		if (scrlpReactions == null) {
			scrlpReactions = new JScrollPane();
			scrlpReactions.setViewportView(getLstReactions());
		}
		return scrlpReactions;
	}

	/**
	 * Built lazily: a single-selection list whose model filters by the keywords in filterText. In
	 * manual mode it paints a hint while the list is empty.
	 */
	private JList getLstReactions() {
		if (lstReactions == null) {
			lstReactions = new JList() {
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					if (allowManualMode && lstReactions.getModel().getSize() < 1) {
						((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						AlchemistGraphicsUtilities.renderMessageOnComponent(g,
								"<Open a reaction file, or double-click here to draw a reaction>", Color.GRAY, getWidth(), getHeight());
					}
				}
			};
			// An entry passes if any space-separated word of the filter text occurs in the
			// lowercased NAME, AUTHOR and REFERENCES joined together. For example, "diels smith"
			// keeps a reaction whose author contains "smith". A missing property becomes "null"
			// through String.valueOf, and a leading or doubled space yields an empty word that
			// every entry contains.
			lstReactions.setModel(new AbstractFilterListModel() {
				@Override
				protected boolean filter(Object element)
				{
					if (getFilterText().getText().length()==0){
						return true;
					}
					else {
						Molecule molecule = ((ListableMolecule)element).getMolecule();
						StringBuilder haystack = new StringBuilder();
						haystack.append(String.valueOf(molecule.getProperty("NAME")).toLowerCase()+" ");
						haystack.append(String.valueOf(molecule.getProperty("AUTHOR")).toLowerCase()+" ");
						haystack.append(String.valueOf(molecule.getProperty("REFERENCES")).toLowerCase()+" ");
						String[] needles = getFilterText().getText().toLowerCase().split(" ");
						for (int i = 0; i < needles.length; i++) {
							if (haystack.toString().contains(needles[i])){
								return true;
							}
						}
						return false;
					}
				}
			});
			lstReactions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			lstReactions.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			// Each selection change refreshes the preview and the Edit button, and fires the
			// model's elements with a null old value.
			lstReactions.addListSelectionListener(new ListSelectionListener() {

				public void valueChanged(ListSelectionEvent e) {
					updateReactionView();
					updateButtonState();
					getNotifier().firePropertyChange(PROPERTY_KEY_REACTION_LIST, null, ((AbstractFilterListModel)lstReactions.getModel()).elements());
				}
			});
			lstReactions.setCellRenderer(new NumberedRenderer(lstReactions.getCellRenderer()));
			lstReactions.addMouseListener(getDoubleClickListener());
		}
		return lstReactions;
	}


	/**
	 * Edit needs both a non-empty list and a selected file, so a sketched reaction with no file
	 * cannot be opened in the editor from here.
	 */
	protected void updateButtonState() {
		getButtEdit().setEnabled(lstReactions.getModel().getSize()!=0 && getCmbReactionFile().getSelectedItem()!=null);
	}

	/**
	 * Every document change reruns the model's filter, so the list narrows with each keystroke. A
	 * hint is painted while the text is empty.
	 */
	private JTextArea getFilterText() {
		if (filterText == null) {
			filterText = new JTextArea() {
				@Override
				public void paint(Graphics g)
				{
					super.paint(g);
					if (getFilterText().getText().length() == 0) {
						// The hint is drawn on a copy, so the font or color it sets does not leak
						// into the caller's Graphics.
						Graphics g2 = g.create();
						AlchemistGraphicsUtilities.renderMessageOnComponent(g2, "<Type keywords to narrow reaction list>", Color.GRAY, getWidth(), getHeight());
						g2.dispose();
					}
				}
			};
			filterText.getDocument().addDocumentListener(new DocumentListener() {
				private void handleChanges(DocumentEvent e)
				{
					((AbstractFilterListModel)getLstReactions().getModel()).filter();
				}
				public void removeUpdate(DocumentEvent e)
				{
					handleChanges(e);
				}

				public void insertUpdate(DocumentEvent e)
				{
					handleChanges(e);
				}

				public void changedUpdate(DocumentEvent e)
				{
					handleChanges(e);
				}
			});
			filterText.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		}
		return filterText;
	}

	/**
	 * Non-editable list of recent file paths, with the newest insertions at index 0. Selecting an
	 * entry loads that file.
	 */
	protected JComboBox getCmbReactionFile() {
		if (cmbReactionFile == null) {
			cmbReactionFile = new JComboBox();
			// The width is computed from this string rather than from the longest path, and the
			// renderer's tooltips show the full text.
			cmbReactionFile.setPrototypeDisplayValue("use my width");
			cmbReactionFile.setRenderer(new DefaultListCellRenderer() {
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					label.setToolTipText(label.getText());
					return label;
				}
			});
			cmbReactionFile.setEditable(false);
			// On every selection it updates the tooltip and reports the last-used file, or "" when
			// there is none. Unless initializing is set, it clears the list and, for a readable
			// file, shows the disabled snapshot and queues the read.
			cmbReactionFile.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cmbReactionFile.setToolTipText(cmbReactionFile.getSelectedItem() == null ? "No file selected" : cmbReactionFile.getSelectedItem().toString());
					getNotifier().firePropertyChange(PROPERTY_KEY_REACTION_LAST_USED_REACTION_FILE, null, cmbReactionFile.getSelectedItem() == null ? "" : cmbReactionFile.getSelectedItem().toString());
					if (!initializing && cmbReactionFile.getSelectedItem() != null){
						final File f = new File(cmbReactionFile.getSelectedItem().toString());
						((AbstractFilterListModel)lstReactions.getModel()).clear();
						if (f.canRead()){
							// Taken before switching cards, so the disabled card shows the panel
							// as it looked before loading.
							setDisabledImage(AlchemistGraphicsUtilities.createDisabledImage(getContentPanel()));
							getNotifier().firePropertyChange("Alchemist_Enable", true, false);
							setPanelState(ReactorInputPanel.PANEL_DISABLED);
							((CardLayout)getContentPanel().getLayout()).show(getContentPanel(), ReactorInputPanel.PANEL_DISABLED);
							getNotifier().firePropertyChange(PROPERTY_KEY_PANEL_STATE, null, getPanelState());
							// Deferred so that the disabled card is shown before the read occupies
							// the event thread.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									readReactionFile(f, true);
									setPanelState(ReactorInputPanel.PANEL_NORMAL);
									((CardLayout)getContentPanel().getLayout()).show(getContentPanel(), ReactorInputPanel.PANEL_NORMAL);
									getNotifier().firePropertyChange(PROPERTY_KEY_PANEL_STATE, null, getPanelState());
									getNotifier().firePropertyChange("Alchemist_Enable", false, true);
								}
							});
						}
						else {
							AlchemistErrorDialog.showError("Could not open file: "+f.getAbsolutePath());
						}
					}
				}
			});
		}
		return cmbReactionFile;
	}


	protected JPanel getPnlFile() {
		if (pnlFile == null) {
			jLabel = new JLabel();
			jLabel.setText("Reaction File:");
			CellConstraints cc = new CellConstraints();
			// One row containing the label, the growing combo, and the clear, open, new and edit
			// buttons.
			pnlFile = new JPanel(new FormLayout("2dlu, min, 2dlu, fill:min:grow, 2dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 4dlu", "4dlu, fill:pref, 4dlu"));
			pnlFile.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
			pnlFile.add(jLabel, cc.xy(2, 2));
			pnlFile.add(getCmbReactionFile(), cc.xy(4, 2));
			pnlFile.add(getClearButton(), cc.xy(6, 2));
			pnlFile.add(getButtOpenFile(), cc.xy(8, 2));
			pnlFile.add(getButtNew(), cc.xy(10, 2));
			pnlFile.add(getButtEdit(), cc.xy(12, 2));
		}
		return pnlFile;
	}


	protected JButton getClearButton() {
		if (clearButton == null) {
			// Empties the list and deselects the file. The combo listener then reports an empty
			// last-used file and skips loading because the selected item is null.
			clearButton = new JButton(new AbstractAction("", AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/clear.gif")) {
				public void actionPerformed(ActionEvent e) {
					((AbstractFilterListModel)lstReactions.getModel()).clear();
					getCmbReactionFile().setSelectedItem(null);
				}
			});
		}
		return clearButton;
	}


	protected JButton getButtOpenFile() {
		if (buttOpenFile == null) {
			buttOpenFile = new JButton(OPEN_ACTION);
			buttOpenFile.setText("Open");
		}
		return buttOpenFile;
	}

	protected JButton getButtEdit() {
		if (buttEdit == null) {
			buttEdit = new JButton(SET_STATE_ACTION);
			buttEdit.setText("Edit");
			buttEdit.setMnemonic(KeyEvent.VK_E);
		}
		return buttEdit;
	}

	protected JButton getButtNew() {
		if (buttNew == null) {
			buttNew = new JButton(SET_STATE_ACTION);
			buttNew.setText("New");
		}
		return buttNew;
	}

	/**
	 * Clears the list, appends every molecule the importer returns until read() gives null,
	 * selects the first entry, and moves the chooser to the file's folder. An IOException is
	 * reported only when silent is false, and every call in this class passes true.
	 */
	protected void readReactionFile(File fileToRead, boolean silent) {
		MolImporter importer = null;
		try {
			((AbstractFilterListModel)lstReactions.getModel()).clear();
			importer = new MolImporter(fileToRead, "");
			Molecule mol = importer.read();
			while (mol != null) {
				ListableMolecule item = new ListableMolecule(mol);
				((AbstractFilterListModel)lstReactions.getModel()).addElement(item);
				mol = importer.read();
			}
			importer.close();
			if (lstReactions.getModel().getSize()!=0) {
				lstReactions.setSelectedIndex(0);
			}
			// Reached only after a complete read, so a failed read leaves the chooser's directory
			// unchanged.
			openDialog.setCurrentDirectory(fileToRead.getParentFile());
		}
		catch (IOException e) {
			if (!silent) {
				AlchemistErrorDialog.showError("Error occured while opening file", e);
			}
		}
		finally {
			try {
				if (importer != null) {
					importer.close();
				}
			}
			catch (IOException e) {
			}
		}
	}

	private JPanel getPnlInfo() {
		if (pnlInfo == null) {
			pnlInfo = new JPanel();
			// Preferred width 0 lets the split pane decide the width, while the preview keeps a
			// 100-pixel preferred height.
			pnlInfo.setPreferredSize(new java.awt.Dimension(0,100));
			pnlInfo.setLayout(new BorderLayout());
			pnlInfo.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
			mview = new ClickableSimpleAlchemistMoleculeView();
			mview.setMinimumSize(new Dimension(0,100));
			pnlInfo.add(mview, java.awt.BorderLayout.CENTER);
		}
		return pnlInfo;
	}

	/**
	 * Shows the selected entry in the preview. If it has an EXAMPLE property, the first molecule
	 * parsed from that text is shown; otherwise the reaction itself is shown. Any failure, or no
	 * selection, shows an empty molecule.
	 */
	protected void updateReactionView() {
		if (lstReactions.getSelectedIndex() != -1) {
			Molecule selectedmolecule = ((ListableMolecule)lstReactions.getSelectedValue()).getMolecule();
			if (selectedmolecule.getProperty(PROPERTY_EXAMPLE)!=null) {
				String examples = selectedmolecule.getProperty(PROPERTY_EXAMPLE);
				if (examples != null) {
					// getBytes uses the platform default charset to turn the stored text into
					// bytes for the importer.
					ByteArrayInputStream bis = new ByteArrayInputStream(examples.getBytes());
					MolImporter imp = null;
					try {
						imp = new MolImporter(bis);
						Molecule xmol = imp.read();
						imp.close();
						mview.setMolecule(0, 0, xmol);
					}
					catch (Exception e) {
						mview.setMolecule(0, 0, new Molecule());
					}
					finally {
						try {
							if (imp!=null) {
								imp.close();
							}
						}
						catch (IOException e) {
						}
					}
				}
				else {
					try {
						mview.setMolecule(0, 0, selectedmolecule);
					}
					catch (Exception e) {
						mview.setMolecule(0, 0, new Molecule());
					}
				}
			}
			else {
				try {
					mview.setMolecule(0, 0, selectedmolecule);
				}
				catch (Exception e) {
					mview.setMolecule(0, 0, new Molecule());
				}
			}
		}
		else {
			mview.setMolecule(0, 0, new Molecule());
		}
	}

	/**
	 * Sets initializing so the combo changes made here load nothing through the listener, then
	 * restores the editor, the recent files, the chooser folder and the last file.
	 */
	@Override
	public void enterPage(AlchemistState state)
	{
		setInitializing(true);
		getEditor().enterPage(state);
		int index = 1;
		String recent = null;
		// Stops at the first missing key; with keys 1, 2 and 4 stored, only 1 and 2 are loaded.
		// Each path is inserted at the top, so the combo lists them in reverse key order.
		do {
			recent = (String)state.getProperty(PROPERTY_KEY_RECENT_FILES_PREFIX + index);
			if (recent!=null) {
				addItemToCombo(recent);
			}
			index++;
		} while (recent!=null);

		String path = (String)state.getProperty(PROPERTY_KEY_REACTION_LAST_USED_DIR);
		if (path != null) {
			openDialog.setCurrentDirectory(new File(path));
		}
		String lastfile = (String)state.getProperty(PROPERTY_KEY_REACTION_LAST_USED_REACTION_FILE);
		// The last file is restored only if it is still readable.
		if (lastfile != null && new File(lastfile).canRead()) {
			setItemToCombo(lastfile);
			// A non-empty list here means it still holds an earlier load, so the file is read only
			// when the list is empty.
			if (lstReactions.getModel().getSize() == 0){
				readReactionFile(new File(lastfile), true);
			}
		}
		// Unlike updateButtonState, this checks only that the list is non-empty.
		getButtEdit().setEnabled(lstReactions.getModel().getSize()!=0);
		setInitializing(false);

	}

	/**
	 * Persists the chooser folder, the last file and the recent-file list. Stores the file name,
	 * the selected reaction and its name, the reverse flag and the 1-based selection index as
	 * session properties for later pages.
	 */
	@Override
	public void leavePage(AlchemistState state)
	{
		getEditor().leavePage(state);
		state.setPersistentProperty(PROPERTY_KEY_REACTION_LAST_USED_DIR, openDialog.getCurrentDirectory().getAbsolutePath());
		if (getCmbReactionFile().getSelectedItem() != null) {
			state.setPersistentProperty(PROPERTY_KEY_REACTION_LAST_USED_REACTION_FILE, cmbReactionFile.getSelectedItem().toString());
			state.setProperty(PROPERTY_KEY_REACTION_FILE_NAME, new File(getReactionFilePath()).getName());
		}
		else {
			// With no file selected, for example after sketching or clearing, the name is reported
			// as "Sketched reaction".
			state.setProperty(PROPERTY_KEY_REACTION_LAST_USED_REACTION_FILE, null);
			state.setProperty(PROPERTY_KEY_REACTION_FILE_NAME, "Sketched reaction");
		}
		ListableMolecule reaction = ((ListableMolecule)lstReactions.getSelectedValue());
		if (reaction != null) {
			state.setProperty(PROPERTY_KEY_SELECTED_REACTION, reaction.getMolecule());
			state.setProperty(PROPERTY_KEY_SELECTED_REACTION_NAME, reaction.toString());
		}
		state.setProperty(PROPERTY_KEY_REVERSED, getChkReversed().isSelected());
		// Written in combo order as prefix plus 1 through the combo size.
		for (int i = 0; i < cmbReactionFile.getModel().getSize(); i++) {
			state.setPersistentProperty(PROPERTY_KEY_RECENT_FILES_PREFIX + (i + 1), cmbReactionFile.getItemAt(i).toString());
		}
		// Position in the list as currently shown, plus one; 0 when nothing is selected.
		state.setProperty(PROPERTY_KEY_REACTION_INDEX, getLstReactions().getSelectedIndex()+1);
	}

	/**
	 * Loads asynchronously through openReactionFile; the list is not filled when this returns.
	 */
	public void setReactionFilePath(String path) {
		openReactionFile(new File(path));
	}

	/**
	 * Returns null when no file is selected.
	 */
	public String getReactionFilePath() {
		return getCmbReactionFile().getSelectedItem()==null ? null : getCmbReactionFile().getSelectedItem().toString();
	}


	private JSplitPane getSplitPane() {
		if (splitPane == null) {
			splitPane = new JSplitPane();
			splitPane.setBorder(null);
			splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
			splitPane.setName("splitPane");
			splitPane.setBottomComponent(getPnlInfo());
			splitPane.setTopComponent(getPnlContent());
			// A weight of 1.0 gives all extra height to the list area above and keeps the preview
			// at its own size.
			splitPane.setResizeWeight(1.0D);
		}
		return splitPane;
	}


	/**
	 * Loads on the event thread, queued from a background thread, behind the disabled snapshot,
	 * then records the file in the combo and returns to the normal card. The synchronized modifier only covers starting the
	 * thread, not the load itself.
	 */
	protected synchronized void openReactionFile(File file) {
		// The snapshot is taken on the calling thread before any card switch is queued.
		setDisabledImage(AlchemistGraphicsUtilities.createDisabledImage(getContentPanel()));

		final Thread loadingThread = new Thread(new Runnable() {
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
				getContentPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				((CardLayout)getContentPanel().getLayout()).show(getContentPanel(), ReactorInputPanel.PANEL_DISABLED);

				setPanelState(ReactorInputPanel.PANEL_DISABLED);
				getNotifier().firePropertyChange(PROPERTY_KEY_PANEL_STATE, null, getPanelState());
					}
				});
				// Both tasks are queued in order from the same thread, so the switch to the
				// disabled card always runs before the read.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
				readReactionFile(file, true);
				// Adds the path at the top if it is new and selects it. Selecting notifies the
				// combo's action listener, which reads the file again when it is readable and
				// initializing is false.
				setItemToCombo(file.getAbsolutePath());
				getButtEdit().setEnabled(lstReactions.getModel().getSize()!=0);
				((CardLayout)getContentPanel().getLayout()).show(getContentPanel(), ReactorInputPanel.PANEL_NORMAL);

				setPanelState(ReactorInputPanel.PANEL_NORMAL);
				getNotifier().firePropertyChange(PROPERTY_KEY_PANEL_STATE, null, getPanelState());
				getContentPanel().setCursor(Cursor.getDefaultCursor());
					}
				});
			}
		});
		// The queuing thread runs at lower priority.
		loadingThread.setPriority(Thread.NORM_PRIORITY - 1);
		loadingThread.start();
	}

	/**
	 * Adding before selecting ensures the item is in the model when setSelectedItem looks for it.
	 */
	protected void setItemToCombo(String item) {
		addItemToCombo(item);
		getCmbReactionFile().setSelectedItem(item);
	}

	/**
	 * A path already present, compared with equals, stays where it is. A new path goes to index 0,
	 * and when the count then exceeds NUMBER_OF_RECENT_FILES the bottom entry is removed. For
	 * example, 10 entries plus a new path become 11, and the oldest is dropped.
	 */
	private void addItemToCombo(String item) {
		boolean found = false;
		for (int i = 0; i < getCmbReactionFile().getModel().getSize() && !found; i++) {
			if (getCmbReactionFile().getItemAt(i).equals(item)){
				found = true;
			}
		}
		if (!found) {
			((MutableComboBoxModel)cmbReactionFile.getModel()).insertElementAt(item, 0);
		}
		if (cmbReactionFile.getModel().getSize()> NUMBER_OF_RECENT_FILES) {
			((MutableComboBoxModel)cmbReactionFile.getModel()).removeElementAt(cmbReactionFile.getModel().getSize()-1);
		}
	}

	private JPanel getDisabledPanel() {
		if (disabledPanel == null) {
			// Paints only the snapshot at the origin, with no background of its own. Nothing is
			// drawn while the snapshot is null.
			disabledPanel = new JPanel() {
				private static final long serialVersionUID = -4094584661561155032L;
				@Override
				public void paintComponent(Graphics g)
				{
					if (getDisabledImage() != null) {
						g.drawImage(getDisabledImage(), 0, 0, null);
					}
				}
			};
		}
		return disabledPanel;
	}

	/**
	 * Registers the normal, disabled and sketch cards on first use and starts on the normal card,
	 * which is when panelState first gets a value. The editor card is added and removed by
	 * performSetState.
	 */
	protected JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel();
			CardLayout cl = new CardLayout();
			contentPanel.setLayout(cl);
			contentPanel.add(getSplitPane(), PANEL_NORMAL);
			contentPanel.add(getDisabledPanel(), PANEL_DISABLED);
			contentPanel.add(getSketchPanel(), PANEL_SKETCH);
			cl.show(contentPanel, PANEL_NORMAL);
			setPanelState(PANEL_NORMAL);
			getNotifier().firePropertyChange(PROPERTY_KEY_PANEL_STATE, null, getPanelState());
		}
		return contentPanel;
	}

	private MSketchPane getSketchPane() {
		if (sketchPane == null) {
			sketchPane = new MSketchPane();
		}
		return sketchPane;
	}



	/**
	 * Returns from the sketch card to the normal card and refreshes the preview from the current
	 * selection.
	 */
	private void hideSketch() {
		panelState = PANEL_NORMAL;
		((CardLayout)getContentPanel().getLayout()).show(getContentPanel(), PANEL_NORMAL);
		getNotifier().firePropertyChange(PROPERTY_KEY_PANEL_STATE, null, panelState);
		updateReactionView();
	}


	private JPanel getSketchPanel() {
		if (sketchPanel == null) {
			sketchPanel = new JPanel(new BorderLayout());
			sketchPanel.add(getSketchPane(), java.awt.BorderLayout.CENTER);
			JPanel southPanel = new JPanel();
			southPanel.setLayout(new BoxLayout(southPanel, BoxLayout.X_AXIS));
			southPanel.add(Box.createHorizontalGlue());
			// Clones the sketch's main molecule and names it "Sketched reaction". It becomes the
			// only entry when the list is empty, and otherwise replaces the first entry.
			southPanel.add(new JButton(new AbstractAction("Accept") {
				public void actionPerformed(ActionEvent e) {
					Molecule mol = getSketchPane().getDocument().cloneMainMolecule();
					mol.setProperty("NAME", "Sketched reaction");
					if (lstReactions.getModel().getSize() < 1) {
						((AbstractFilterListModel)getLstReactions().getModel()).addElement(new ListableMolecule(mol));
					}
					else {
						((AbstractFilterListModel)getLstReactions().getModel()).setElementAt(new ListableMolecule(mol), 0);
					}
					hideSketch();
				}
			}));
			southPanel.add(new JButton(new AbstractAction("Cancel") {
				public void actionPerformed(ActionEvent e) {
					hideSketch();
				}
			}));
			southPanel.add(Box.createHorizontalGlue());
			sketchPanel.add(southPanel, java.awt.BorderLayout.SOUTH);
		}
		return sketchPanel;
	}

	/**
	 * Converts each entry of the list model, in list order, with RxnMolecule.getReaction. An empty
	 * list gives an empty array.
	 */
	public RxnMolecule[] getReactions()
	{
		RxnMolecule[] reactions = new RxnMolecule[getLstReactions().getModel().getSize()];
		for (int i = 0; i < reactions.length; i++) {
			reactions[i] = RxnMolecule.getReaction(((ListableMolecule)getLstReactions().getModel().getElementAt(i)).getMolecule());
		}
		return reactions;
	}

	public String getPanelState()
	{
		return panelState;
	}

	/**
	 * Only visibility changes; leavePage stores the checkbox state whether or not it is visible.
	 */
	public void setReverseOptionVisible(boolean visible) {
		getChkReversed().setVisible(visible);
	}

	public boolean isReverseOptionVisible() {
		return getChkReversed().isVisible();
	}

	/**
	 * Public so callers can suppress the combo listener's file loading while they change the
	 * selection, as enterPage does.
	 */
	public void setInitializing(boolean b)
	{
		initializing = b;
	}

	protected MouseAdapter getDoubleClickListener()
	{
		return doubleClickListener;
	}

	/**
	 * The disabled card paints whatever image was set here last.
	 */
	protected void setDisabledImage(BufferedImage disabledImage)
	{
		this.disabledImage = disabledImage;
	}

	protected BufferedImage getDisabledImage()
	{
		return disabledImage;
	}

	protected void setPanelState(String panelState)
	{
		this.panelState = panelState;
	}
	
	public boolean isInitializing() {
		return initializing;
	}

}
