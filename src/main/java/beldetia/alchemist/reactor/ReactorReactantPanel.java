/*
 * Collects the molecules for one reactant slot of a reaction, or one product slot when reversed,
 * in a molecule editor whose toolbar also carries clear, example-import and file-open actions.
 * Molecules come from manual editing, from reactions parsed out of the reaction's "EXAMPLE"
 * property, or from a file imported on a background thread while a 500 ms timer polls the editor's
 * progress. Each import records an InputSource: FILE or EXAMPLE only if the editor was empty at
 * that moment, otherwise MANUAL, and applying an edit in the editor resets it to MANUAL. Enabling
 * and disabling travel as "Alchemist_Enable" property changes on the notifier, which this panel
 * also listens to.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistFileChooserForJChem;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistMoleculeEditor;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.iterator.MoleculeIterator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A panel for reactant input.
 */
public class ReactorReactantPanel extends AlchemistPage
	                              implements PropertyChangeListener {
	
	// Constants 
	
	private static final long serialVersionUID = -5557537175506748756L;
	
        /**
        * Accepted molecule sources.
        */
	public enum InputSource {
		FILE,

		EXAMPLE,

		/**
		 * Default source, also used when imported molecules are mixed with existing ones.
		 */
		MANUAL
	}
	
	private JPanel pnlCommand = null;
	
	private JPanel pnlOrder = null;
	
	private JPanel viewerPanel = null;
	
	private AlchemistMoleculeEditor editor = null;
	
	private AlchemistFileChooserForJChem openDialog = null;
	
	/**
	 * Last directory of the open dialog; stays empty until a file is chosen or a directory is
	 * pushed in through the setter.
	 */
	private String openDialogPath = "";
	
	private RxnMolecule reaction = null;
	
	/**
	 * Index of the reactant (or product, when reversed) that this panel takes from each example
	 * reaction.
	 */
	private int number = 0;
	
	/**
	 * getReactantFileName reports the file name only while this is FILE.
	 */
	private InputSource inputSource = InputSource.MANUAL;
	
	/**
	 * Name of the last chosen file, without its directory.
	 */
	private transient String reactantFileName = null;

	private final boolean reversed;
	
	/**
	 * Set true before the import thread starts and false when it finishes; the progress timer
	 * stops itself once it reads false.
	 */
	private boolean isLoading = false;
	
	private Timer progressTimer;
	
	private final Action IMPORT_EXAMPLES_ACTION = new AbstractAction(
			"",
			AlchemistIconFactory
					.getIcon("/beldetia/alchemist/images/toolbar/importreaction.gif")) {

		// Action

		/**
		 * Imports molecules the EXAMPLES property refer to the reaction.
		 * 
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
                    MolImporter importer=null;
                        
			try {//import examples from the molecule
				// The property holds the example reactions as text; when it is null the action
				// adds nothing.
				String examples = reaction.getProperty("EXAMPLE");

				if (examples != null) {
					RxnMolecule rxn = null;
					Molecule tempMolecule = null;
					importer=new MolImporter(
							new ByteArrayInputStream(examples.getBytes()));

					// Checked before anything is added, so examples appended to existing molecules
					// mark the input as MANUAL.
					if (getEditor().getMoleculeCount() == 0) {
						inputSource = InputSource.EXAMPLE;
					} else {
						inputSource = InputSource.MANUAL;
					}

					// read returns null at end of input; entries that are not reactions are
					// skipped.
					while (null != (tempMolecule = importer.read())) {

						if (null != (rxn = RxnMolecule
								.getReaction(tempMolecule))) {

							// An example contributes only if its product (or reactant) count
							// equals the selected reaction's, so index number exists in it; for a
							// two-reactant reaction, a one-reactant example is skipped. A clone of
							// the molecule is added.
							if (reversed) {
								if (reaction.getProductCount() == rxn
										.getProductCount()) {
									getEditor().addMolecule(
											rxn.getProduct(number)
													.cloneMolecule());
								}
							} else{
								if (reaction.getReactantCount() == rxn
									.getReactantCount()) {
								
									getEditor().addMolecule(
											rxn.getReactant(number)
													.cloneMolecule());
								}
							}
						}

					}
				}
			} catch (IOException ex) {
				AlchemistErrorDialog
						.showError(
								"An error has occured while trying to create tempfile for examples. Examples could not be imported.",
								ex);
			} finally{
                            // A failure while closing is ignored so it does not replace the import
                            // outcome.
                            try {
                                if(importer!=null) importer.close();
                            } catch (IOException ex) {
                            }
                        }
		}

	};

	private final Action OPEN_FILE_ACTION = new AbstractAction(
			"",
			AlchemistIconFactory
					.getIcon("/beldetia/alchemist/images/toolbar/opendocument.gif")) {

		// Action

		/**
		 * Imports molecules from a file using an openDialog.
		 * 
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if (getOpenDialog() != null) {
				// The stored directory is applied only if it is an existing directory; the empty
				// default path fails this check.
				File lastDir = new File(getOpenDialogPath());

				if (lastDir.isDirectory() && lastDir.exists()) {
					getOpenDialog().setCurrentDirectory(lastDir);
				}

				if (getOpenDialog().showOpenDialog(null)==JFileChooser.APPROVE_OPTION) {
					// The editor is cleared first, so opening a file replaces the molecules it
					// held.
					resetViewer();

					
					reactantFileName = getOpenDialog().getSelectedFile().getName();
					
					final String reactantPath = getOpenDialog().getSelectedFile().getAbsolutePath();

					try {
						setLoading(true);
						setBottomTextVisible(true);
						showProgressBar("Load molecules");
						getProgressTimer().start();
						// Disables this panel's and the outer listener's controls until the import
						// thread re-enables them.
						getNotifier().firePropertyChange("Alchemist_Enable", true, false);

						Thread thread = new Thread(new Runnable() {

							public void run() {
								if (getEditor().getMoleculeCount() == 0) {
									inputSource = InputSource.FILE;
								} else {
									inputSource = InputSource.MANUAL;
								}

								getEditor().importMolecules(reactantPath);

								setLoading(false);
								// Re-enabling is posted to the event dispatch thread because the
								// listeners change Swing components.
								SwingUtilities.invokeLater(new Runnable() {
									
									public void run() {
										getNotifier().firePropertyChange(
												"Alchemist_Enable", false, true);
									}
									
								});
							}
						});
						// Runs below normal priority so the event dispatch thread is favoured
						// during a long import.
						thread.setPriority(Thread.NORM_PRIORITY - 1);
						thread.start();

					} catch (Exception e1) {
						resetViewer();
						AlchemistErrorDialog.showError(e1);
					}

					// The chooser's directory is remembered after every approved selection, even
					// when starting the import failed.
					setOpenDialogPath(getOpenDialog().getCurrentDirectory()
							.getAbsolutePath());
				}

			}

			// The chooser is reset after every attempt, whether approved or cancelled.
			getOpenDialog().clear();
		}
	};

	private final Action CLEAR_ACTION = new AbstractAction(
			"",
			AlchemistIconFactory
					.getIcon("/beldetia/alchemist/images/toolbar/clear.gif")) {

		/**
		 * Delete all molecules from viewer.
		 * 
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Clearing needs a Yes in a confirmation dialog; any other answer leaves the molecules
			// in place.
			if (JOptionPane.showConfirmDialog(ReactorReactantPanel.this,
					"Do you want to remove all structures?",
					"Remove structures", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				resetViewer();
			}
		}
	};

	public ReactorReactantPanel(final PropertyChangeListener listener,
			final RxnMolecule reaction, final int number) {
		this(listener, reaction, number, false);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param listener
	 *            a property listener for example a dialog containing the
	 *            Alchemist
	 * @param reaction
	 *            the Molecule object for example the reaction
	 */
	public ReactorReactantPanel(final PropertyChangeListener listener,
			final RxnMolecule reaction, final int number, final boolean reversed) {
		super();
		// Every 500 ms while loading, the bar shows the editor's progress percentage; the first
		// tick after loading ends hides the bar and stops the timer, so each import must start it
		// again.
		progressTimer = new Timer(500, new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				
				if (isLoading()) {
					updateProgressBar(getEditor().getProgressPercentage());
				} else {
					hideProgressBar();
					setBottomTextVisible(false);
					getProgressTimer().stop();
				}
			}
		});
		OPEN_FILE_ACTION.putValue(Action.SHORT_DESCRIPTION,
				"Open molecule file");
		CLEAR_ACTION.putValue(Action.SHORT_DESCRIPTION, "Remove all");
		IMPORT_EXAMPLES_ACTION.putValue(Action.SHORT_DESCRIPTION,
				"Import Examples");
		this.reversed = reversed;
		// Both the outer listener and this panel listen to the notifier, so an "Alchemist_Enable"
		// event fired here also toggles this panel's own actions.
		this.getNotifier().addPropertyChangeListener(listener);
		this.getNotifier().addPropertyChangeListener(this);
		this.reaction = reaction;
		this.number = number;
		initialize();
	}

	
	/**
	 * Command and order panels sit north and east and the editor fills the centre; a failure to
	 * build the file chooser is swallowed, leaving openDialog null.
	 */
	private void initialize() { 
		this.setLayout(new java.awt.BorderLayout());
		this.setSize(new Dimension(318, 252));
		this.add(getPnlCommand(), java.awt.BorderLayout.NORTH);
		this.add(getPnlOrder(), java.awt.BorderLayout.EAST);
		this.add(getViewerPanel(), java.awt.BorderLayout.CENTER);
		try {
			setOpenDialog(new AlchemistFileChooserForJChem(true));
			getOpenDialog().addDefaultOpenFileFilters();

		} catch (Exception e) {  }
	}
	
	private JPanel getViewerPanel() {
		if (viewerPanel == null) {
			viewerPanel = new JPanel();
			viewerPanel.setLayout(new BorderLayout());
			viewerPanel.add(getEditor(), BorderLayout.CENTER);
		}

		return viewerPanel;
	}

	protected AlchemistMoleculeEditor getEditor() {
		if (editor == null) {

			editor = new AlchemistMoleculeEditor(2,
					1,
					10,
					10,
					true, getNotifier()) {

				private static final long serialVersionUID = -2141124723591356218L;

				// Any edit applied through the editor turns the source to MANUAL, even for input
				// that came from a file or examples.
				public void applyChanges() {
					super.applyChanges();
					inputSource = InputSource.MANUAL;
				}
			};

			// The editor's toolbar is replaced by its add, edit and remove actions followed by
			// this panel's three actions.
			editor.getToolBar().removeAll();
			editor.getToolBar().add(editor.getADD_MOLECULE_ACTION());
			editor.getToolBar().add(editor.getEDIT_MOLECULE_ACTION());
			editor.getToolBar().add(editor.getREMOVE_MOLECULE_ACTION());
			editor.getToolBar().add(CLEAR_ACTION);
			editor.getToolBar().add(IMPORT_EXAMPLES_ACTION);
			editor.getToolBar().add(OPEN_FILE_ACTION);
		}
		return editor;
	}

	public MoleculeIterator getMoleculeIterator() {
		return getEditor().getMoleculeIterator();
	}
	
	private JPanel getPnlCommand() {
		if (pnlCommand == null) {
			pnlCommand = new JPanel();
			// The nested getter call returns the panel just assigned, because the field is already
			// set.
			pnlCommand.setLayout(new javax.swing.BoxLayout(getPnlCommand(), javax.swing.BoxLayout.X_AXIS));
		}
		return pnlCommand;
	}

	private JPanel getPnlOrder() {
		if (pnlOrder == null) {
			pnlOrder = new JPanel();
			pnlOrder.setLayout(new javax.swing.BoxLayout(getPnlOrder(), javax.swing.BoxLayout.Y_AXIS));
		}
		return pnlOrder;
	}
	
	/**
	 * Checks that no import is running and the editor has input molecules.
	 */
	public boolean isCorrect() {
		return !isLoading() && getEditor().getMoleculeCount() > 0;
	}
	
	public String getReactantFileName() {
		// After manual edits to file input this returns null, as the source is then MANUAL.
		return inputSource.equals(InputSource.FILE) ? reactantFileName : null;
	}
	
	public InputSource getInputSource() {
		return inputSource;
	}
	
	public void enterPage(AlchemistState state) {
	}

	public void leavePage(AlchemistState state) {
	}
	
	public String getOpenDialogPath() {
		return openDialogPath;
	}
	
	public void setOpenDialogPath(final String openDialogPath) {
		// Null is ignored and the previous path is kept.
		if (openDialogPath != null)
			this.openDialogPath = openDialogPath;
	}
	
	protected void resetViewer() {
		getEditor().clear();
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		
		// The name is matched case-insensitively; the new value must be a Boolean.
		if (evt.getPropertyName().equalsIgnoreCase("Alchemist_Enable")) {

			boolean enabled = (Boolean) evt.getNewValue();
			getEditor().setEnabled(enabled);
			IMPORT_EXAMPLES_ACTION.setEnabled(enabled);
			OPEN_FILE_ACTION.setEnabled(enabled);
			CLEAR_ACTION.setEnabled(enabled);
		}
	}
	
	protected void setOpenDialog(AlchemistFileChooserForJChem openDialog) {
		this.openDialog = openDialog;
	}
	
	protected AlchemistFileChooserForJChem getOpenDialog() {
		return openDialog;
	}

	protected void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}
	
	protected boolean isLoading() {
		return isLoading;
	}

	protected void setProgressTimer(Timer progressTimer) {
		this.progressTimer = progressTimer;
	}

	protected Timer getProgressTimer() {
		return progressTimer;
	}
	
}
