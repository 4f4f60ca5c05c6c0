/*
 * Edits a library of reaction molecules in Swing: one DefaultComboBoxModel of ListableMolecule
 * entries backs both the side list and the combo box, and six tabs (scheme sketch, rules,
 * examples, properties, reactant standardization, test) show the selected entry. A selection
 * change first calls saveCurrentReactionToList, which writes the tab contents into the entry at
 * lastSelected, and then refreshPanelInformations, which loads the newly selected entry into the
 * tabs. readReactionFile imports files, usually on a worker thread, while a timer drives a
 * progress bar and the loading flag holds back that save/refresh pair. Writes go through
 * MolExporter, and the outcome reaches registered listeners as PROPERTY_KEY_FILE_CHANGED events.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.configbuilder.AbstractConfigurationReader;
import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanelFactory;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ConfigElementFactory;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationReader;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationWriter;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistFileChooserForJChem;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.AlchemistTableSizeConfigurerComponent;
import beldetia.alchemist.utils.ListableMolecule;
import beldetia.alchemist.utils.NumberedComboBoxRenderer;
import beldetia.alchemist.utils.NumberedRenderer;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.reaction.tester.ReactionExampleTester;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.iterator.MoleculeIteratorFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.SwingPropertyChangeSupport;

public class ReactionEditorPanel extends AlchemistPage implements PropertyChangeListener {
	/**
	 * Used as the title of the overwrite confirmation dialogs in the apply and save-as paths.
	 */
	private static final	String	PROPERTY_VALUE_SAVE_REACTION_FILE = "Save Reaction File";
	/**
	 * Value sent with PROPERTY_KEY_FILE_CHANGED when the library has no file: after a failed
	 * write, or when an empty library is started through setReactionFile("").
	 */
	private static final	String	NO_FILE = "Untitled";
	
	/**
	 * Event name fired through notifier whenever the associated file changes; the old value passed
	 * is null in every fire in this class, and the new value is an absolute path or NO_FILE.
	 */
	public static final		String	PROPERTY_KEY_FILE_CHANGED = "ReactionEditorPanel_FileChanged";
	
	/**
	 * Status codes returned by writeReactionFile(File, String): 0 after a complete write, 1 when
	 * the user refuses to save a library containing an invalid scheme, and -1 when writing throws.
	 * handleWriteStatus maps each code to a change of the output file and, for 0 and -1, to a
	 * notification.
	 */
	private static final	int	PROPERTY_VALUE_WRITE_REACTION_FILE_SUCCESS = 0;
	private static final	int	PROPERTY_VALUE_WRITE_REACTION_FILE_VETO	   = 1;
	private static final	int	PROPERTY_VALUE_WRITE_REACTION_FILE_FAILURE =-1;

	/**
	 * Carries file-change events to the listeners given to the constructors; those listeners are
	 * registered before initialize runs, so they also receive the NO_FILE event fired while a
	 * standalone panel builds its first empty library.
	 */
	private final SwingPropertyChangeSupport notifier	= new SwingPropertyChangeSupport(this);
	private static final 	long 	serialVersionUID 	= 3994434556439425010L;

	/**
	 * Key under which enterPage reads, and leavePage persists, the directory last used in the file
	 * chooser.
	 */
	private static final String 	PROPERTY_KEY_LAST_USED_DIR = "ReactionEditorPanel_LastUsedDir";
	private 		 String 	lastUsedDir = null;

	/**
	 * The mode decides the layout and the leave behaviour. In EMBEDDED_MODE the Apply/Cancel
	 * holder goes to the bottom of the content panel, and disablePanel/enablePanel also toggle
	 * leaveAction and APPLY_ACTION. In STANDALONE_MODE an empty library is created while the
	 * content panel is built.
	 */
	public static final int 	STANDALONE_MODE = 0;
	public static final int		EMBEDDED_MODE   = 1;

	/**
	 * Button texts and leaveAction command strings; on a successful apply the command is APPLY
	 * followed directly by the output file's path, with no separator, while CANCEL is sent alone.
	 */
	public static final String	APPLY = "Apply";
	public static final String	CANCEL= "Cancel";

	/**
	 * Prefix for names made by ADD_REACTION_ACTION, which appends a counter, for example "New
	 * reaction 1".
	 */
	private static final String	DEFAULT_REACTION_NAME = "New reaction ";

	JPopupMenu	fileMenuPopup	= new JPopupMenu("File Operations");

	/**
	 * Property keys collected while reading files, kept in case-insensitive sorted order with no
	 * case-insensitive duplicates and no reserved names; readReactionFile hands the list to the
	 * properties panel and clearEditor empties it, so importing in append mode adds to the keys
	 * already held.
	 */
	private		final	List	<String>	properties = new ArrayList<String>();
	/**
	 * Created by getPnlSchema, which runs while initialize builds the tabs; clearEditor,
	 * saveCurrentReactionToList, refreshPanelInformations, getConfigPane and disablePanel
	 * dereference it and so depend on that construction order.
	 */
	private		MSketchPane	schemaSketch			   = null;
	/**
	 * Sketch settings backed by the named properties file; they are handed to the sketch in
	 * getPnlSchema and saved in leavePage.
	 */
	private		final	UserSettings	sketchUserSettings	= new UserSettings("ReactionEditorPanel_Marvin.properties");

	private 	JScrollPane 	scrlpReactions		= null;
	private 	JList  			lstReactions		= null;
	private 	JTabbedPane 	tbdpMain			= null;
	private 	JPanel  		pnlSchema			= null;
	private		ReactorPropertyEditorPanel		pnlProperties	= null;
	private 	JPanel  		pnlList				= null;
	private 	JPanel  		pnlCommand			= null;
	private 	JButton  		buttApply			= null;
	private 	JButton 		buttCancel			= null;
	private 	JPanel 			pnlButtonHolder		= null;
	private 	AlchemistFileChooserForJChem  	fileChooser			= null ;
	private 	JComboBox 		cmbReactions		= null;
	private 	JPanel  		pnlCombo			= null;
	private 	JPanel  		pnlComboSwitch		= null;
	private 	JToggleButton 	jToggleButton		= null;
	private 	JLabel  		lblInfo				= null;

	private ReactionExampleEditor exampleEditor = null;
	private JTabbedPane pnlRules;
	private ReactionRuleEditor ruleEditor = null;
	private JTextField nameField = null;
	/**
	 * Shared model of the list and the combo box, so both show the same entries in the same order;
	 * their listeners keep the two selected indices equal.
	 */
	private DefaultComboBoxModel listModel = new DefaultComboBoxModel();
	private JPopupMenu configurerPopupMenu = null;
	/**
	 * Read by getPnlCommand, getPnlButtonHolder and getContentPanel while the components are
	 * built, so initialize(int, Action) assigns it before calling initialize().
	 */
	private int mode = STANDALONE_MODE;
	protected	Action   leaveAction 	= null;

	/**
	 * Format name used by plain saves: set from the importer after a read, or from the chosen file
	 * filter in saveReactionFileAs.
	 */
	private String currentFormat = null;
	/**
	 * File the library is saved to; null means the library is untitled, and saveReactionFile then
	 * opens the save-as dialog instead.
	 */
	private File output			= null;
	/**
	 * Index of the entry whose data the tabs currently show, and the entry that
	 * saveCurrentReactionToList writes into; -1 means there is nothing to write back. Moving,
	 * sorting or removing entries must update it, or tab contents would be stored into the wrong
	 * entry.
	 */
	private int lastSelected 	= -1;
	/**
	 * Progress counters for loading: the reading thread writes them and the refresh timer reads
	 * them to compute the percentage shown.
	 */
	private int currentMolNum;
	private int maxMolNum;
	private JTextPane testPane;
	private JPanel orderButtonPanel = null;
	private JButton moveSelectionUpButton = null;
	private JButton moveSelectionDownButton = null;
	private JButton orderAlphabeticalAscButton = null;
	private JButton orderAlphabeticalDescButton = null;
	/**
	 * Tab that was showing before the current tab change; the tab listener writes properties back
	 * when this equals 3, the properties tab.
	 */
	private int lastTabIndex = -1;
	private AlchemistTableSizeConfigurerComponent tableSizeConfigurer = null;
	/**
	 * Runs the example tester on the selected reaction as stored in the model and shows its text
	 * report in the test pane; with no selection it does nothing.
	 */
	private final 	Action 	TEST_CURRENT_REACTION_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 8847515115231649760L;

		public void actionPerformed(ActionEvent e) {
			if (getLstReactions().getSelectedValue() != null) {
				Molecule reaction = ((ListableMolecule)getLstReactions().getSelectedValue()).getMolecule();
				getTestPane().setText(ReactionExampleTester.testReactionExamples(reaction, true));
			}
		}
	};
	/**
	 * Gathers the molecules of every entry in list order and tests them together through a single
	 * molecule iterator; it reads the molecules as stored in the model and does not call
	 * saveCurrentReactionToList first.
	 */
	private final 	Action 	TEST_LIBRARY_ACTION = new AbstractAction() {
		private static final long serialVersionUID = -8839426959838912987L;

		public void actionPerformed(ActionEvent e) {
			List reactions = new LinkedList();
			for (int i= 0; i< getListModel().getSize(); i++) {
 	            reactions.add(((ListableMolecule)getListModel().getElementAt(i)).getMolecule());
			}
            getTestPane().setText(ReactionExampleTester.testReactionExamples(MoleculeIteratorFactory.createMoleculeIterator(reactions)));     			
		}
	};
	/**
	 * Opens the grid-size popup under the button that fired it; enabled only while the examples
	 * tab (index 2) is selected.
	 */
	private final 	Action 	EXAMPLE_EDITOR_RESIZE_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 7335989167206112344L;

		public void actionPerformed(ActionEvent e) {
			setGridSize(e);
		}
	};
	private JPanel testPanel = null;
	private final 	JButton 	testCurrentReaction 	= new JButton(TEST_CURRENT_REACTION_ACTION);
	private final 	JButton 	testLibrary 			= new JButton(TEST_LIBRARY_ACTION);
	private JButton exampleEditorResizeButton = null;
	
	/**
	 * Fires every 100 ms while a file loads and posts the progress update to the event thread. The
	 * percentage is current / (max + 1) * 100, so with 49 of 99 records read it shows 49; the +1
	 * keeps the divisor non-zero when max is 0.
	 */
	private Timer loadProgressBarRefreshTimer = new Timer(100, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateProgressBar((int)((float)getCurrentMolNum() /
							(getMaxMolNum() + 1) * 100));
				}
			});
		}
	});

	/**
	 * Reorders the properties of every entry to follow the key order of the properties panel. The
	 * current tab contents are saved first. The panel then writes its properties into an empty
	 * template molecule, whose keys give the order. For example, with template keys [B, A] and a
	 * molecule holding A, C, B, the result is B, A, C.
	 */
	private final Action SORT_LIBRARY_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 7613441568611787319L;
		public void actionPerformed(ActionEvent e) {
			saveCurrentReactionToList();
			Molecule templateMolecule = new Molecule();
			getPnlProperties().setReactionProperties(templateMolecule);
			String[] templateKeys = templateMolecule.properties().getKeys();
			for(int it=0; it<getListModel().getSize(); it++){
				Molecule currentMolecule = ((ListableMolecule)getListModel().getElementAt(it)).getMolecule();
				MPropertyContainer oldProperties = currentMolecule.properties();
				MPropertyContainer orderedProperties = new MPropertyContainer();
				// Keys present in the molecule are moved in template order into a new container
				// and set to null in the old one, so the next step sees only the keys outside the
				// template.
				for(int i=0; i<templateKeys.length; i++){
					if(oldProperties.get(templateKeys[i])!=null){
						orderedProperties.set(templateKeys[i], oldProperties.get(templateKeys[i]));
						oldProperties.set(templateKeys[i], null);
					}
				}
				// The keys still listed in the old container are appended after the template keys,
				// again nulling each one as it is copied.
				String[] keysLeft = oldProperties.getKeys();
				for(int j=0; j<keysLeft.length; j++){
					orderedProperties.set(keysLeft[j], oldProperties.get(keysLeft[j]));
					oldProperties.set(keysLeft[j], null);
				}
				// Finally every key is set back into the molecule's own container in the collected
				// order, so the molecule object itself is kept and only its properties change.
				String[] allKeys = orderedProperties.getKeys();
				for(int k=0; k<allKeys.length; k++){
					oldProperties.set(allKeys[k], orderedProperties.get(allKeys[k]));
				}
			}
		}
	};
	
	/**
	 * Apply button of the embedded editor. It saves the current tab contents. If an output file is
	 * known, it asks Yes/No/Cancel about overwriting: Yes writes with the current format and, on
	 * success, calls leaveAction with APPLY plus the path; No calls leaveAction with CANCEL;
	 * Cancel returns to the editor. Without an output file it runs a save dialog and then applies
	 * the same overwrite logic.
	 */
	private final Action APPLY_ACTION = new AbstractAction() {
		private static final long serialVersionUID = -2048415516713231576L;

		public void actionPerformed(ActionEvent event) {
			saveCurrentReactionToList();
	 
			if (getOutput() != null) {
				int status = -1;
		    	int leaveOption = JOptionPane.showConfirmDialog(ReactionEditorPanel.this, "File exists. Do You want to Overwrite?", PROPERTY_VALUE_SAVE_REACTION_FILE, JOptionPane.YES_NO_CANCEL_OPTION);
		    	if (leaveOption == JOptionPane.YES_OPTION) {
		    		// The refresh is queued to the event thread, so it runs after this handler has
		    		// finished, including the write below.
		    		SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							refreshPanelInformations();
						}
					});
		    		status = writeReactionFile(getOutput(), getCurrentFormat());
		    		if (status == PROPERTY_VALUE_WRITE_REACTION_FILE_SUCCESS) {
		    	 		leaveAction.actionPerformed(new ActionEvent(ReactionEditorPanel.this, 0, APPLY+getOutput()));
		    		}
		    	} else if (leaveOption == JOptionPane.NO_OPTION) {
					leaveAction.actionPerformed(new ActionEvent(ReactionEditorPanel.this, 0, CANCEL));
		    	}
			} else if ( getFileChooser() != null ) {
				getFileChooser().clearChoosableFileFilters();
				getFileChooser().addReactionLibrarySaveFileFilters();
				getFileChooser().setDialogTitle("Save Reaction File");
				int rVal = getFileChooser().showSaveDialog(ReactionEditorPanel.this);
				if (rVal == JFileChooser.APPROVE_OPTION) {
					int status = -1;
					setOutput(getFileChooser().getSelectedFile());
					String path = getOutput().getAbsolutePath(); 
					setLastUsedDir(getFileChooser().getCurrentDirectory().getAbsolutePath());

					// The chooser's filters are those added by addReactionLibrarySaveFileFilters,
					// which are treated as MolFileFilter instances to get the extension and the
					// format.
					String extension = ((MolFileFilter)getFileChooser().getFileFilter()).getExtension();
					
				    // A chosen name "lib" with extension "mrv" becomes "lib.mrv", and output is
				    // replaced by the new file so the existence check and the write use the
				    // extended name.
				    if( !path.endsWith(extension) ){
				        path = path + "." + extension;
				        setOutput(new File(path));
				    }

				    if(getOutput().exists()){
				    	int leaveOption = JOptionPane.showConfirmDialog(ReactionEditorPanel.this, "File exists. Do You want to Overwrite?", PROPERTY_VALUE_SAVE_REACTION_FILE, JOptionPane.YES_NO_CANCEL_OPTION);
				    	if (leaveOption == JOptionPane.YES_OPTION) {
				    		status = writeReactionFile(getOutput(), ((MolFileFilter)getFileChooser().getFileFilter()).getFormat());
				    		if (status == PROPERTY_VALUE_WRITE_REACTION_FILE_SUCCESS) {
				    	 		leaveAction.actionPerformed(new ActionEvent(ReactionEditorPanel.this, 0, APPLY+getOutput()));
				    		}
				    	} else if (leaveOption == JOptionPane.NO_OPTION) {
							leaveAction.actionPerformed(new ActionEvent(ReactionEditorPanel.this, 0, CANCEL));
				    	}
				    } else {
			    		status = writeReactionFile(getOutput(), ((MolFileFilter)getFileChooser().getFileFilter()).getFormat());
			    		if (status == PROPERTY_VALUE_WRITE_REACTION_FILE_SUCCESS) {
			    	 		leaveAction.actionPerformed(new ActionEvent(ReactionEditorPanel.this, 0, APPLY+getOutput()));
			    		}
				    }
				}		
			}
		}
	};
	
	/**
	 * Appends a new empty entry named with DEFAULT_REACTION_NAME and a counter, and selects it;
	 * the list listener then saves the previous entry and loads the new one.
	 */
	private final Action ADD_REACTION_ACTION = new AbstractAction() {
		private static final long serialVersionUID = -1668170655229986803L;

		public void actionPerformed(ActionEvent event) {
			int count = 1;
			// One pass over the combo items raises the counter each time an item equals the
			// current candidate, ignoring case. For example, items "New reaction 1", "New reaction
			// 2" in that order give count 3.
			for (int i= 0; i< getCmbReactions().getItemCount(); i++) {
				if (getCmbReactions().getItemAt(i).toString().equalsIgnoreCase(DEFAULT_REACTION_NAME+(count))) {
					count++;
				}
			}
			
			ListableMolecule molecule = new ListableMolecule(new Molecule());
			molecule.setName(DEFAULT_REACTION_NAME+(count));
			getListModel().addElement(molecule);
			getLstReactions().setSelectedIndex(getListModel().getSize()-1);
		}
	};
	
	/**
	 * Removes every selected entry after a Yes/No confirmation; an empty selection does nothing
	 * and shows no dialog.
	 */
	private final Action REMOVE_REACTION_ACTION =  new AbstractAction() {
		private static final long serialVersionUID = 5646945320193118153L;

		public void actionPerformed(ActionEvent e) {
			int[] selectedIndexes = getLstReactions().getSelectedIndices();
			Object[] selected = getLstReactions().getSelectedValues();
			if (
                selectedIndexes.length>0 && 
                JOptionPane.showConfirmDialog(
            		ReactionEditorPanel.this, 
            		"Delete selected " + (selectedIndexes.length>1?"Reactions":"Reaction") + " from the list?",
                    "Reaction Editor", 
                    JOptionPane.YES_NO_OPTION
                )==JOptionPane.YES_OPTION
            ) {
                // lastSelected is set to -1 before removing, so the save triggered by the
                // following selection change does not write the tab contents into whatever entry
                // now sits at the removed index.
                setLastSelected(-1);
                for (int i=0;i<selected.length;i++) {
                    getListModel().removeElement(selected[i]);
                }
                if (getListModel().getSize()!=0) {
                    // The selection moves to the first removed index, or to the entry before it
                    // when that index is now past the end. For example, removing indices 3–4 of
                    // five entries leaves three, and index 2 is selected.
                    if(selectedIndexes[0]<getListModel().getSize()){
                        getLstReactions().setSelectedIndex(selectedIndexes[0]);
                        getCmbReactions().setSelectedIndex(selectedIndexes[0]);
                        setLastSelected(selectedIndexes[0]);
                    }else{
                        getLstReactions().setSelectedIndex(selectedIndexes[0]-1);
                        getCmbReactions().setSelectedIndex(selectedIndexes[0]-1);
                        setLastSelected(selectedIndexes[0]-1);
                    }
                    refreshPanelInformations();
                } else {
					// When nothing is left, the editor is cleared and a fresh "empty reaction"
					// entry is created and selected, all on the event thread.
					SwingUtilities.invokeLater(new Runnable(){
						public void run() {
							clearEditor();
							setReactionFile("", 0);
							getCmbReactions().setSelectedIndex(0);
						}
					});
                }
            }
		}
	};

	/**
	 * Opens a library chosen in the dialog and replaces the current one. Reading runs on a
	 * separate thread at reduced priority so the event thread stays free to paint the progress
	 * bar. The first reaction is then selected, and lastSelected is set to 0 so later saves go
	 * into it.
	 */
	private final Action OPEN_REACTION_FILE_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 8511826577780552817L;

		public void actionPerformed(ActionEvent e) {
			if ( getFileChooser() != null ) {
				getFileChooser().clearChoosableFileFilters();
				getFileChooser().addReactionLibraryOpenFileFilters();
				getFileChooser().setDialogTitle("Open Reaction File");
				int rVal = getFileChooser().showOpenDialog(ReactionEditorPanel.this);
				if (rVal == JFileChooser.APPROVE_OPTION) {
					setLastUsedDir(getFileChooser().getCurrentDirectory().getAbsolutePath());
					Thread thread = new Thread(new Runnable() {
						public void run() {
							setReactionFile(getFileChooser().getSelectedFile().getAbsolutePath());
							setSelectedReaction(0);							//first reaction
							setLastSelected(0);
						}
					});
					thread.setPriority(Thread.NORM_PRIORITY-1);
					thread.start();
				}		
			}
		}
	};
	
	/**
	 * Commits the tab contents to the selected entry and reloads them before saving to the current
	 * file, or through the save-as dialog when the library is untitled.
	 */
	private final Action SAVE_REACTION_FILE_ACTION = new AbstractAction() {
		private static final long serialVersionUID = -5489237236610082960L;

		public void actionPerformed(ActionEvent e) {
			saveCurrentReactionToList();
			refreshPanelInformations();
			saveReactionFile();
		}
	};

	/**
	 * Same commit-and-reload as a plain save, but the whole sequence, including the save-as
	 * dialog, is queued to the event thread.
	 */
	private final Action SAVE_REACTION_FILE_AS_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 6917466982866041344L;

		public void actionPerformed(ActionEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					saveCurrentReactionToList();
					refreshPanelInformations();
					saveReactionFileAs();
				}
			});		
		}
	};

	/**
	 * Appends the records of a chosen file to the current library on a worker thread. The selected
	 * index is then cleared and set again, which reloads that entry into the tabs.
	 */
	private final Action IMPORT_REACTIONS_FROM_FILE_ACTION = new AbstractAction() {
		private static final long serialVersionUID = -9193913744578095107L;

		public void actionPerformed(ActionEvent e) {
			if ( getFileChooser() != null ) {
				getFileChooser().clearChoosableFileFilters();
				getFileChooser().addReactionLibraryOpenFileFilters();
				getFileChooser().setDialogTitle("Import Reactions from File");
				int rVal = getFileChooser().showOpenDialog(ReactionEditorPanel.this);
				if (rVal == JFileChooser.APPROVE_OPTION) {
					setLastUsedDir(getFileChooser().getCurrentDirectory().getAbsolutePath());
					Thread thread = new Thread(new Runnable() {
						public void run() {
							readReactionFile(getFileChooser().getSelectedFile(), true);
							int selectedReaction = getLstReactions().getSelectedIndex();
							getLstReactions().clearSelection();
							setSelectedReaction(selectedReaction);
						}
					});
					thread.setPriority(Thread.NORM_PRIORITY-1);
					thread.start();
				}		
			}
		}
	};

	/**
	 * Commits the tab contents and then writes only the selected reaction to a file chosen in
	 * exportReactionToFile; the library's own output file is not changed.
	 */
	private final Action EXPORT_REACTIONS_TO_FILE_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 6080582983290529892L;

		public void actionPerformed(ActionEvent e) {
			saveCurrentReactionToList();
			refreshPanelInformations();
			exportReactionToFile();
		}
	};

	/**
	 * Starts a new library, asking for confirmation only when entries exist. clearEditor empties
	 * the model, and setReactionFile("") then adds one "empty reaction" entry and fires NO_FILE.
	 */
	private final Action NEW_REACTION_LIBRARY_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 1946432548704198766L;

		public void actionPerformed(ActionEvent e) {
			if ( getListModel().getSize() > 0 ) {
				if (JOptionPane.showConfirmDialog(ReactionEditorPanel.this, "Are you sure?\nAll unsaved changes will be lost!", "New Reaction File", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION ) {
					clearEditor();
					setReactionFile("");
				}
			} else {
				clearEditor();
				setReactionFile("");
			}
		}
	};
	
	/**
	 * Example-editing actions belong to the example editor; initialize fetches them from it, and
	 * the toolbar buttons are built on these references.
	 */
	private AbstractAction ADD_EXAMPLE_ACTION;
	private AbstractAction APPLY_EDIT_EXAMPLE_ACTION;
	private AbstractAction CANCEL_EDIT_EXAMPLE_ACTION;
	private AbstractAction REMOVE_EXAMPLE_ACTION;
	private AbstractAction EDIT_EXAMPLE_ACTION;
	
	private final AbstractAction ADD_PROPERTY_ACTION = new AbstractAction() {
		private static final long serialVersionUID = -4769895469789262137L;

		public void actionPerformed(ActionEvent e) {
			getPnlProperties().addProperty();
		}
	};
	
	private final AbstractAction REMOVE_PROPERTY_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 7192275407628311099L;

		public void actionPerformed(ActionEvent e) {
			getPnlProperties().removeProperty();
		}
	};
	
	/**
	 * Shifts the selected interval up by one by moving the entry just above it to just below it.
	 * For example, entries A B C D with B–C selected (pos 1, length 2): A is removed and inserted
	 * at 1+2-1 = 2, giving B C A D; lastSelected is decremented to follow the entry it tracks.
	 */
	protected final AbstractAction SELECTION_UP = new AbstractAction() {
		private static final long serialVersionUID = 8310890280658316114L;

		public void actionPerformed(ActionEvent e) {
			int pos = getLstReactions().getSelectedIndex();
			int length = getLstReactions().getSelectedIndices().length;
			if( pos > 0 ){
				ListableMolecule element = (ListableMolecule)getListModel().getElementAt(pos-1);
				getListModel().removeElement(element);
				getListModel().insertElementAt(element, pos+length-1);
				setLastSelected(getLastSelected()-1);
			}
			// Up is enabled when the first selected index is above 0; down is enabled when there
			// is a selection whose last index is before the final entry.
			SELECTION_UP.setEnabled(getLstReactions().getSelectedIndex()>0);
			SELECTION_DOWN.setEnabled(getLstReactions().getSelectedIndex()>-1
					&& getLstReactions().getSelectedIndex()+length-1<getLstReactions().getModel().getSize()-1);
		}
	};

	/**
	 * Shifts the selected interval down by one by moving the entry just below it to the interval's
	 * start, then reselects the shifted interval. For example, A B C D with B–C selected: D at
	 * index 3 moves to index 1, giving A D B C, and the selection becomes 2–3.
	 */
	protected final AbstractAction SELECTION_DOWN = new AbstractAction() {
		private static final long serialVersionUID = 206597427211792282L;

		public void actionPerformed(ActionEvent e) {
			int pos = getLstReactions().getSelectedIndex();
			int length = getLstReactions().getSelectedIndices().length;
			if( pos+length-1 < getListModel().getSize()-1 ){
				ListableMolecule element = (ListableMolecule)getListModel().getElementAt(pos+length);
				getListModel().removeElement(element);
				getListModel().insertElementAt(element, pos);
				setLastSelected(getLastSelected()+1);
				getLstReactions().setSelectionInterval(pos+1, pos+length);
			}
			SELECTION_UP.setEnabled(getLstReactions().getSelectedIndex()>0);
			SELECTION_DOWN.setEnabled(getLstReactions().getSelectedIndex()>-1
					&& getLstReactions().getSelectedIndex()+length-1<getLstReactions().getModel().getSize()-1);
		}
	};
	

	/**
	 * Ascending order passes false to sortReactionList, and descending order passes true.
	 */
	private final AbstractAction REACTION_ALPHABETIC_ASC = new AbstractAction() {
		private static final long serialVersionUID = 7281607587057283794L;

		public void actionPerformed(ActionEvent e) {
			sortReactionList(false);
		}
	};
	
	private final AbstractAction REACTION_ALPHABETIC_DESC = new AbstractAction() {
		private static final long serialVersionUID = 3181615622806887077L;

		public void actionPerformed(ActionEvent e) {
			sortReactionList(true);
		}
	};
	private JPanel northPanel = null;
	private JToolBar mainToolBar = null;
	private JButton addReactionToolButton = null;
	private JButton removeReactionToolButton = null;
	private JButton openFileToolButton = null;
	private JButton saveFileToolButton = null;
	private JButton saveFileAsToolButton = null;
	private JButton importReactionsToolButton = null;
	private JButton exportReactionToFileToolButton = null;
	private JButton addExampleToolButton = null;
	private JButton applyEditExampleToolButton = null;
	private JButton cancelEditExampleToolButton = null;
	private JButton editExampleToolButton = null;
	private JButton removeExampleToolButton = null;
	private JButton addPropertyToolButton = null;
	private JButton removePropertyToolButton = null;
	private JButton newLibraryToolButton = null;
	private JButton sortLibraryToolButton = null;
	private JPanel northSectionPanel = null;
	private JPanel reactionStandardizationPanel = null;
	private ConfigBuilderPanel[] configBuilderPanels = null;
	private JCheckBox separatedConfigBuilders = null;
	private JTabbedPane configPane = new JTabbedPane();
	
	private static final String REACTANT = "reactant";
	private boolean loading = false;
	private JPanel contentPanel = null;
	
	/**
	 * Builds a standalone editor with no leaveAction; mode keeps its default STANDALONE_MODE.
	 */
	public ReactionEditorPanel() {
		super();
		initialize();
	}

	/**
	 * The listener is registered before initialize, so it also receives the NO_FILE event fired
	 * while the standalone panel creates its first entry.
	 */
	public ReactionEditorPanel(PropertyChangeListener listener) {
		super();
		notifier.addPropertyChangeListener(listener);
		initialize();
	}

	/**
	 * Embedded use passes EMBEDDED_MODE and the action that Apply and Cancel call to leave the
	 * editor.
	 */
	public ReactionEditorPanel(int mode, Action leaveAction) {
		super();
		initialize(mode, leaveAction);
	}

	public ReactionEditorPanel(int mode, Action leaveAction, PropertyChangeListener listener) {
		super();
		notifier.addPropertyChangeListener(listener);
		initialize(mode, leaveAction);
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		// A chooser that fails to construct leaves fileChooser null, and every file action checks
		// for null and then does nothing.
		try {
			setFileChooser(new AlchemistFileChooserForJChem(true));
		} catch (Exception x) {
			//ignore
		}
		
		// The example editor is created before the toolbar because the toolbar buttons are built
		// on the actions taken from it below.
		setExampleEditor(new ReactionExampleEditor(this));
		
		ADD_EXAMPLE_ACTION = getExampleEditor().getADD_MOLECULE_ACTION();
		APPLY_EDIT_EXAMPLE_ACTION = getExampleEditor().getAPPLY_MOLECULE_EDIT_ACTION();
		// Apply and cancel for example editing start disabled; propertyChange enables them when
		// the example editor reports that editing has begun.
		APPLY_EDIT_EXAMPLE_ACTION.setEnabled(false);
		CANCEL_EDIT_EXAMPLE_ACTION = getExampleEditor().getCANCEL_MOLECULE_EDIT_ACTION();
		CANCEL_EDIT_EXAMPLE_ACTION.setEnabled(false);
		EDIT_EXAMPLE_ACTION = getExampleEditor().getEDIT_MOLECULE_ACTION();
		REMOVE_EXAMPLE_ACTION = getExampleEditor().getREMOVE_MOLECULE_ACTION();
		
		// Must exist before getContentPanel, because getPnlRules, called while the tabs are built,
		// takes its panel from the rule editor.
		ruleEditor = new ReactionRuleEditor();
		setLayout(new BorderLayout());
		setSize(new java.awt.Dimension(545,315));
		// Building the content panel creates the tabs, the schema sketch and the test pane; in
		// standalone mode it also runs setReactionFile("", 0), which needs all of them.
		add(getContentPanel(), BorderLayout.CENTER);
		
		// Built now, but only added to the layout when the toggle button beside the combo is
		// pressed.
		getPnlList();
		
		// The test actions have no name, so the button texts are set here.
		testCurrentReaction.setText("Test current reaction");
		testLibrary.setText("Test all reactions");
		
		// The resize action starts disabled and is enabled only on the examples tab by
		// setToolBarButtonStates.
		EXAMPLE_EDITOR_RESIZE_ACTION.setEnabled(false);
	}

	/**
	 * This method initializes moveSelectionUpButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getMoveSelectionUpButton() {
		if (moveSelectionUpButton == null) {
			moveSelectionUpButton = new JButton(SELECTION_UP);
			moveSelectionUpButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/up.gif"));
			moveSelectionUpButton.setPreferredSize(new Dimension(24, 24));
		}
		return moveSelectionUpButton;
	}

	/**
	 * This method initializes moveSelectionDownButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getMoveSelectionDownButton() {
		if (moveSelectionDownButton == null) {
			moveSelectionDownButton = new JButton(SELECTION_DOWN);
			moveSelectionDownButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/down.gif"));
			moveSelectionDownButton.setPreferredSize(new Dimension(24, 24));
		}
		return moveSelectionDownButton;
	}

	/**
	 * This method initializes orderAlphabeticalAscButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getOrderAlphabeticalAsc() {
		if (orderAlphabeticalAscButton == null) {
			orderAlphabeticalAscButton = new JButton(REACTION_ALPHABETIC_ASC);
			orderAlphabeticalAscButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/sortlibrary.gif"));
			orderAlphabeticalAscButton.setPreferredSize(new Dimension(24, 24));
		}
		return orderAlphabeticalAscButton;
	}

	/**
	 * This method initializes orderAlphabeticalDescButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getOrderAlphabeticalDesc() {
		if (orderAlphabeticalDescButton == null) {
			orderAlphabeticalDescButton = new JButton(REACTION_ALPHABETIC_DESC);
			orderAlphabeticalDescButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/sortlibrarydesc.gif"));
			orderAlphabeticalDescButton.setPreferredSize(new Dimension(24, 24));
		}
		return orderAlphabeticalDescButton;
	}

	/**
	 * This method initializes orderButtonPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getOrderButtonPanel() {
		// The glue on both sides centres the four ordering buttons in the strip above the list.
		if (orderButtonPanel == null) {
			orderButtonPanel = new JPanel();
			orderButtonPanel.setLayout(new BoxLayout(orderButtonPanel, BoxLayout.X_AXIS));
			orderButtonPanel.add(Box.createHorizontalGlue());	//empty space on the Left
			orderButtonPanel.add(getMoveSelectionUpButton());
			orderButtonPanel.add(getMoveSelectionDownButton());
			orderButtonPanel.add(getOrderAlphabeticalAsc());
			orderButtonPanel.add(getOrderAlphabeticalDesc());
			orderButtonPanel.add(Box.createHorizontalGlue());	//empty space on the Right
		}
		return orderButtonPanel;
	}

	/**
	 * Stores the mode and leave action before building, because component construction reads them.
	 */
	private void initialize(int mode, Action  leaveAction) {
		this.mode = mode;
		this.leaveAction = leaveAction;
		initialize();
	}
	
	/**
	 * Reports this page as valid in every state; no check is made.
	 */
	public boolean isCorrect() {
		return true;
	}

	/**
	 * This method initializes scrlpReactions	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getScrlpReactions() {
		// The width is fixed at 250 both as preferred and as maximum, so the side list does not
		// widen with the window.
		if (scrlpReactions == null) {
			scrlpReactions = new JScrollPane();
			scrlpReactions.setMaximumSize(new java.awt.Dimension(250,32767));
			scrlpReactions.setPreferredSize(new java.awt.Dimension(250,130));
			scrlpReactions.setViewportView(getLstReactions());
		}
		return scrlpReactions;
	}

	/**
	 * This method initializes lstReactions	
	 * 	
	 * @return javax.swing.JList	
	 */
	protected JList getLstReactions() {
		// Creates the side list on the shared model, numbers its rows through the wrapped default
		// renderer, and keeps it in step with the combo box.
		if (lstReactions == null) {
			lstReactions = new JList(getListModel());
			lstReactions.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					// The handling is posted to the event thread so it sees the final selection
					// after model changes settle. The index inequality check stops the list and
					// combo listeners from triggering each other without end: once both indices
					// match, neither listener acts again.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (getCmbReactions().getSelectedIndex() != getLstReactions().getSelectedIndex() && getLstReactions().getModel().getSize() != 0) {
								getCmbReactions().setSelectedIndex(getLstReactions().getSelectedIndex());
								// Saving comes before refreshing: the save writes the tabs into
								// the old entry at lastSelected and then moves lastSelected to the
								// new selection that the refresh loads.
								saveCurrentReactionToList();
								refreshPanelInformations();
							}
							
							SELECTION_UP.setEnabled(getLstReactions().getSelectedIndex()>0);
							SELECTION_DOWN.setEnabled(getLstReactions().getSelectedIndex()>-1
									&& getLstReactions().getSelectedIndex()+getLstReactions().getSelectedIndices().length-1<getLstReactions().getModel().getSize()-1);
						}
					});
				}
			});

			// A single contiguous interval is required because SELECTION_UP and SELECTION_DOWN
			// treat the selection as a block starting at the first selected index.
			lstReactions.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			lstReactions.setCellRenderer(new NumberedRenderer(lstReactions.getCellRenderer()));
		}
		return lstReactions;
	}

	/**
	 * This method initializes testPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getTestPanel() {
		// The test pane is created here, so getTestPane returns null until this has run;
		// getTbdpMain calls it while building the tabs, before clearEditor or the refresh methods
		// can use the pane.
		if (testPanel == null) {
			testPanel = new JPanel(new BorderLayout());
			JPanel buttonHolderPanel = new JPanel();
			buttonHolderPanel.setLayout(new BoxLayout(buttonHolderPanel, BoxLayout.X_AXIS));
			buttonHolderPanel.add(testCurrentReaction);
			buttonHolderPanel.add(testLibrary);
			setTestPane(new JTextPane());
			getTestPane().setEditable(false);
			JScrollPane scrollPane = new JScrollPane(getTestPane());
			testPanel.add(buttonHolderPanel, BorderLayout.SOUTH);
			testPanel.add(scrollPane, BorderLayout.CENTER);
		}
		return testPanel;
	}
	
	/**
	 * Enables toolbar actions for the selected tab: indices 2 (examples) and 3 (properties) come
	 * from the addTab order in getTbdpMain. Edit and remove also require a selected example or
	 * property. It reads the tbdpMain field directly, so the tabs must already exist.
	 */
	protected void setToolBarButtonStates() {
		int index = tbdpMain.getSelectedIndex();

		ADD_EXAMPLE_ACTION.setEnabled(index==2);
		EDIT_EXAMPLE_ACTION.setEnabled(index==2 && getExampleEditor().isExampleSelected());
		REMOVE_EXAMPLE_ACTION.setEnabled(index==2 && getExampleEditor().isExampleSelected());
		EXAMPLE_EDITOR_RESIZE_ACTION.setEnabled(index==2);

		ADD_PROPERTY_ACTION.setEnabled(index==3);
		REMOVE_PROPERTY_ACTION.setEnabled(index==3 && getPnlProperties().isPropertySelected());
		SORT_LIBRARY_ACTION.setEnabled(index==3);
	}
	
	/**
	 * This method initializes tbdpMain	
	 * 	
	 * @return javax.swing.JTabbedPane	
	 */
	protected JTabbedPane getTbdpMain() {
		if (tbdpMain == null) {
			tbdpMain = new JTabbedPane();
			// On each tab change it shows only the selected panel, updates the toolbar, rebuilds
			// the standardization pane when tab 4 opens, and commits edits when leaving the
			// properties tab. The last tab index is recorded only at the end, so the check above
			// still sees the previous tab.
			tbdpMain.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					getTbdpMain().requestFocus();
					setTabVisibility(getTbdpMain().getSelectedIndex());
					setToolBarButtonStates();
					if (getTbdpMain().getSelectedIndex() == 4) {
						refreshStandardizationPanel();
					}
					if (getLastTabIndex() == 3) {	//properties tab
						saveCurrentReactionToList();
						refreshPanelInformations();
					}
					setLastTabIndex(getTbdpMain().getSelectedIndex());
				}
			});

			tbdpMain.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			// The order of these tabs fixes the indices 0–5 used by setTabVisibility,
			// setToolBarButtonStates and the change listener above; reordering tabs means updating
			// those numbers too.
			tbdpMain.addTab("Scheme", null, getPnlSchema(), null);
			tbdpMain.addTab("Rules", null, getPnlRules(), null);
			tbdpMain.addTab("Examples", null, getExampleEditor().getExamplePanel(), null);
			tbdpMain.addTab("Properties", null, getPnlProperties(), null);
			tbdpMain.addTab("Reactant standardization", null, getReactionStandardizationPanel(), null);
			tbdpMain.addTab("Test", null, getTestPanel(), null);
		}
		return tbdpMain;
	}

	/**
	 * Only the panel of the selected index is visible; the others are hidden.
	 */
	protected void setTabVisibility(int selectedTabIndex) {
		getPnlSchema().setVisible(selectedTabIndex==0);
		getPnlRules().setVisible(selectedTabIndex==1);
		getExampleEditor().getExamplePanel().setVisible(selectedTabIndex==2);
		getPnlProperties().setVisible(selectedTabIndex==3);
		getReactionStandardizationPanel().setVisible(selectedTabIndex==4);
		getTestPanel().setVisible(selectedTabIndex==5);
	}

	/**
	 * This method initializes pnlSchema	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlSchema() {
		// Creates the schema sketch the first time it is called; later calls return the same
		// panel.
		if (pnlSchema == null) {
			pnlSchema = new JPanel();
			pnlSchema.setLayout(new BorderLayout());
			
			// The checker configuration name is set on the settings before they are handed to the
			// sketch's constructor.
			sketchUserSettings.setCheckerConfigFileName("ReactionEditorPanel_MarvinSketch_checkerconfig.xml");

			schemaSketch = new MSketchPane(sketchUserSettings);
			schemaSketch.setParams("implicitH=off");
			schemaSketch.setAutoScale(true);
			schemaSketch.setValenceErrorVisible(true);
			pnlSchema.add(schemaSketch, BorderLayout.CENTER);
			pnlSchema.add(getPnlCommand(), BorderLayout.SOUTH);
			pnlSchema.add(getNamePanel(), BorderLayout.NORTH);			
		}
		return pnlSchema;
	}

	/**
	 * Builds a new row on each call; getPnlSchema calls it once.
	 */
	private JPanel getNamePanel() {
		JPanel namePanel = new JPanel();
		namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.X_AXIS));
		JLabel nameLabel = new JLabel("Reaction name: ");
		namePanel.add(nameLabel);
		namePanel.add(getNameField());
		return namePanel;
	}
	
	/**
	 * Every edit of the name field renames the selected entry at once; blank or whitespace-only
	 * text becomes "[empty name]", and updateUI repaints the list and combo with the new name.
	 * Programmatic setText calls, such as those in refreshPanelInformations, go through the same
	 * path.
	 */
	protected JTextField getNameField() {
		if (nameField == null) {
			nameField = new JTextField();
			nameField.getDocument().addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) { handleChange(); }
				public void insertUpdate(DocumentEvent e) { handleChange(); }
				public void removeUpdate(DocumentEvent e) { handleChange(); }
				private void handleChange() {
					JList reactionList = getLstReactions();
					ListableMolecule reaction = (ListableMolecule) reactionList.getSelectedValue();
					if (reaction != null) {
						reaction.setName(getNameField().getText().trim().equalsIgnoreCase("") ? "[empty name]" : getNameField().getText().trim());
						updateUI();
					}
				}
			});
		}
		return nameField;
	}
	
	/**
	 * This method initializes pnlProperties
	 * 	
	 * @return ReactorPropertyEditorPanel	
	 */
	protected ReactorPropertyEditorPanel getPnlProperties() {
		// This panel listens to the properties panel's notifier; propertyChange uses its selection
		// events to update the toolbar.
		if (pnlProperties == null) {
			pnlProperties = new ReactorPropertyEditorPanel();
			pnlProperties.notifier.addPropertyChangeListener(this);
		}
		return pnlProperties;
	}

	/**
	 * This method initializes pnlList	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	protected JPanel getPnlList() {
		// Holds the reaction list with the ordering buttons above it; the toggle button adds it
		// to, or removes it from, the west side of this page.
		if (pnlList == null) {
			pnlList = new JPanel();
			pnlList.setLayout(new BorderLayout());
			pnlList.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
			pnlList.add(getScrlpReactions(), BorderLayout.CENTER);
			pnlList.add(getOrderButtonPanel(), BorderLayout.NORTH);
		}
		return pnlList;
	}

	/**
	 * This method initializes pnlCommand	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlCommand() {
		if (pnlCommand == null) {
			pnlCommand = new JPanel();
			pnlCommand.setLayout(new BorderLayout());
			pnlCommand.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
			pnlCommand.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
			// The button holder is placed here only in STANDALONE_MODE; Apply and Cancel are added
			// to the holder only in EMBEDDED_MODE, where getContentPanel places it at the bottom
			// instead.
			if (mode == STANDALONE_MODE) {
				pnlCommand.add(getPnlButtonHolder(), BorderLayout.EAST);
			}
		}
		return pnlCommand;
	}		

	/**
	 * This method initializes buttApply 
	 * 
	 * @return javax.swing.JButton	
	 */
	private JButton getButtApply() {
		if (buttApply == null) {
			// The text is set after construction; the action itself carries no name.
			buttApply = new JButton(APPLY_ACTION);
			buttApply.setText(APPLY);
		}
		return buttApply;
	}

	/**
	 * This method initializes buttCancel	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtCancel() {
		if (buttCancel == null) {
			// Cancel runs the caller's leave action directly, with the button's own action
			// command.
			buttCancel = new JButton(leaveAction);
			buttCancel.setText(CANCEL);
		}
		return buttCancel;
	}

	/**
	 * This method initializes pnlButtonHolder	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlButtonHolder() {
		if (pnlButtonHolder == null) {
			pnlButtonHolder = new JPanel();
			// pnlButtonHolder is assigned before this line, so the nested getPnlButtonHolder()
			// call returns the same panel instead of recursing.
			pnlButtonHolder.setLayout(new BoxLayout(getPnlButtonHolder(), BoxLayout.X_AXIS));
			if (mode == EMBEDDED_MODE) {
				pnlButtonHolder.add(getButtApply(), null);
				pnlButtonHolder.add(getButtCancel(), null);
			}
		}
		return pnlButtonHolder;
	}


	/**
	 * Case-insensitive linear scan of the reserved property names that stops at the first match;
	 * for example, a key that differs from a reserved name only in letter case counts as reserved.
	 */
	public static boolean isReservedProperty(String propertyName){
		boolean reserved = false;
		for(int i=0; i<Properties.BELDETIA_RESERVED_PROPERTIES.length && !reserved; i++){
			if(propertyName.equalsIgnoreCase(Properties.BELDETIA_RESERVED_PROPERTIES[i])){
				reserved = true;
			}
		}
		return reserved;
	}
	
	/**
	 * Returns true as soon as one key is not reserved; an empty array gives false.
	 */
	public static boolean hasCustomProperty(String[] propKeys){
		for(int i=0; i<propKeys.length; i++){
			if(!isReservedProperty(propKeys[i])) 	return true;
		}
		return false;
	}
	
	/**
	 * Writes the library and applies the outcome to the output file and listeners; oldOutput is
	 * the file to restore if the user vetoes.
	 */
	protected void writeReactionFile(File oldOutput, File fileToWrite, String format) {
		int status = writeReactionFile(fileToWrite, format);
		handleWriteStatus(oldOutput, status);
	}

	/**
	 * On failure the library becomes untitled and NO_FILE is fired; on success the new path is
	 * fired; on a veto the previous output file is restored and no event is sent.
	 */
	private void handleWriteStatus(File oldOutput, int status) {
		if(status==PROPERTY_VALUE_WRITE_REACTION_FILE_FAILURE){
			setOutput(null);
			notifier.firePropertyChange(PROPERTY_KEY_FILE_CHANGED, null, NO_FILE);
		} else if (status == PROPERTY_VALUE_WRITE_REACTION_FILE_SUCCESS) {
			notifier.firePropertyChange(PROPERTY_KEY_FILE_CHANGED, null, getOutput().getAbsolutePath());
		} else if(status == PROPERTY_VALUE_WRITE_REACTION_FILE_VETO){
			setOutput(oldOutput);
		}
	}

	/**
	 * Writes every entry in list order to fileToWrite and returns one of the three status codes.
	 */
	protected int writeReactionFile(File fileToWrite, String format) {
		// Each entry that does not yield a reaction scheme prompts separately; answering No
		// returns the veto code before the file is opened, so an existing file is left as it was.
		// Any other answer, including closing the dialog, goes on to the next entry.
		for(int i=0; i<getListModel().getSize(); i++){
			if(RxnMolecule.getReaction(((ListableMolecule)getListModel().getElementAt(i)).getMolecule())==null){
				int option = JOptionPane.showConfirmDialog(
						this,
						"WARNING: Your reaction scheme is invalid at reaction #" + (i+1) + ".\n Invalid reactions schemes can cause several problems until correction!\n Do you really want to save the library?",
						"Warning!",
						JOptionPane.YES_NO_OPTION);
				if(option==JOptionPane.NO_OPTION){
					return 1;
				}
			}
		}
        // Any exception while opening or writing is shown in an error dialog and reported as the
        // failure code, not thrown.
        try{
            FileOutputStream ostream = new FileOutputStream(fileToWrite);
            MolExporter exporter = new MolExporter(ostream, format);
            for(int i = 0; i<getListModel().getSize(); i++){
				exporter.write(((ListableMolecule)getListModel().getElementAt(i)).getMolecule());
			}
			exporter.close();
			ostream.close();
			return PROPERTY_VALUE_WRITE_REACTION_FILE_SUCCESS;
        }catch(Exception e){
  			AlchemistErrorDialog.showError("Error when writing file", e);
			return PROPERTY_VALUE_WRITE_REACTION_FILE_FAILURE;
        }
	}

	/**
	 * Writes only the selected reaction; exceptions are shown in an error dialog, not thrown.
	 */
	private void exportReactionFile(File fileToExport, String format) {
        try{
            FileOutputStream ostream = new FileOutputStream(fileToExport);
            MolExporter exporter = new MolExporter(ostream, format);
            exporter.write(((ListableMolecule)lstReactions.getSelectedValue()).getMolecule());
			exporter.close();
			ostream.close();
        }catch(Exception e){
  			AlchemistErrorDialog.showError("Error when writing file", e);
        }
	}

	/**
	 * Loads reactions from a file, replacing the list or, with appendToList, adding to it. List
	 * changes are made on the event thread through queued runnables, and the caller's thread waits
	 * for the clear step, so callers run it off the event thread.
	 */
	protected void readReactionFile(File fileToRead, boolean appendToList) {
		// An empty file returns at once, leaving the list, the UI state and the progress display
		// untouched.
		if (fileToRead.length() == 0L) {
			return;
		}

		MolImporter importer = null;
		try {
			// Loading is flagged and the panel disabled before records arrive; the flag makes
			// saveCurrentReactionToList and refreshPanelInformations do nothing until the final
			// runnable clears it.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setLoading(true);
					setEnabled(false);
					setBottomTextVisible(true);
					showProgressBar("Loading...");
					getLoadProgressBarRefreshTimer().start();
				}
			});
			// The first pass only counts records, to give the progress bar its maximum; a file
			// with no readable record returns here, and finally still restores the UI.
			setMaxMolNum(0);
			importer = new MolImporter(fileToRead, "");
			while (importer.skipRecord()) {
				setMaxMolNum(getMaxMolNum() + 1);
			}
			if (getMaxMolNum() == 0) return;
			// The editor is emptied on the event thread, and fully, before the records below add
			// their property keys.
			if (!appendToList) SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					clearEditor();
				}
			});
			// The counting pass used up the importer, so it is closed and a new one reads the file
			// again from the start.
			setCurrentMolNum(0);
			importer.close();

			importer = new MolImporter(fileToRead, "");
			Molecule mol = importer.read();
			while (mol != null) {
				// Each item is added on the event thread because the model backs visible
				// components; the final local lets the anonymous runnable capture it.
				final ListableMolecule item = new ListableMolecule(mol);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						getListModel().addElement(item);
					}
				});
				for(int i = 0; i < mol.getPropertyCount(); i++){
	                // keep the collected property keys sorted, case-insensitively
	                boolean exists = false;
	                boolean found = false;
	                int j = 0;
	                // Finds the insertion point for the key. For example, with [ALPHA, GAMMA] and
	                // key "beta", ALPHA is lower so j becomes 1; GAMMA is higher, so found stops
	                // there and beta is inserted at 1. A later "Alpha" matches ALPHA, sets exists,
	                // and is skipped.
	                while(j<properties.size() && !exists && !found){
	                    if(properties.get(j).equalsIgnoreCase(mol.getPropertyKey(i))){
	                        exists = true;
	                    }else if(properties.get(j).compareToIgnoreCase(mol.getPropertyKey(i))>0){
	                        found = true;
	                    }else{
	                        j++;
	                    }
	                }
	
	                // Reserved keys and keys already present in any letter case are not added, so
	                // the list stays free of case-insensitive duplicates.
	                if(!exists && !isReservedProperty(mol.getPropertyKey(i))){
                        properties.add(j, mol.getPropertyKey(i));
	                }
	            }
	
				mol = importer.read();
	
				setCurrentMolNum(getCurrentMolNum() + 1);
			}

			// The importer's format is kept so that a later plain save writes in the same format
			// the library was read in.
			setCurrentMolNum(0);
			setCurrentFormat(importer.getFormat());
			importer.close();
			// The collected keys are handed to the properties panel after all queued item
			// additions, since runnables posted with invokeLater run in the order they were
			// posted.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					getPnlProperties().setPropertyKeys(properties);
				}
			});
		} catch (IOException | InterruptedException | InvocationTargetException x) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					clearEditor();
				}
			});
			AlchemistErrorDialog.showError("Error occured while opening file", x);
			if (importer != null) {
				try {
					importer.close();
				} catch (IOException x_1) {
					importer = null;
					AlchemistErrorDialog.showError("Error occured while closing file. Resource can be locked");
				}
			}
		} finally {
			// The importer is closed again, ignoring errors. The UI is then restored in a runnable
			// queued after every item addition, so the loading flag is cleared only once all
			// entries are in the model.
			try {if(importer != null) importer.close();}catch(IOException x_2){}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setLoading(false);
					getLoadProgressBarRefreshTimer().stop();
					hideProgressBar();
					setBottomTextVisible(false);
					setEnabled(true);
				}
			});
		}
	}

	/**
	 * Empties the model, the collected keys and every tab, and selects the scheme tab. The tab
	 * switch runs the tab listener, which saves and refreshes if the properties tab was the last
	 * one shown.
	 */
	protected void clearEditor() {
		 schemaSketch.setMol(new Molecule());
		 getListModel().removeAllElements();
		 properties.clear();
		 getPnlProperties().clearTable();
		 ruleEditor.clearAll();
		 getExampleEditor().refreshInformations(null);
		 getNameField().setText("");
		 getTbdpMain().setSelectedIndex(0);
		 getTestPane().setText("");
	}
	
	/**
	 * Commits the tab contents into the entry at lastSelected and then sets lastSelected to the
	 * list's current selection, so one call both stores the old entry and marks the new one. With
	 * lastSelected at -1 only the index is updated. During loading nothing happens.
	 */
	protected void saveCurrentReactionToList() {
		if (!isLoading()) {
			Molecule lastEdited = schemaSketch.getMol();
			if (lastEdited == null) {
				lastEdited = schemaSketch.getMol() == null ? new RxnMolecule() : schemaSketch.getMol();
			}

			if (getLastSelected() != -1) {
				// The properties panel writes its table into the molecule first; the rule
				// properties set below come afterwards, so their values are the ones left for
				// those keys.
				getPnlProperties().setReactionProperties(lastEdited);
				
				// An empty rule is stored as null, while explanations and tolerance are stored
				// trimmed even when empty. A rule of spaces only is not equal to "", so it is
				// stored as an empty string, not null.
				lastEdited.setProperty("REACTIVITY", !ruleEditor.getReactivity().equalsIgnoreCase("") ? ruleEditor.getReactivity().trim() : null);
				lastEdited.setProperty("EXPLAIN_REACTIVITY", ruleEditor.getReactivityExplanation().trim());
				
				lastEdited.setProperty("EXCLUDE", !ruleEditor.getExclude().equalsIgnoreCase("") ? ruleEditor.getExclude().trim() : null);
				lastEdited.setProperty("EXPLAIN_EXCLUDE", ruleEditor.getExcludeExplanation().trim());
				
				lastEdited.setProperty("SELECTIVITY", !ruleEditor.getSelectivity().equalsIgnoreCase("") ? ruleEditor.getSelectivity().trim() : null);
				lastEdited.setProperty("EXPLAIN_SELECTIVITY", ruleEditor.getSelectivityExplanation().trim());
				lastEdited.setProperty("TOLERANCE", ruleEditor.getTolerance().trim());
				lastEdited.setProperty("EXPLAIN_TOLERANCE", ruleEditor.getToleranceExplanation().trim());
				
				// The name comes from the combo item at lastSelected, which is the same entry as
				// in the list because both share the model.
				lastEdited.setProperty("NAME", getCmbReactions().getItemAt(getLastSelected()).toString().trim());

				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				// With the per-reactant checkbox cleared, only the first builder's configuration
				// is written, and it is shared by all reactants. Otherwise each builder's elements
				// are tagged with group reactant<i+1> and merged; for example, two reactants give
				// groups reactant1 and reactant2.
				if ((!separatedConfigBuilders.isSelected() && configBuilderPanels != null)) {
					StandardizerConfigurationWriter writer = new StandardizerConfigurationWriter(outputStream);
					try {
						writer.writeConfiguration(configBuilderPanels[0].getConfiguration());
						outputStream.flush();
					} catch (IOException x) {
						AlchemistErrorDialog.showError("Error when saving standardizer configuration", x);
					}
					lastEdited.setProperty("STANDARDIZATION", outputStream.toString());

				} else {
					// The group name array serves only as a check that the sketch holds a
					// reaction; when it does not, or there are no builders, no STANDARDIZATION
					// value is set here.
					String[][] groupnameArray = getGroupnameArray();
	
					if (groupnameArray != null && configBuilderPanels != null && configBuilderPanels.length > 0) {
						List<ConfigElement> configItems = new ArrayList<ConfigElement>();
						for (int i = 0; i < configBuilderPanels.length; i++) {
							ConfigElement[] items = configBuilderPanels[i].getConfiguration();
							for (int j = 0; j < items.length; j++) {
								items[j].addGroup(REACTANT + (i + 1));
								configItems.add(items[j]);
							}
						}
						StandardizerConfigurationWriter writer = new StandardizerConfigurationWriter(outputStream);
						try {
							writer.writeConfiguration(configItems.toArray(new ConfigElement[0]));
							outputStream.flush();
						} catch (IOException x) {
							AlchemistErrorDialog.showError("Error when merging and saving standardizer configuration", x);
						}
						lastEdited.setProperty("STANDARDIZATION", outputStream.toString());
					}
				}

				// Examples are serialized in memory, one after another, in the "mrv" format into
				// the EXAMPLE property; with no examples the property is set to null.
				Molecule[] exampleMolecules = getExampleEditor().getMolecules();
				getPnlProperties().setExampleProperties(exampleMolecules);

				if (exampleMolecules.length != 0) {
					ByteArrayOutputStream examples = new ByteArrayOutputStream();
					try{
			            MolExporter exporter = new MolExporter(examples, "mrv");
			            for(int i = 0; i<exampleMolecules.length; i++){
			                exporter.write(exampleMolecules[i]);
			            }
						exporter.close();
					}catch(Exception e){
						AlchemistErrorDialog.showError(e);
					}
					lastEdited.setProperty("EXAMPLE", examples.toString());
				} else {
					lastEdited.setProperty("EXAMPLE", null);
				}

				((ListableMolecule)getListModel().getElementAt(getLastSelected())).setMolecule(lastEdited);
				// After the entry's molecule is replaced by the edited sketch molecule, the combo
				// is moved to the list's selection so the two stay aligned.
				cmbReactions.setSelectedIndex(lstReactions.getSelectedIndex());
			}
			setLastSelected(lstReactions.getSelectedIndex());
		}
	}

	/**
	 * Loads the selected entry into every tab; it does nothing while loading.
	 */
	protected void refreshPanelInformations() {
		if (!isLoading()) {
			if(lstReactions.getSelectedIndex()!=-1){
				Molecule mol = ((ListableMolecule)lstReactions.getSelectedValue()).getMolecule();
				schemaSketch.setMol(mol);

				ruleEditor.setExclude(mol.getProperty("EXCLUDE"));
				ruleEditor.setExcludeExplanation(mol.getProperty("EXPLAIN_EXCLUDE"));
				
				ruleEditor.setReactivity(mol.getProperty("REACTIVITY"));
				ruleEditor.setReactivityExplanation(mol.getProperty("EXPLAIN_REACTIVITY"));

				ruleEditor.setSelectivity(mol.getProperty("SELECTIVITY"));
				ruleEditor.setSelectivityExplanation(mol.getProperty("EXPLAIN_SELECTIVITY"));

				ruleEditor.setTolerance(mol.getProperty("TOLERANCE"));
				ruleEditor.setToleranceExplanation(mol.getProperty("EXPLAIN_TOLERANCE"));
				
				if (mol.getProperty("STANDARDIZATION") != null) {
					RxnMolecule reaction = RxnMolecule.getReaction(mol);
					if (reaction != null) {
						// The builder array is rebuilt only when it is missing or shorter than the
						// reactant count, and the rebuild replaces every existing builder with a
						// new one. If the factory throws, the later slots stay null.
						if (configBuilderPanels == null || configBuilderPanels.length < reaction.getReactantCount()) {
							configBuilderPanels = new ConfigBuilderPanel[reaction.getReactantCount()];
							int i = 0;
							try {
								for ( ; i < configBuilderPanels.length; i++) {
									configBuilderPanels[i] = ConfigBuilderPanelFactory.createStandardizerPanel();
									configBuilderPanels[i].setIgnoreMissingLicense(true);
								}
							} catch (Exception c) {
								AlchemistErrorDialog.showError("Could not load standardization for reaction", c);
							}
						}
						String standardization = mol.getProperty("STANDARDIZATION");
						if (standardization == null) {
							standardization = "";					
						}
						
						// Every builder reads the same serialized configuration, with the group
						// names "" and reactant<i+1>; for example, the second builder of a
						// two-reactant scheme receives "" and reactant2.
						for (int i = 0; i < reaction.getReactantCount(); i++) {
							InputStream inputStream = new ByteArrayInputStream(standardization.getBytes());
							AbstractConfigurationReader reader = new StandardizerConfigurationReader(
									new ConfigElementFactory("/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml"),
									inputStream);
							configBuilderPanels[i].readConfiguration(reader, new String[]{"", REACTANT+(i + 1)});
						}
					}
				} else {
					// Without a STANDARDIZATION property the builders are dropped, so
					// getConfigPane creates new ones for this reaction.
					configBuilderPanels = null;
				}

				// Examples are refreshed before the properties panel, which receives the example
				// editor's molecules.
				getExampleEditor().refreshInformations(mol);
				getPnlProperties().refreshInformations(mol, getExampleEditor().getMolecules());
				refreshStandardizationPanel();
				if(getLstReactions().getSelectedValue() != null){
					// Setting the name field goes through its document listener, which stores the
					// trimmed text back as the entry's name.
					getNameField().setText(((ListableMolecule)lstReactions.getSelectedValue()).toString());
				}
				getTestPane().setText("");
			}else{
				 schemaSketch.setMol(new Molecule());
				 getExampleEditor().clearInformations();
				 getPnlProperties().clearTable();
				 refreshStandardizationPanel();
			}
		}
	}

	protected JComboBox getCmbReactions() {
		if(cmbReactions == null){
	        // The combo box shares the list's model; its item listener mirrors the list listener,
	        // with the same inequality check to avoid the two triggering each other.
	        cmbReactions = new JComboBox(getListModel());
	        cmbReactions.setAlignmentX(Component.LEFT_ALIGNMENT);
	        cmbReactions.setPreferredSize(new java.awt.Dimension(250,20));
	        cmbReactions.addItemListener(new ItemListener() {
	          public void itemStateChanged(ItemEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if(getLstReactions().getSelectedIndex()!=getCmbReactions().getSelectedIndex() && getLstReactions().getModel().getSize() != 0){
								getLstReactions().setSelectedIndex(getCmbReactions().getSelectedIndex());
								saveCurrentReactionToList();
								refreshPanelInformations();
							}
						}
					});
	          }
	        });
	        // A double click makes the combo editable. Enter stores the typed text as the entry's
	        // name and copies it to the name field; Escape, like losing focus, leaves edit mode
	        // and commits the tab contents.
	        cmbReactions.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.VK_ENTER) {
						getCmbReactions().setEditable(false);
						int selected = getCmbReactions().getSelectedIndex();
						ListableMolecule molecule = (ListableMolecule) getListModel().getElementAt(selected);
						String newName = (String) getCmbReactions().getEditor().getItem();
						molecule.setName(newName);
						getNameField().setText(newName);
						updateUI();
					} else if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
						getCmbReactions().setEditable(false);
						saveCurrentReactionToList();
						updateUI();
					}
				}
	        });
	        
	        cmbReactions.getEditor().getEditorComponent().addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent event) {
					getCmbReactions().setEditable(false);
					saveCurrentReactionToList();
					updateUI();
				}
	        });
	        
	        cmbReactions.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent event) {
					if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() > 1) {
						getCmbReactions().setEditable(true);
					}
				}
	        });
	        
	        // The renderer wraps the default one and is given the combo box; the same numbering
	        // wrapper is used for the list.
	        cmbReactions.setRenderer(new NumberedComboBoxRenderer(cmbReactions.getRenderer(), cmbReactions));
		}
		return cmbReactions;
	}

	/**
	 * This method initializes pnlCombo	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlCombo() {
		if (pnlCombo == null) {
			pnlCombo = new JPanel();
			pnlCombo.setLayout(new BorderLayout());
			pnlCombo.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			pnlCombo.add(getCmbReactions(), BorderLayout.WEST);
			pnlCombo.add(getPnlComboSwitch(), BorderLayout.CENTER);
		}
		return pnlCombo;
	}

	/**
	 * This method initializes pnlComboSwitch	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlComboSwitch() {
		if (pnlComboSwitch == null) {
			// The info label is created here, so getLblInfo returns null until this panel has been
			// built.
			setLblInfo(new JLabel());
			getLblInfo().setText("Select a reaction");
			getLblInfo().setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
			pnlComboSwitch = new JPanel();
			pnlComboSwitch.setLayout(new BorderLayout());
			pnlComboSwitch.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
			pnlComboSwitch.add(getjToggleButton(), BorderLayout.WEST);
			pnlComboSwitch.add(getLblInfo(), BorderLayout.CENTER);
		}
		return pnlComboSwitch;
	}

	/**
	 * This method initializes jToggleButton	
	 * 	
	 * @return javax.swing.JToggleButton	
	 */
	protected JToggleButton getjToggleButton() {
		if (jToggleButton == null) {
			jToggleButton = new JToggleButton();
			jToggleButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/down.gif"));
			// Pressed, the list panel is shown at the west of this page, the combo is disabled and
			// the label hidden, so selection is made in the list; released, the list is removed
			// and the combo is used again. updateUI lays the page out again.
			jToggleButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if(getjToggleButton().isSelected()){
						add(getPnlList(), BorderLayout.WEST);
						getjToggleButton().setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/up.gif"));
					}else{
						remove(getPnlList());
						getjToggleButton().setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/down.gif"));
					}
					getLblInfo().setVisible(!getjToggleButton().isSelected());
					getCmbReactions().setEnabled(!getjToggleButton().isSelected());
					updateUI();
				}
			});
		}
		return jToggleButton;
	}

	/**
	 * This method initializes pnlRules	
	 * 	
	 * @return javax.swing.JTabbedPane	
	 */
	private JTabbedPane getPnlRules() {
		if (pnlRules == null) {
			// The rules tab is the rule editor's own tabbed pane, not a copy.
			pnlRules = ruleEditor.getRuleEditor();
		}
		return pnlRules;
	}

	/**
	 * Restores the last used directory from the application state and applies it to the chooser
	 * only when it still names an existing directory.
	 */
	public void enterPage(AlchemistState state) {
        //initialize last used directory from App's state
        setLastUsedDir((String)state.getProperty(PROPERTY_KEY_LAST_USED_DIR));
        if (getLastUsedDir() != null
                && getFileChooser() != null
                && new File(getLastUsedDir()).isDirectory()) {
            getFileChooser().setCurrentDirectory(new File(getLastUsedDir()));
        }
	}

	/**
	 * Errors while saving the sketch settings are ignored; the last used directory is persisted
	 * even when it is null.
	 */
	public void leavePage(AlchemistState state) {
		try {
	        sketchUserSettings.save("Save");
		} catch (IOException e) {
			//ignore
		}
		
		//save last processed directory to App's state
        state.setPersistentProperty(PROPERTY_KEY_LAST_USED_DIR, getLastUsedDir());
	}

	/**
	 * Replaces the library with the file at path, or, for an empty path, appends one "empty
	 * reaction" entry and makes the library untitled. lastSelected is reset first so no stale
	 * entry is written during the change. The file-changed event is fired in both cases, even if
	 * reading failed, since readReactionFile reports its errors itself.
	 */
	public void setReactionFile(String path) {
		setLastSelected(-1);
		if (!"".equalsIgnoreCase(path)) {
			setOutput(new File(path));
			readReactionFile(getOutput(), false);
		} else {
			// The disable/enable pair runs disablePanel and enablePanel, which leaves the toolbar
			// actions set for the current tab; lastSelected 0 marks the new entry as the one later
			// saves write into.
			setEnabled(false);
			setLastSelected(0);
			ListableMolecule molecule = new ListableMolecule(new Molecule());
			molecule.setName("empty reaction");
			getListModel().addElement(molecule);
			setLoading(false);
			setEnabled(true);
			setOutput(null);
			setSelectedReaction(0);
		}
		notifier.firePropertyChange(PROPERTY_KEY_FILE_CHANGED, null, "".equals(path)?NO_FILE:path);
	}

	/**
	 * Same as setReactionFile(path), then queues selecting the given index and loading it into the
	 * tabs, so it runs after queued list changes.
	 */
	public void setReactionFile(String path, final int selectedIndex) {
		setReactionFile(path);
		SwingUtilities.invokeLater(new Runnable() {	
			public void run() {
				setLoading(true);
				getLstReactions().setSelectedIndex(selectedIndex);
				setLoading(false);
				refreshPanelInformations();
			}
		});
	}
	
    /**
     * The work is queued to the event thread, so this can be called from the loading worker
     * threads; the loading flag is set only while the index changes, and the explicit refresh that
     * follows loads the entry.
     */
    public void setSelectedReaction(final int index) {
		SwingUtilities.invokeLater(new Runnable() {	
			public void run() {
				setLoading(true);
				getLstReactions().setSelectedIndex(index);
				setLoading(false);
				refreshPanelInformations();
			}
		});
    }


	/**
	 * This method initializes northPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getNorthPanel() {
		if (northPanel == null) {
			northPanel = new JPanel();
			northPanel.setLayout(new BorderLayout());
			northPanel.add(getPnlCombo(), BorderLayout.CENTER);
			northPanel.add(getMainToolBar(), BorderLayout.NORTH);
		}
		return northPanel;
	}

	/**
	 * This method initializes mainToolBar	
	 * 	
	 * @return javax.swing.JToolBar	
	 */
	private JToolBar getMainToolBar() {
		// Buttons are grouped as file operations, reaction operations, example operations and
		// property operations, with separators between the groups.
		if (mainToolBar == null) {
			mainToolBar = new JToolBar();
			mainToolBar.setFloatable(false);
			mainToolBar.setRollover(true);
			mainToolBar.add(getNewLibraryToolButton());
			mainToolBar.add(getOpenFileToolButton());
			mainToolBar.add(getSaveFileToolButton());
			mainToolBar.add(getSaveFileAsToolButton());
			mainToolBar.addSeparator();
			mainToolBar.add(getAddReactionToolButton());
			mainToolBar.add(getRemoveReactionToolButton());
			mainToolBar.add(getImportReactionsToolButton());
			mainToolBar.add(getExportReactionToFileToolButton());
			mainToolBar.addSeparator();
			mainToolBar.add(getAddExampleToolButton());
			mainToolBar.add(getEditExampleToolButton());
			mainToolBar.add(getRemoveExampleToolButton());
			mainToolBar.add(getSetExampleGridSizeToolButton());			
			mainToolBar.add(getApplyEditExampleToolButton());
			mainToolBar.add(getCancelEditExampleToolButton());
			mainToolBar.addSeparator();
			mainToolBar.add(getAddPropertyToolButton());
			mainToolBar.add(getRemovePropertyToolButton());
			mainToolBar.add(getSortLibraryToolButton());
		}
		return mainToolBar;
	}

	/**
	 * This method initializes addReactionToolButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getAddReactionToolButton() {
		if (addReactionToolButton == null) {
			addReactionToolButton = new JButton(ADD_REACTION_ACTION);
			addReactionToolButton.setToolTipText("Add New Reaction to Library");
			// Icons are loaded from class-path resources; a missing resource makes getResource
			// return null, and the ImageIcon constructor then throws.
			addReactionToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/addreaction.gif")));
		}
		return addReactionToolButton;
	}

	/**
	 * This method initializes removeReactionToolButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getRemoveReactionToolButton() {
		if (removeReactionToolButton == null) {
			removeReactionToolButton = new JButton(REMOVE_REACTION_ACTION);
			removeReactionToolButton.setToolTipText("Remove Reaction from Library");
			removeReactionToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/removereaction.gif")));
		}
		return removeReactionToolButton;
	}

	/**
	 * This method initializes openFileToolButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getOpenFileToolButton() {
		if (openFileToolButton == null) {
			openFileToolButton = new JButton(OPEN_REACTION_FILE_ACTION);
			openFileToolButton.setToolTipText("Open Reaction Library");
			openFileToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/opendocument.gif")));
		}
		return openFileToolButton;
	}

	/**
	 * This method initializes saveFileToolButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getSaveFileToolButton() {
		if (saveFileToolButton == null) {
			saveFileToolButton = new JButton(SAVE_REACTION_FILE_ACTION);
			saveFileToolButton.setToolTipText("Save Current Library");
			saveFileToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/savedocument.gif")));
		}
		return saveFileToolButton;
	}

	/**
	 * This method initializes saveFileAsToolButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getSaveFileAsToolButton() {
		if (saveFileAsToolButton == null) {
			saveFileAsToolButton = new JButton(SAVE_REACTION_FILE_AS_ACTION);
			saveFileAsToolButton.setToolTipText("Save Library As...");
			saveFileAsToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/savedocumentas.gif")));
		}
		return saveFileAsToolButton;
	}

	/**
	 * This method initializes importReactionsToolButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getImportReactionsToolButton() {
		if (importReactionsToolButton == null) {
			importReactionsToolButton = new JButton(IMPORT_REACTIONS_FROM_FILE_ACTION);
			importReactionsToolButton.setToolTipText("Import Reactions from File...");
			importReactionsToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/importreaction.gif")));
		}
		return importReactionsToolButton;
	}

	private JButton getExportReactionToFileToolButton() {
		if (exportReactionToFileToolButton == null) {
			exportReactionToFileToolButton = new JButton(EXPORT_REACTIONS_TO_FILE_ACTION);
			exportReactionToFileToolButton.setToolTipText("Export current reaction to File...");
			exportReactionToFileToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/exportreaction.gif")));
		}
		return exportReactionToFileToolButton;
	}
	
	/**
	 * This method initializes addExampleToolButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getAddExampleToolButton() {
		if (addExampleToolButton == null) {
			addExampleToolButton = new JButton(ADD_EXAMPLE_ACTION);
			addExampleToolButton.setToolTipText("Add new Example to current Reaction");
			addExampleToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/addexample.gif")));
		}
		return addExampleToolButton;
	}

	/**
	 * This method initializes applyEditExampleToolButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getApplyEditExampleToolButton() {
		if (applyEditExampleToolButton == null) {
			applyEditExampleToolButton = new JButton(APPLY_EDIT_EXAMPLE_ACTION);
			applyEditExampleToolButton.setToolTipText("Apply example editing");
			applyEditExampleToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/accept.gif")));
	}
		return applyEditExampleToolButton;
	}

	/**
	 * This method initializes cancelEditExampleToolButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getCancelEditExampleToolButton() {
		if (cancelEditExampleToolButton == null) {
			cancelEditExampleToolButton = new JButton(CANCEL_EDIT_EXAMPLE_ACTION);
			cancelEditExampleToolButton.setToolTipText("Cancel example editing");
			cancelEditExampleToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/cancel.gif")));
		}
		return cancelEditExampleToolButton;
	}

	/**
	 * This method initializes editExampleToolButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getEditExampleToolButton() {
		if (editExampleToolButton == null) {
			editExampleToolButton = new JButton(EDIT_EXAMPLE_ACTION);
			editExampleToolButton.setToolTipText("Edit selected Example");
			editExampleToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/editexample.gif")));
		}
		return editExampleToolButton;
	}

	/**
	 * This method initializes removeExampleToolButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getRemoveExampleToolButton() {
		if (removeExampleToolButton == null) {
			removeExampleToolButton = new JButton(REMOVE_EXAMPLE_ACTION);
			removeExampleToolButton.setToolTipText("Delete selected Example from current Reaction");
			removeExampleToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/removeexample.gif")));
		}
		return removeExampleToolButton;
	}
	
	/**
	 * This method initializes exampleEditorResizeButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getSetExampleGridSizeToolButton() {
		if (exampleEditorResizeButton == null) {
			exampleEditorResizeButton = new JButton(EXAMPLE_EDITOR_RESIZE_ACTION);
			exampleEditorResizeButton.setToolTipText("Set up examples grid size");
			exampleEditorResizeButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/setgridsize.gif")));
		}
		return exampleEditorResizeButton;

	}

	/**
	 * This method initializes newLibraryToolButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getNewLibraryToolButton() {
		if (newLibraryToolButton == null) {
			newLibraryToolButton = new JButton(NEW_REACTION_LIBRARY_ACTION);
			newLibraryToolButton.setToolTipText("Create a new Reaction Library");
			newLibraryToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/newdocument.gif")));
		}
		return newLibraryToolButton;
	}

	/**
	 * This method initializes addPropertyToolButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getAddPropertyToolButton() {
		if (addPropertyToolButton == null) {
			addPropertyToolButton = new JButton(ADD_PROPERTY_ACTION);
			addPropertyToolButton.setToolTipText("Add new Property");
			addPropertyToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/addproperty.gif")));
		}
		return addPropertyToolButton;
	}

	/**
	 * This method initializes removePropertyToolButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getRemovePropertyToolButton() {
		if (removePropertyToolButton == null) {
			removePropertyToolButton = new JButton(REMOVE_PROPERTY_ACTION);
			removePropertyToolButton.setToolTipText("Remove selected Property");
			removePropertyToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/removeproperty.gif")));
		}
		return removePropertyToolButton;
	}


	/**
	 * This method initializes sortLibraryToolButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getSortLibraryToolButton() {
		if (sortLibraryToolButton == null) {
			sortLibraryToolButton = new JButton(SORT_LIBRARY_ACTION);
			sortLibraryToolButton.setToolTipText("Sort all reactions' properties as current's order");
			sortLibraryToolButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/sortlibrary.gif")));
		}
		return sortLibraryToolButton;
	}

	/**
	 * Reacts to events from the properties panel and the example editor. Alchemist_Enable false
	 * marks the start of example editing: the panel is disabled and only the example apply and
	 * cancel actions are enabled, and true reverses this. Every branch that reads the list's
	 * selected value expects an entry to be selected.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("ReactorPropertyEditorPanel_SelectionChanged")) {
			setToolBarButtonStates();
		} else if (evt.getPropertyName().equals("Alchemist_Enable") && evt.getNewValue().equals(Boolean.TRUE)) {
			setEnabled(true);
			APPLY_EDIT_EXAMPLE_ACTION.setEnabled(false);
			CANCEL_EDIT_EXAMPLE_ACTION.setEnabled(false);
			Molecule	mol			= ((ListableMolecule)lstReactions.getSelectedValue()).getMolecule();
			getPnlProperties().refreshInformations(mol, getExampleEditor().getMolecules());
			tbdpMain.updateUI();
		} else if (evt.getPropertyName().equals("Alchemist_Enable") && evt.getNewValue().equals(Boolean.FALSE)) {
			setEnabled(false);
			APPLY_EDIT_EXAMPLE_ACTION.setEnabled(true);
			CANCEL_EDIT_EXAMPLE_ACTION.setEnabled(true);
			Molecule	mol			= ((ListableMolecule)lstReactions.getSelectedValue()).getMolecule();
			getPnlProperties().refreshInformations(mol, getExampleEditor().getMolecules());
			tbdpMain.updateUI();
		} else if (
				evt.getPropertyName().equals("ReactionExampleEditor_ExampleAdded") || 
				evt.getPropertyName().equals("ReactionExampleEditor_ExampleEdited")) {
			Molecule	mol			= ((ListableMolecule)lstReactions.getSelectedValue()).getMolecule();
			getPnlProperties().refreshInformations(mol, getExampleEditor().getMolecules());
		} else if (evt.getPropertyName().equalsIgnoreCase("selectedIndex")) {
			setToolBarButtonStates();
		}
		// This is a separate check, not part of the chain above, so Added, Removed and
		// OrderChanged events refresh the properties panel whichever branch ran before.
		if(evt.getPropertyName().equals("Added") || 
			evt.getPropertyName().equals("Removed")||
			evt.getPropertyName().equals("OrderChanged")){
			getPnlProperties().refreshInformations(
					((ListableMolecule)lstReactions.getSelectedValue()).getMolecule(),
					getExampleEditor().getMolecules()
					);
		}
	}

	/**
	 * This method initializes northSectionPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getNorthSectionPanel() {
		if (northSectionPanel == null) {
			northSectionPanel = new JPanel();
			northSectionPanel.setLayout(new BorderLayout());
			northSectionPanel.add(getNorthPanel(), BorderLayout.CENTER);
		}
		return northSectionPanel;
	}

	
	/**
	 * Asks for a file, preselecting the current one, and writes the library there. The previous
	 * output and format are kept, so declining to overwrite restores both; a veto during the write
	 * restores the output through handleWriteStatus, and a failure makes the library untitled.
	 */
	protected void saveReactionFileAs() {
		if(getFileChooser() != null) {
			getFileChooser().setDialogTitle("Save Reaction File As");
			getFileChooser().clearChoosableFileFilters();
			getFileChooser().addReactionLibrarySaveFileFilters();
			getFileChooser().setSelectedFile(getOutput());
			int rVal = getFileChooser().showSaveDialog(ReactionEditorPanel.this);
			if (rVal == JFileChooser.APPROVE_OPTION) {
				String oldFormat = getCurrentFormat();
				setCurrentFormat(((MolFileFilter)getFileChooser().getFileFilter()).getFormat());
				File oldOutput = getOutput();
				setOutput(getFileChooser().getSelectedFile());
				String path = getOutput().getAbsolutePath(); 
				setLastUsedDir(getFileChooser().getCurrentDirectory().getAbsolutePath());
	
				String extension = ((MolFileFilter)getFileChooser().getFileFilter()).getExtension();
				
			    // A missing extension is appended, so "lib" with extension "mrv" becomes "lib.mrv"
			    // before the existence check.
			    if( !path.endsWith(extension)){
			        path = path + "." + extension;
			        setOutput(new File(path));
			    }
	
			    if(getOutput().exists()){
			    	if (JOptionPane.showConfirmDialog(ReactionEditorPanel.this, "File exists. Do You want to Overwrite?", PROPERTY_VALUE_SAVE_REACTION_FILE, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						writeReactionFile(oldOutput, getOutput(), getCurrentFormat());
			    	} else {
			    		setOutput(oldOutput);
			    		setCurrentFormat(oldFormat);
			    	}
			    } else {
			    	writeReactionFile(oldOutput, getOutput(), getCurrentFormat());
			    }
			}		
		}
	}

	/**
	 * Exports the selected reaction to a file named after the name field, or "UnnamedReaction"
	 * when it is blank. The proposed file sits in the parent directory of the chooser's selected
	 * file, or of the user home directory when nothing is selected.
	 */
	protected void exportReactionToFile() {
		if ( getFileChooser() != null ) {
			getFileChooser().clearChoosableFileFilters();
			getFileChooser().addReactionLibrarySaveFileFilters();
			getFileChooser().setDialogTitle("Export reaction to file");
			String fname = getNameField().getText().trim();
			if("".equals(fname)) {
				fname = "UnnamedReaction";
			}
			File file = getFileChooser().getSelectedFile();
			if(file == null) {
				file = new File(System.getProperty("user.home"));
			}
			getFileChooser().setSelectedFile(new File(file.getParentFile().getAbsolutePath() + File.separatorChar + fname));
			int rVal = getFileChooser().showSaveDialog(ReactionEditorPanel.this);
			if (rVal == JFileChooser.APPROVE_OPTION) {
				String format = ((MolFileFilter)getFileChooser().getFileFilter()).getFormat();
				// This local variable shadows the output field, so exporting never changes the
				// file the library is saved to.
				File output = getFileChooser().getSelectedFile(); 
	
				String path = output.getAbsolutePath();
				String extension = ((MolFileFilter)getFileChooser().getFileFilter()).getExtension();
				
			    if(!path.endsWith(extension)){
			        path = path + "." + extension;
			        output = new File(path);
			    }
	
			    if(output.exists()){
			    	if (JOptionPane.showConfirmDialog(ReactionEditorPanel.this, "File exists. Do You want to overwrite?", "Export Reaction to File", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			    		exportReactionFile(output, format);
			    	}
			    } else {
			    	exportReactionFile(output, format);
			    }
			}		
		}
	}
	
	/**
	 * Writes to the current file in the current format, passing that file as the old output too,
	 * so a veto leaves it in place; an untitled library goes through save-as. Both paths are
	 * queued to the event thread.
	 */
	protected void saveReactionFile() {
		if (getOutput() != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					writeReactionFile(getOutput(), getOutput(), getCurrentFormat());
				}
			});
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					saveReactionFileAs();
				}
			});
		}
	}
	
	/**
	 * The per-reactant checkbox starts checked; setSelected does not fire action listeners, so the
	 * pane is built only once here, and each later user toggle rebuilds it.
	 */
	private JPanel getReactionStandardizationPanel() {
		if (reactionStandardizationPanel == null) {
			reactionStandardizationPanel = new JPanel();
			reactionStandardizationPanel.setLayout(new BorderLayout());
			separatedConfigBuilders  = new JCheckBox("Different standardization for reactants");
			separatedConfigBuilders.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					refreshStandardizationPanel();
				}
			});
			separatedConfigBuilders.setSelected(true);
			reactionStandardizationPanel.add(separatedConfigBuilders, BorderLayout.NORTH);
			reactionStandardizationPanel.add(getConfigPane(), BorderLayout.CENTER);
		}
		return reactionStandardizationPanel;
	}
	
	/**
	 * Builds a new tabbed pane on every call and stores it in configPane, so
	 * refreshStandardizationPanel can remove it next time. With no reaction in the sketch, the
	 * pane has no tabs and the builders are left unchanged.
	 */
	private JTabbedPane getConfigPane() {
		configPane = new JTabbedPane();
		RxnMolecule reaction = RxnMolecule.getReaction(schemaSketch.getMol());
		if(reaction == null) {
			return configPane;
		}

		try {
			ConfigBuilderPanel[] newBuilders;
			// Shared mode keeps a single builder, reusing the first existing one. Per-reactant
			// mode reuses builders by index and creates the missing ones; for example, builders
			// [b0] and a three-reactant scheme give [b0, new, new], and builders beyond the
			// reactant count are dropped.
			if (!separatedConfigBuilders.isSelected()) {
				if ( configBuilderPanels != null && configBuilderPanels.length > 0 && configBuilderPanels[0] != null ) {
					newBuilders = new ConfigBuilderPanel[] {configBuilderPanels[0]};
				} else {
					newBuilders = new ConfigBuilderPanel[] {(ConfigBuilderPanelFactory.createStandardizerPanel())};
				}
			} else {
				newBuilders = new ConfigBuilderPanel[reaction.getReactantCount()];
		
				for(int i=0; i<newBuilders.length; i++) {
					if ( configBuilderPanels != null && i<configBuilderPanels.length ) {
						if ( configBuilderPanels [i] != null ) {
							newBuilders [i] = configBuilderPanels [i];
						} else {
							newBuilders [i] = (ConfigBuilderPanelFactory.createStandardizerPanel());
						}
					} else {
						newBuilders [i] = (ConfigBuilderPanelFactory.createStandardizerPanel());
					}
				}
			}
			configBuilderPanels = newBuilders;
			for(int i=0; i<configBuilderPanels.length; i++) {
				configPane.addTab(REACTANT+(i+1), configBuilderPanels[i]);
			}
		} catch (Exception e) {
			AlchemistErrorDialog.showError(e);
		}
		return configPane;
	}
	
	/**
	 * Swaps the old pane for a new one; it relies on configPane still referring to the pane
	 * currently placed in the panel.
	 */
	protected void refreshStandardizationPanel() {
		reactionStandardizationPanel.remove(configPane);
		reactionStandardizationPanel.add(getConfigPane(), BorderLayout.CENTER);
		reactionStandardizationPanel.updateUI();
	}

	/**
	 * One single-name array per reactant, for example {{reactant1}, {reactant2}} for two
	 * reactants; null when the sketch does not hold a reaction.
	 */
	private String[][] getGroupnameArray(){
		RxnMolecule reaction = RxnMolecule.getReaction(schemaSketch.getMol());
		if(reaction == null) {
			return null;
		}
		String[][] groupnameArray = new String[reaction.getReactantCount()][];
		for (int i =0; i< groupnameArray.length; i++) {
			groupnameArray[i] = new String[]{REACTANT+( i+1 )};
		}
		
		return groupnameArray;
	}
	
	/**
	 * Disables the sketch, selectors, tabs, name field and library actions. The example
	 * apply/cancel, grid-resize, sort and test actions are not changed here, which lets
	 * propertyChange keep example apply and cancel usable while the panel is disabled for example
	 * editing.
	 */
	private void disablePanel() {
		schemaSketch.setEnabled(false);
		this.getCmbReactions().setEnabled(false);
		this.getLstReactions().setEnabled(false);
		this.getjToggleButton().setEnabled(false);
		this.getTbdpMain().setEnabled(false);
		this.getNameField().setEnabled(false);
		ADD_EXAMPLE_ACTION.setEnabled(false);
		ADD_PROPERTY_ACTION.setEnabled(false);
		ADD_REACTION_ACTION.setEnabled(false);
		EDIT_EXAMPLE_ACTION.setEnabled(false);
		EXPORT_REACTIONS_TO_FILE_ACTION.setEnabled(false);
		IMPORT_REACTIONS_FROM_FILE_ACTION.setEnabled(false);
		SAVE_REACTION_FILE_ACTION.setEnabled(false);
		SAVE_REACTION_FILE_AS_ACTION.setEnabled(false);
		REMOVE_EXAMPLE_ACTION.setEnabled(false);
		REMOVE_PROPERTY_ACTION.setEnabled(false);
		REMOVE_REACTION_ACTION.setEnabled(false);
		NEW_REACTION_LIBRARY_ACTION.setEnabled(false);
		OPEN_REACTION_FILE_ACTION.setEnabled(false);

		if (mode == EMBEDDED_MODE) {
			leaveAction.setEnabled(false);
			APPLY_ACTION.setEnabled(false);
		}
	}
	
	/**
	 * Re-enables what disablePanel turned off. Example edit/remove and property removal are not
	 * enabled directly; setToolBarButtonStates enables them according to the current tab and
	 * selection.
	 */
	private void enablePanel() {
		schemaSketch.setEnabled(true);
		this.getCmbReactions().setEnabled(true);
		this.getLstReactions().setEnabled(true);
		this.getjToggleButton().setEnabled(true);
		this.getTbdpMain().setEnabled(true);
		this.getNameField().setEnabled(true);
		ADD_PROPERTY_ACTION.setEnabled(true);
		ADD_REACTION_ACTION.setEnabled(true);
		EXPORT_REACTIONS_TO_FILE_ACTION.setEnabled(true);
		IMPORT_REACTIONS_FROM_FILE_ACTION.setEnabled(true);
		SAVE_REACTION_FILE_ACTION.setEnabled(true);
		SAVE_REACTION_FILE_AS_ACTION.setEnabled(true);
		REMOVE_REACTION_ACTION.setEnabled(true);
		NEW_REACTION_LIBRARY_ACTION.setEnabled(true);
		OPEN_REACTION_FILE_ACTION.setEnabled(true);
		setToolBarButtonStates();

		if (mode == EMBEDDED_MODE) {
			leaveAction.setEnabled(true);
			APPLY_ACTION.setEnabled(true);
		}
	}

	/**
	 * The last tab index is reset first, so the switch to the scheme tab inside clearEditor is not
	 * treated as leaving the properties tab, which would write the tabs into an entry.
	 */
	public void clear() {
		setLastTabIndex(-1);
		clearEditor();
	}

	/**
	 * Loads the selected entry into the tabs on the event thread, after any list changes already
	 * queued.
	 */
	public void refresh() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				refreshPanelInformations();
			}
		});
	}

	/**
	 * Every setEnabled call, including those made during construction by setReactionFile, goes
	 * through enablePanel or disablePanel, so the sketch and all actions must exist before the
	 * first call.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			enablePanel();
		} else {
			disablePanel();
		}
	}

	/**
	 * This method initializes contentPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel();
			contentPanel.setLayout(new BorderLayout());
			// The tabs are built before the north section and before setReactionFile, because
			// setEnabled and the refresh steps it triggers need the sketch and test pane.
			contentPanel.add(getTbdpMain(), BorderLayout.CENTER);
			contentPanel.add(getNorthSectionPanel(), BorderLayout.NORTH);
			if (mode == EMBEDDED_MODE) {
				contentPanel.add(getPnlButtonHolder(), BorderLayout.SOUTH);
			} else {
				setReactionFile("", 0);
			}
		}
		return contentPanel;
	}

	
	/**
	 * Reorders the library by each molecule's NAME property using case-sensitive String.compareTo,
	 * treating a missing NAME as empty. For example, "b", "A", "a" sort ascending to "A", "a",
	 * "b". Arrays.sort on objects is stable, so equal names keep their relative order; descending
	 * simply negates each result.
	 */
	protected void sortReactionList(final boolean descending) {
		List<ListableMolecule> itemList = new ArrayList<ListableMolecule>(getListModel().getSize());
		for (int i = 0; i < getListModel().getSize(); i ++) {
			itemList.add((ListableMolecule) getListModel().getElementAt(i));
		}
		
		ListableMolecule[] items = itemList.toArray(new ListableMolecule[0]);
		
		Arrays.sort(items, new java.util.Comparator<ListableMolecule>() {
			public int compare(ListableMolecule o1,	ListableMolecule o2) {
				String name1 = null;
				String name2 = null;
				if (o1 != null) {
					name1 = o1.getMolecule().getProperty("NAME");
					if (name1 == null) {
						name1 = "";
					}
				}
				if (o2 != null) {
					name2 = o2.getMolecule().getProperty("NAME");
					if (name2 == null) {
						name2 = "";
					}								
				}
				
				int c = name1.compareTo(name2);
				if (descending) {
					c = c * (-1);
				}
				return c;
			}
		});
		
		// The entry at lastSelected is looked up before the model is rebuilt, and lastSelected is
		// then moved to its new position, so later saves still target the entry whose data the
		// tabs show.
		Object selectedElement = getListModel().getElementAt(getLastSelected());

		getListModel().removeAllElements();
		for (int i = 0; i < items.length; i++) {
			getListModel().addElement(items[i]);
			if (items[i].equals(selectedElement)) {
				setLastSelected(i);
			}
		}
		
		getLstReactions().setSelectedIndex(getLastSelected());
	}
	
	/**
	 * Created on first use with the example grid's current and maximum row and column counts. Its
	 * listener closes the popup and applies only the counts that changed.
	 */
	protected AlchemistTableSizeConfigurerComponent getTableSizeConfigurer() {
		if (tableSizeConfigurer == null) {
			ActionListener listener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
			        if (getConfigurerPopupMenu() != null && getConfigurerPopupMenu().isVisible()) {
			            getConfigurerPopupMenu().setVisible(false);
			            
			            if (getExampleEditor().moleculeEditor.getColCount() != getTableSizeConfigurer().getCurrentColCount()) {
			            	getExampleEditor().moleculeEditor.setColCount(getTableSizeConfigurer().getCurrentColCount());
			            }

			            if (getExampleEditor().moleculeEditor.getRowCount() != getTableSizeConfigurer().getCurrentRowCount()) {
			            	getExampleEditor().moleculeEditor.setRowCount(getTableSizeConfigurer().getCurrentRowCount());
			            }
			        }
		        }
			};
			tableSizeConfigurer = new AlchemistTableSizeConfigurerComponent(listener, 
					getExampleEditor().moleculeEditor.getRowCount(), 
					getExampleEditor().moleculeEditor.getColCount(), 
					getExampleEditor().moleculeEditor.getMaxRowCount(), 
					getExampleEditor().moleculeEditor.getMaxColCount());
		}
		return tableSizeConfigurer;
	}	
	
	protected JPopupMenu getConfigurerPopupMenu() {
		if (configurerPopupMenu == null) {
			configurerPopupMenu = new JPopupMenu();
			configurerPopupMenu.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
			configurerPopupMenu.add(getTableSizeConfigurer());
		}
		return configurerPopupMenu;
	}	
	
	/**
	 * Syncs the configurer to the grid's current size, then shows the popup directly below the
	 * button that fired the action, offset by the button's height.
	 */
	protected void setGridSize(ActionEvent e) {
		Rectangle bounds = ((JComponent)e.getSource()).getBounds();

		getTableSizeConfigurer().setCurrentColCount(getExampleEditor().moleculeEditor.getColCount());
		getTableSizeConfigurer().setCurrentRowCount(getExampleEditor().moleculeEditor.getRowCount());
		getConfigurerPopupMenu().show((JComponent)e.getSource(), 0, bounds.height);
	}

	protected void setTestPane(JTextPane testPane) {
		this.testPane = testPane;
	}

	protected JTextPane getTestPane() {
		return testPane;
	}

	/**
	 * @param listModel the listModel to set
	 */
	protected void setListModel(DefaultComboBoxModel listModel) {
		this.listModel = listModel;
	}

	/**
	 * @return the listModel
	 */
	protected DefaultComboBoxModel getListModel() {
		return listModel;
	}

	/**
	 * @param currentMolNum the currentMolNum to set
	 */
	protected void setCurrentMolNum(int currentMolNum) {
		this.currentMolNum = currentMolNum;
	}

	/**
	 * @return the currentMolNum
	 */
	protected int getCurrentMolNum() {
		return currentMolNum;
	}

	/**
	 * @param maxMolNum the maxMolNum to set
	 */
	protected void setMaxMolNum(int maxMolNum) {
		this.maxMolNum = maxMolNum;
	}

	/**
	 * @return the maxMolNum
	 */
	protected int getMaxMolNum() {
		return maxMolNum;
	}

	/**
	 * @param output the output to set
	 */
	protected void setOutput(File output) {
		this.output = output;
	}

	/**
	 * @return the output
	 */
	protected File getOutput() {
		return output;
	}

	/**
	 * @param currentFormat the currentFormat to set
	 */
	protected void setCurrentFormat(String currentFormat) {
		this.currentFormat = currentFormat;
	}

	/**
	 * @return the currentFormat
	 */
	protected String getCurrentFormat() {
		return currentFormat;
	}

	/**
	 * @param fileChooser the fileChooser to set
	 */
	protected void setFileChooser(AlchemistFileChooserForJChem fileChooser) {
		this.fileChooser = fileChooser;
	}

	/**
	 * @return the fileChooser
	 */
	protected AlchemistFileChooserForJChem getFileChooser() {
		return fileChooser;
	}

	/**
	 * @param lastUsedDir the lastUsedDir to set
	 */
	protected void setLastUsedDir(String lastUsedDir) {
		this.lastUsedDir = lastUsedDir;
	}

	/**
	 * @return the lastUsedDir
	 */
	protected String getLastUsedDir() {
		return lastUsedDir;
	}

	/**
	 * @param lastSelected the lastSelected to set
	 */
	public void setLastSelected(int lastSelected) {
		// Public so callers outside this class can set which entry the next save writes into, for
		// example -1 to skip writing back.
		this.lastSelected = lastSelected;
	}

	/**
	 * @return the lastSelected
	 */
	protected int getLastSelected() {
		return lastSelected;
	}

	/**
	 * @param exampleEditor the exampleEditor to set
	 */
	protected void setExampleEditor(ReactionExampleEditor exampleEditor) {
		this.exampleEditor = exampleEditor;
	}

	/**
	 * @return the exampleEditor
	 */
	protected ReactionExampleEditor getExampleEditor() {
		return exampleEditor;
	}

	/**
	 * @param lastTabIndex the lastTabIndex to set
	 */
	protected void setLastTabIndex(int lastTabIndex) {
		this.lastTabIndex = lastTabIndex;
	}

	/**
	 * @return the lastTabIndex
	 */
	protected int getLastTabIndex() {
		return lastTabIndex;
	}

	/**
	 * @param loadProgressBarRefreshTimer the loadProgressBarRefreshTimer to set
	 */
	protected void setLoadProgressBarRefreshTimer(Timer loadProgressBarRefreshTimer) {
		this.loadProgressBarRefreshTimer = loadProgressBarRefreshTimer;
	}

	/**
	 * @return the loadProgressBarRefreshTimer
	 */
	protected Timer getLoadProgressBarRefreshTimer() {
		return loadProgressBarRefreshTimer;
	}

	/**
	 * @param loading the loading to set
	 */
	protected void setLoading(boolean loading) {
		// While true, saveCurrentReactionToList and refreshPanelInformations return without doing
		// anything; readReactionFile sets it on the event thread before importing and clears it
		// after all entries are added.
		this.loading = loading;
	}

	/**
	 * @return the loading
	 */
	protected boolean isLoading() {
		return loading;
	}

	/**
	 * @param lblInfo the lblInfo to set
	 */
	protected void setLblInfo(JLabel lblInfo) {
		this.lblInfo = lblInfo;
	}

	/**
	 * @return the lblInfo
	 */
	protected JLabel getLblInfo() {
		return lblInfo;
	}
	
}
