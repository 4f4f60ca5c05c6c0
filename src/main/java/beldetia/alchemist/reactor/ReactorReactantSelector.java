/*
 * Shows one ReactorReactantPanel tab per reactant of the reaction chosen on an earlier page, or
 * per product when the direction is reversed. enterPage reads the reaction and direction from the
 * state and rebuilds the tabs only when either has changed, so entered molecules survive a revisit
 * with the same choice. leavePage writes four parallel per-tab arrays back into the state
 * (iterators, revisions, input source labels, property names) and persists the last used
 * directory. The tabs share one open-dialog directory, synchronised on each isCorrect call, and
 * the tabbed pane follows the "Alchemist_Enable" events the tabs fire.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AbstractAlchemistMoleculeEditor;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.iterator.MoleculeIterator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JTabbedPane;

/**
 * Setup of the molecules which will undergo the selected reaction, with one
 * tab per reactant.
 */
public class ReactorReactantSelector extends AlchemistPage implements PropertyChangeListener {
	
	/**
	 * Property key for reactant input source.
	 */
	public static final String PROPERTY_KEY_REACTANT_INPUT_SOURCES_ARRAY = "ReactorReactantSelector_ReactantInputSources";
	
	/**
	 * Property key for reactant iterators.
	 */
	public static final String PROPERTY_KEY_REACTANT_ITERATOR_ARRAY = "ReactorReactantSelector_ReactantIteratorArray";
	
	/**
	 * Property key for property names of reactant iterators. 
	 */
	public static final String PROPERTY_KEY_REACTANT_PROPERTY_NAMES = "ReactorReactantSelector_PropertyNames";
	
	/**
	 * Property key for iterator revisions.
	 */
	public static final String PROPERTY_KEY_REACTANT_ITERATOR_REVISIONS = "ReactorReactantSelector_IteratorRevisions";

	/**
	 * Property key for reaction open dialog last used directory.
	 */
	public static final String PROPERTY_KEY_LAST_USED_DIR = "ReactorReactantSelector_LastUsedDir";
	
	private static final long serialVersionUID = -6786187131297334424L;

	private JTabbedPane tbdPane = null;
	
	private RxnMolecule reaction = null;
	
	/**
	 * Directory shared by all tabs' open dialogs; empty means none has been chosen yet.
	 */
	private String path = "";
	
	private boolean reversed = false;
	
	public ReactorReactantSelector() {
		super();
		initialize();
	}
	
	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.setLayout(new BorderLayout());
		this.setSize(new Dimension(259, 238));
		this.add(getTbdPane(), BorderLayout.CENTER);
	}
	
	/**
	 * The page is correct if every tab is correct.
	 */
	public boolean isCorrect() {
		// Every validity check also synchronises the tabs' directories.
		setDialogPaths();
		boolean retVal;
		// An empty pane, from a null reaction or zero slots, is incorrect; otherwise every tab is
		// checked, without stopping at the first failure.
		if (tbdPane.getComponentCount() > 0) {
			retVal = true;
			for (int i = 0; i < tbdPane.getComponentCount(); i++) {
				if (tbdPane.getComponent(i) instanceof AlchemistPage) {
					AlchemistPage tabPanel = (AlchemistPage) tbdPane.getComponent(i);
					if (false == tabPanel.isCorrect()) {
						retVal = false;
					}
				}
			}
		} else {
			retVal = false;
		}

		return retVal;
	
	}
	
	private void setDialogPaths() {
		// The first tab whose non-empty path differs from the shared one sets the new shared path;
		// if tab 2 has just browsed to a new folder, that folder becomes the shared path.
		for (int i = 0; i < tbdPane.getComponentCount(); i++) {
			if (tbdPane.getComponent(i) instanceof AlchemistPage) {
				if (!((ReactorReactantPanel) tbdPane.getComponent(i))
						.getOpenDialogPath().equalsIgnoreCase("")
						&& !path
								.equalsIgnoreCase(((ReactorReactantPanel) tbdPane
										.getComponent(i)).getOpenDialogPath())) {
					path = ((ReactorReactantPanel) tbdPane.getComponent(i))
							.getOpenDialogPath();
					break;
				}
			}
		}

		// The shared path is pushed to every tab that differs from it; nothing is pushed while it
		// is still empty.
		for (int i = 0; i < tbdPane.getComponentCount(); i++) {
			if (tbdPane.getComponent(i) instanceof AlchemistPage) {
				if (!((ReactorReactantPanel) tbdPane.getComponent(i))
						.getOpenDialogPath().equalsIgnoreCase(path)
						&& !"".equalsIgnoreCase(path)) {
					((ReactorReactantPanel) tbdPane.getComponent(i))
							.setOpenDialogPath(path);
				}
			}
		}
	}
	
	private void setTabs() {

		// Old tabs deleted.
		while (tbdPane.getTabCount() > 0) {
			tbdPane.removeTabAt(0);
		}

		AlchemistPage panel;
		
		int count = 0;
		
		// A null reaction or one that is not a reaction leaves count at 0, so no tabs are built.
		if (null != reaction && reaction.isReaction()) {
		
			count = reversed ? reaction.getProductCount() :
				reaction.getReactantCount();
		}

		for (int i = 0; i < count; i++) {

			// This page's notifier must already have a listener; the first one is handed to each
			// panel, and this page also listens so it receives the panels' enable events.
			panel = new ReactorReactantPanel(getNotifier()
					.getPropertyChangeListeners()[0], reaction, i, reversed);
			
			panel.getNotifier().addPropertyChangeListener(this);

			// A single tab is titled "Reactant"; with three slots the titles run "Reactant 1" to
			// "Reactant 3".
			tbdPane.addTab(count > 1 ? "Reactant " + (i + 1) : "Reactant", panel);
		}

		tbdPane.validate();
	}
	
	private JTabbedPane getTbdPane() {
		if (tbdPane == null) {
			tbdPane = new JTabbedPane();
		}
		return tbdPane;
	}

	/**
	 * Rebuilds the tabs when the selected reaction or the direction has changed.
	 */
	public void enterPage(final AlchemistState state) {
		
		final boolean tmpReversed = 
			((Boolean) state.getProperty("ReactorInputPanel_Reversed")).booleanValue();
		
		// Both state properties must be present, and the selected reaction must give a non-null
		// RxnMolecule because equals is called on it.
		final RxnMolecule tmpReaction= RxnMolecule.getReaction((Molecule)state.getProperty("ReactorInputPanel_SelectedReaction"));
		
		// When reaction and direction are unchanged, the existing tabs and their molecules are
		// kept.
		if (!tmpReaction.equals(this.reaction) || (tmpReversed != reversed)) {

			reaction = tmpReaction;
			
			this.reversed = tmpReversed;
			
			setTabs();

			// Freshly built tabs start in the last used directory stored in the state.
			for (int i = 0; i < tbdPane.getTabCount(); i++) {
				((ReactorReactantPanel) tbdPane.getComponent(i))
					.setOpenDialogPath((String)state.getProperty(PROPERTY_KEY_LAST_USED_DIR));
			}
		}
	}

	/**
	 * Stores the reactant iterators, their revisions, input sources and
	 * property names in the state.
	 */
	public void leavePage(final AlchemistState state) {
		
		// Sized from the reaction rather than the tab count, which relies on setTabs having built
		// one tab per slot.
		final MoleculeIterator[] iterators = 
			null == reaction ? new MoleculeIterator[0] : 
				new MoleculeIterator[reversed ? reaction.getProductCount() :
						reaction.getReactantCount()];
		final long[] revisions = new long[iterators.length];
		final String[] sources = new String[iterators.length];
		final List<String []> properties = new ArrayList<String []>();
		
		for (int i = 0; i < iterators.length; i++) {
			
			final SortedSet<String> set = new TreeSet<String>();
			
			final ReactorReactantPanel panel = 
				(ReactorReactantPanel) tbdPane.getComponent(i);
			
			// EXAMPLE becomes "BuiltInExample", FILE the file name, and MANUAL "ManualInput".
			switch (panel.getInputSource()) {
			
			case EXAMPLE:
				sources[i] = "BuiltInExample";
				break;
				
			case FILE:
				sources[i] = panel.getReactantFileName();
				break;
				
			default:
				sources[i] = "ManualInput";
			}

			iterators[i] = panel.getMoleculeIterator();
			
			// Revision -1 marks an iterator of a type that carries no revision.
			if(iterators[i] instanceof AbstractAlchemistMoleculeEditor.MoleculeIteratorImpl){
				revisions[i] = ((AbstractAlchemistMoleculeEditor.MoleculeIteratorImpl) iterators[i]).getRevision();
			} else {
				revisions[i] = -1;
			}
			
			// Collect property keys from the first 100 molecules (if any).
			
			final Molecule[] molecules = panel.getEditor().getMolecules(100);
			
			// Sorted union of property keys over at most 100 molecules; keys {ID, NAME} and {ID,
			// MW} give [ID, MW, NAME].
			for (int j = 0; j < molecules.length; j++){
				
				final String[] props = molecules[j].properties().getKeys();
				
				for(int k = 0; k < props.length; k++){
					set.add(props[k]);
				}
			}
			
			properties.add(set.toArray(new String[set.size()]));
		}

		state.setProperty(PROPERTY_KEY_REACTANT_ITERATOR_REVISIONS, revisions);
		state.setProperty(PROPERTY_KEY_REACTANT_INPUT_SOURCES_ARRAY, sources);
		state.setProperty(PROPERTY_KEY_REACTANT_PROPERTY_NAMES, properties.toArray(new String[properties.size()][]));
		state.setProperty(PROPERTY_KEY_REACTANT_ITERATOR_ARRAY, iterators);

		// The first tab's directory is saved persistently; after isCorrect has run, all tabs share
		// it.
		if (tbdPane.getComponentCount() > 0) {
			state.setPersistentProperty(PROPERTY_KEY_LAST_USED_DIR,
				((ReactorReactantPanel) tbdPane.getComponent(0)).getOpenDialogPath());
		}

	}
	public void propertyChange(PropertyChangeEvent evt) {
		
		if (evt.getPropertyName().equalsIgnoreCase("Alchemist_Enable")) {

			boolean enabled = (Boolean) evt.getNewValue();
			// Only the tabbed pane is toggled here; each tab toggles its own actions from the same
			// event.
			tbdPane.setEnabled(enabled);
		}
	}

}
