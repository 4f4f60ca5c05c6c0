package com.beldetia.markush.backport;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * Checks the Markush molecule of a fragment model against the
 * <i>full_checker.xml</i> configuration. The {@link #run()} method calls
 * <code>checkAndWait</code> of {@link FragmentModelCheckerRunner}; it is
 * executed on a single-threaded pool when the model changes.
 * 
 */
class FragmentModelChecker implements FragmentModelListener, Runnable {

    /**
     * XML configuration file containing the settings of the checkers which
     * define the rules of a valid Markush structure.
     */
    private static final String CHECKER_XML = "full_checker.xml";
    
    /** Back reference to the model being checked. */
    private final GuiFragmentModel fragmentModel;

    /** Object which runs the checker when the search event is triggered. */
    private final FragmentModelCheckerRunner runner;

    /** Thread pool used for running the checker. Because only 1 thread is 
     * created, checks are run one after the other at each <code>
     * modelChanged</code> event. */
	private final ThreadPoolExecutor threadPool;

    /** Result of the last check. It maps each R-group ID to the indexes of
     * the incorrect members of that R-group; the key -1 marks an error in
     * the scaffold. */
	private Map<Integer, Set<Integer>> errorMap;


    /**
     * Constructs a checker for a fragment model.
     * 
     * @param model a fragment model.
     */
    FragmentModelChecker(final GuiFragmentModel model) {
        this.fragmentModel = model;
        // There is no leading slash, so the XML is resolved relative to this class's package.
        final InputStream is = getClass().getResourceAsStream(CHECKER_XML);
        final XMLBasedConfigurationReader configurationReader =
                new XMLBasedConfigurationReader(is);
        this.runner = new FragmentModelCheckerRunner(configurationReader);
        // One thread with an unbounded queue runs checks strictly one after another, never in
        // parallel. Every qualifying event queues its own run, even while an earlier run is still
        // pending.
        this.threadPool = new ThreadPoolExecutor(1 /* corePoolSize */,
                1 /* maximumPoolSize */,
                60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // The idle thread ends on its own, so a discarded checker leaves no thread behind.
        this.threadPool.allowCoreThreadTimeOut(true);

    }

    /**
     * {@inheritDoc}
     */
    public void run() {
    	// A model that is not editable is not checked. The previous errorMap is kept and
    	// checkCompleted is not called.
    	if (!fragmentModel.isEditable()) {
    		return;
    	}
        runner.setFragmentModel(fragmentModel);
        // checkAndWait is used to run the checker synchronously on this thread
        runner.checkAndWait();
        // errorMap is assigned before the invokeLater below, so checkCompleted on the event thread
        // sees the new map.
        errorMap = collectCheckerErrorMap(runner.getMolecule(),
                runner.getResultList());
        
        // Update the statuses after the check was run.
        SwingUtilities.invokeLater(new Runnable() {
        	public void run() {
        		fragmentModel.checkCompleted();
        	}
        });
    }

    /**
     * Gets the Collection of <code>StructureCheckerResults</code> returned by
     * the check, and returns a Map, which maps the ID of each R-group
     * on the set of the indexes of the incorrect Markush fragments.
     * @param markush the checked Markush molecule
     * @param checkerResults the Collection of <code>StructureCheckerResults
     * </code> returned by the check.
     * @return the Map, which maps the ID of each R-group on the set of the
     * indexes of the incorrect Markush fragments; the key -1 marks an error
     * in the scaffold.
     */
    public static Map<Integer, Set<Integer>> collectCheckerErrorMap(
			RgMolecule markush,
			Collection<StructureCheckerResult> checkerResults) {
    	//collect atoms
    	Set<MolAtom> errorAtoms = new HashSet<MolAtom>();
    	for (StructureCheckerResult result : checkerResults) {
    		errorAtoms.addAll(result.getAtoms());
    		// An erroneous bond marks both of its end atoms. A bond reaching from the scaffold
    		// into a fragment therefore flags both parts.
    		for (MolBond bond : result.getBonds()) {
    			errorAtoms.add(bond.getAtom1());
    			errorAtoms.add(bond.getAtom2());
    		}
    	}
    	//collect error molecules
    	Map<Integer, Set<Integer>> errorMap = new HashMap<Integer, Set<Integer>>();
    	//test scaffold
    	if (containsErroneousAtom(markush.getRoot(), errorAtoms)) {
    		// The scaffold has no member indexes, so its -1 key maps to an empty set.
    		errorMap.put(-1/* global error */, Collections.<Integer>emptySet());
    	}
    	//test molecules
    	for (int i = 0; i < markush.getRgroupCount(); i++) {
    		final Set<Integer> memberIndexes = new HashSet<Integer>();
    		for (int j = 0; j < markush.getRgroupMemberCount(i); j++) {
    			Molecule member = markush.getRgroupMember(i, j);
    			if (containsErroneousAtom(member, errorAtoms)) {
    				memberIndexes.add(j);
    			}
    		}
    		// R-groups with no flagged member get no key, so an absent key means no error was
    		// found.
    		if (!memberIndexes.isEmpty()) {
    			errorMap.put(markush.getRgroupId(i), memberIndexes);
    		}
    	}
        return errorMap;    	
    }

    
    /**
     * Returns whether molecule contains an erroneous atom.
     */
    private static boolean containsErroneousAtom(Molecule mol,
    		Set<MolAtom> errorAtoms) {
    	final int count = mol.getAtomCount();
    	for (int i = 0; i < count; i++) {
    		// This only matches because the results refer to atoms of the same markush object that
    		// was checked (runner.getMolecule()).
    		if (errorAtoms.contains(mol.getAtom(i))) {
    			return true;
    		}
    	}
    	return false;
    }


    /**
     * {@inheritDoc}
     */
    public void modelChanged(final FragmentModelEvent e) {
    	// run the check on the single thread executor instead of the
    	// calling thread
    	if (e instanceof FragmentChangedEvent
    			|| e instanceof MarkushChangedEvent) {
    		// Only these two event types trigger a check. The executor queues the run, so the
    		// calling thread never waits for it.
    		threadPool.execute(this);
    	}
    }

    /**
     * Returns the checker runner's reference.
     * 
     * @return the checker runner's reference.
     */
    public FragmentModelCheckerRunner getCheckerRunner() {
        return runner;
    }

    /**
     * Returns the internal error map. 
     * @return the internal error map
     * @see #collectCheckerErrorMap(RgMolecule, Collection)
     */
    public Map<Integer, Set<Integer>> getErrorMap() {
    	return errorMap;
    }

}
