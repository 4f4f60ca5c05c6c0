/*
 * Wraps a DefaultFragmentModel that holds a Markush molecule, and adds an editability guard,
 * fragment selection tracking and change notification for the GUI. Most edits follow one path:
 * check editability, build a ModelJanitor that remembers the current Markush, delegate the change
 * to the wrapped model, adjust the SelectionModel, then let the janitor reconcile R-group ids and
 * fire removal, insertion and change events. Listeners are called synchronously in registration
 * order, and every access to the listener list synchronizes on the list itself. The hit coloring
 * controller, undo manager and checker are registered in the constructor before the first molecule
 * is set, so they all receive its initial MarkushChangedEvent.
 */
package com.beldetia.markush.backport;

import beldetia.license.LicenseHandler;
import beldetia.marvin.calculations.MarkushEnumerationPlugin;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Contains a Markush molecule (as a scaffold and a collection of RGroups) and provides properties, e.g. group id
 * governing a scaffold - fragment mapping etc.
 * Contains internal state and objects (like the undoController etc.) which are relevant only for gui, that is there is
 * dependency between this class and the swing package.
 */
public final class GuiFragmentModel implements FragmentModel {

    /**
     * The original {@link FragmentModel} wrapped by this class.
     */
    DefaultFragmentModel fragmentModel;

    /**
     * When false, checkEditable throws from setScaffold, addFragments, setFragment, setRGroup and
     * deleteSelection; setting it to true first runs a license check.
     */
    private boolean editable;
    private final SelectionModel selectionModel;
    private final HitColoringController hitColoringController;
    private final FragmentModelUndoManager undoManager;
    private final FragmentModelChecker checker;
    /**
     * Dispatch order is insertion order; checkCompleted and getCorrespondingMarkushTree also scan
     * this list by type.
     */
    private final List<FragmentModelListener> fragmentModelListeners = new ArrayList<FragmentModelListener>();
    /**
     * Starts empty and the setter rejects null, so getContextKey never returns null.
     */
    private String contextKey = "";

    /**
     * Creates an empty, editable Markush model.
     */
    public GuiFragmentModel() {
        this(new RgMolecule(), true);
    }

    public GuiFragmentModel(Molecule molecule) {
        this(molecule, true);
    }

    /**
     * The three listeners must exist and be registered before setMarkushMolecule fires its event;
     * the selection model is updated by direct calls and is not registered as a listener.
     */
    public GuiFragmentModel(Molecule molecule, boolean editable) {
        hitColoringController = new HitColoringController(this);
        addFragmentModelListener(hitColoringController);
        undoManager = new FragmentModelUndoManager();
        addFragmentModelListener(undoManager);
        selectionModel = new SelectionModel(this);
        checker = new FragmentModelChecker(this);
        addFragmentModelListener(checker);

        // Fires a MarkushChangedEvent, on which the hit coloring controller scans the new
        // molecule.
        setMarkushMolecule(molecule);
        setEditable(editable);
    }

    @Override
    public void setMarkushMolecule(Molecule markush) {
        // Replaces the wrapped model outright, with no old/new R-group diff, selection clearing or
        // editability check; only a MarkushChangedEvent is sent.
        fragmentModel = new DefaultFragmentModel(markush);
        fireChangedEvent(new MarkushChangedEvent(this));
    }

    @Override
    public RgMolecule getMarkushMolecule() {
        return fragmentModel.getMarkushMolecule();
    }

    @Override
    public void setScaffold(Molecule molecule) {
        checkEditable();
        // Old ids and scaffold are captured before delegating, because the diff and the change
        // event need the state from before the replacement.
        RgMolecule oldMarkush = fragmentModel.getMarkushMolecule();
        Set<Integer> oldRGroups = RgMoleculeUtils.collectRGroupIds(oldMarkush);
        Molecule oldScaffold = fragmentModel.getScaffold();
        fragmentModel.setScaffold(molecule);
        RgMolecule newMarkush = fragmentModel.getMarkushMolecule();

        Set<Integer> newRGroups = RgMoleculeUtils.collectRGroupIds(newMarkush);
        // The model is reconciled before events go out, so a listener receiving an insertion event
        // already finds the group ensured.
        updateModel(oldRGroups, newRGroups);
        sendEditEvents(oldRGroups, newRGroups);
        // -1 stands for the scaffold
        fireChangedEvent(FragmentModelEventFactory.createChangeEvent(this, -1, oldScaffold, molecule));
    }

    /**
     * Removes groups no longer referenced that hold no fragments, and creates entries for newly
     * referenced ids the model lacks. Example: old {1,2}, new {2,3}: group 1 is removed only if
     * its fragment count is 0, and group 3 is ensured unless it is already in the id set. A
     * dropped group that still holds fragments is kept.
     */
    private void updateModel(Set<Integer> oldRGroups, Set<Integer> newRGroups) {
        for (int id : oldRGroups) {
            if (!newRGroups.contains(id) && (fragmentModel.getFragmentCount(id) == 0)) {
                fragmentModel.removeRGroup(id);
            }
        }
        for (int id : newRGroups) {
            if (!oldRGroups.contains(id) && !fragmentModel.getRGroupIdSet().contains(id)) {
                fragmentModel.ensureRGroup(id);
            }
        }
    }

    /**
     * Events follow the id set difference, whether or not updateModel kept the group; with old
     * {1,2} and new {2,3}, group 1's selection is cleared and RgroupRemovedEvent(1) fires, then
     * RgroupInsertedEvent(3).
     */
    private void sendEditEvents(Set<Integer> oldRGroups, Set<Integer> newRGroups) {
        for (int id : oldRGroups) {
            if (!newRGroups.contains(id)) {
                selectionModel.clearSelection(id);
                fireChangedEvent(new RgroupRemovedEvent(this, id));
            }
        }

        for (int id : newRGroups) {
            if (!oldRGroups.contains(id)) {
                fireChangedEvent(new RgroupInsertedEvent(this, id));
            }
        }
    }

    @Override
    public Molecule getScaffold() {
        return fragmentModel.getScaffold();
    }

    @Override
    public int getRGroupCount() {
        return fragmentModel.getRGroupCount();
    }

    @Override
    public Set<Integer> getRGroupIdSet() {
        return fragmentModel.getRGroupIdSet();
    }

    @Override
    public List<Integer> getRGroupIdList() {
        return fragmentModel.getRGroupIdList();
    }

    @Override
    public int getFragmentCount(int rGroupId) {
        return fragmentModel.getFragmentCount(rGroupId);
    }

    @Override
    public List<Molecule> getFragments(int rGroupId) {
        return fragmentModel.getFragments(rGroupId);
    }

    @Override
    public void addFragment(int rGroupId, Molecule molecule) {
        // Goes through addFragments so a single addition gets the same editability check,
        // selection update and events.
        addFragments(rGroupId, Arrays.asList(molecule));
    }

    @Override
    public void addFragments(int rGroupId, List<Molecule> molecules) {
        checkEditable();
        // The janitor must be created before any change so it captures the Markush from before the
        // edit.
        ModelJanitor janitor = new ModelJanitor(rGroupId);
        List<Molecule> fragmentList = fragmentModel.getFragments(rGroupId);
        // The count after the loop is read from the same list object, and the difference is the
        // number of entries that list gained.
        int fragCountBefore = fragmentList.size();
        for (Molecule mol : molecules) {
            addFragmentWithoutUpdate(rGroupId, mol);
        }
        // New entries start at the old end index: with 3 fragments before and 2 added, this calls
        // addFragments(id, 3, 2).
        selectionModel.addFragments(rGroupId, fragCountBefore, fragmentList.size() - fragCountBefore);
        janitor.run();
    }

    private void addFragmentWithoutUpdate(int rGroupId, Molecule mol) {
        fragmentModel.addFragment(rGroupId, mol);
    }

    @Override
    public void setFragment(int rGroupId, int index, Molecule molecule) {
        checkEditable();
        ModelJanitor janitor = new ModelJanitor(rGroupId);
        List<Molecule> fragmentList = fragmentModel.getFragments(rGroupId);
        int fragCountBefore = fragmentList.size();

        fragmentModel.setFragment(rGroupId, index, molecule);

        // Only when the replacement changed the list size is the old selection slot dropped and
        // size difference plus one slots inserted at index; e.g. 4 before and 6 after inserts 3
        // slots.
        if (fragmentList.size() != fragCountBefore) {
            selectionModel.removeFragment(rGroupId, index);
            selectionModel.addFragments(rGroupId, index, fragmentList.size() - fragCountBefore + 1);
        }
        janitor.run();
    }

    /**
     * Creates a molecule from a rgroup by cloning the fragments and fusing the cloned fragments.
     *
     * @param rGroupId the id of an rgroup in the model
     * @return a fused fragment representing the original rgroup
     */
    public Molecule getFusedRGroup(int rGroupId) {
        // Each fragment is cloned first, so the fusing call works only on copies and the model's
        // stored fragments stay as they are.
        List<Molecule> fragmentList = new ArrayList<Molecule>();
        for (Molecule origMol : getFragments(rGroupId)) {
            Molecule newMol = origMol.clone();
            fragmentList.add(newMol);
        }
        return RgMoleculeUtils.fuseFragmentsWithoutClone(fragmentList);
    }

    /**
     * Replaces every fragment of the group with the disconnected pieces of the given molecule,
     * then selects the whole group; removeRGroup calls this with an empty Molecule to empty a
     * non-bridge group.
     */
    public void setRGroup(int rGroupId, Molecule molecule) {
        checkEditable();
        ModelJanitor janitor = new ModelJanitor(rGroupId);
        // The molecule is cloned before convertToFrags, so the pieces placed in the model are not
        // the caller's object.
        Molecule[] newFragments = molecule.clone().convertToFrags();
        fragmentModel.removeFragments(rGroupId);
        fragmentModel.addFragments(rGroupId, Arrays.asList(newFragments));
        selectionModel.selectRGroup(rGroupId);
        janitor.run();
    }

    @Override
    public void removeFragments(int rGroupId) {
        // The whole group's selection is cleared, not only the removed entries; unlike the other
        // edits, no editability check is made here.
        ModelJanitor janitor = new ModelJanitor(rGroupId);
        selectionModel.clearSelection(rGroupId);
        fragmentModel.removeFragments(rGroupId);
        janitor.run();
    }

    @Override
    public void removeFragments(int rGroupId, int[] indexes) {
        ModelJanitor janitor = new ModelJanitor(rGroupId);
        selectionModel.clearSelection(rGroupId);
        fragmentModel.removeFragments(rGroupId, indexes);
        janitor.run();
    }

    @Override
    public void removeFragment(int rGroupId, int index) {
        removeFragments(rGroupId, new int[]{index});
    }

    @Override
    public void removeRGroup(int rGroupId) {
        // A bridge is deleted outright, while any other group is emptied through setRGroup, which
        // requires an editable model and fires the janitor's events.
        if (isBridge(rGroupId)) {
            // The fused content and bridge id are read before removal, since BridgeRemovedEvent
            // carries both.
            Molecule oldMolecule = getFusedRGroup(rGroupId);
            RgroupBridgeId bridgeId = fragmentModel.getBridgeId(rGroupId);
            selectionModel.clearSelection(rGroupId);
            fragmentModel.removeRGroup(rGroupId);
            fireChangedEvent(new BridgeRemovedEvent(this, rGroupId, bridgeId, oldMolecule));
        } else {
            setRGroup(rGroupId, new Molecule());
        }
    }

    public void deleteSelection() {
        checkEditable();
        // Id -1 is the scaffold, so a selected scaffold is never deleted here; each group goes
        // through removeFragments, which also clears that group's selection.
        for (int rGroupId : selectionModel.getSelectedRGroups()) {
            if (rGroupId != -1) {
                int[] indexes = selectionModel.getSelection(rGroupId);
                removeFragments(rGroupId, indexes);
            }
        }
    }

    /**
     * Hands the checker's error map to the hit coloring controller, then notifies only listeners
     * that implement FragmentModelCheckListener.
     */
    public synchronized void checkCompleted() {
        hitColoringController.setErrorMap(checker.getErrorMap());
        synchronized (fragmentModelListeners) {
            for (FragmentModelListener listener : fragmentModelListeners) {
                if (listener instanceof FragmentModelCheckListener) {
                    ((FragmentModelCheckListener) listener).modelValidated(this);
                }
            }
        }
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * The license is checked only when enabling editing; disabling never checks it.
     */
    public void setEditable(boolean editable) {
        if (editable) {
            LicenseHandler licenseHandler = LicenseHandler.getInstance();
            licenseHandler.checkLicense("Markush Editor");
        }
        this.editable = editable;
    }

    private void checkEditable() {
        if (!editable) {
            throw new UnsupportedOperationException("Unmodifiable model.");
        }
    }

    /**
     * @return the number of members the current Markush should give, or "N/A" if it cannot be calculated.
     */
    public String getEnumerationCountString() {
        // Homology enumeration is turned off, and any exception during the count yields "N/A"
        // instead of propagating.
        try {
            final MarkushEnumerationPlugin enumerationPlugin = new MarkushEnumerationPlugin();
            enumerationPlugin.setEnumerateHomology(false);
            enumerationPlugin.setMolecule(getMarkushMolecule());
            return enumerationPlugin.getLibrarySizeString();
        } catch (Exception e) {
            return "N/A";
        }
    }

    /**
     * Puts the molecule into the wrapped model without diffing or firing events;
     * HitColoringController fires its own HitColoringChangedEvent after calling this.
     */
    void rebuildModel(RgMolecule markush) {
        fragmentModel.setMarkushMolecule(markush);
    }

    /**
     * Created before an edit to hold the Markush object returned at that point; run() afterwards
     * compares it with the current one to reconcile ids and fire events.
     */
    private class ModelJanitor {
        private final int rgId;
        private final RgMolecule oldMarkush;

        ModelJanitor(int rgId) {
            this.rgId = rgId;
            oldMarkush = fragmentModel.getMarkushMolecule();
        }

        public void run() {
            RgMolecule newMarkush = fragmentModel.getMarkushMolecule();
            // The old group content is fused from the remembered Markush and the new from the
            // current fragments, and both go into the change event for rgId.
            Molecule oldMol = RgMoleculeUtils.getFusedRGroup(oldMarkush, rgId);
            Set<Integer> oldRGroups = RgMoleculeUtils.collectRGroupIds(oldMarkush);
            Molecule newMol = RgMoleculeUtils.fuseFragments(fragmentModel.getFragments(rgId));
            Set<Integer> newRGroups = RgMoleculeUtils.collectRGroupIds(newMarkush);
            updateModel(oldRGroups, newRGroups);
            sendEditEvents(oldRGroups, newRGroups);
            fireChangedEvent(FragmentModelEventFactory.createChangeEvent(GuiFragmentModel.this, rgId, oldMol, newMol));
        }
    }

    public void removeFragmentModelListener(FragmentModelListener listener) {
        synchronized (fragmentModelListeners) {
            fragmentModelListeners.remove(listener);
        }
    }

    public void addFragmentModelListener(FragmentModelListener listener) {
        synchronized (fragmentModelListeners) {
            fragmentModelListeners.add(listener);
        }
    }

    /**
     * Runs on the caller's thread while holding the list's lock, so each listener finishes before
     * the next one is called.
     */
    void fireChangedEvent(FragmentModelEvent event) {
        synchronized (fragmentModelListeners) {
            for (FragmentModelListener listener : fragmentModelListeners) {
                listener.modelChanged(event);
            }
        }
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    public FragmentModelUndoManager getUndoManager() {
        return undoManager;
    }

    public HitColoringController getHitColoringController() {
        return hitColoringController;
    }

    public FragmentModelCheckerRunner getCheckerRunner() {
        return checker.getCheckerRunner();
    }

    public void setContextKey(String contextKey) {
        if (contextKey == null) {
            throw new IllegalArgumentException("Context key can't be null.");
        }
        this.contextKey = contextKey;
    }

    public String getContextKey() {
        return contextKey;
    }

    /**
     * Returns the first registered listener that is a MarkushTree, or null when none is
     * registered.
     */
    public MarkushTree getCorrespondingMarkushTree() {
        synchronized (fragmentModelListeners) {
            for (FragmentModelListener listener : fragmentModelListeners) {
                if (listener instanceof MarkushTree) {
                    return (MarkushTree) listener;
                }
            }
        }
        return null;
    }

    @Override
    public Collection<RgroupBridgeId> getBridgeIds() {
        return fragmentModel.getBridgeIds();
    }

    @Override
    public boolean isBridge(int rGroupId) {
        return fragmentModel.isBridge(rGroupId);
    }

    @Override
    public RgroupBridgeId getBridgeId(int rGroupId) {
        return fragmentModel.getBridgeId(rGroupId);
    }

    @Override
    public boolean containsBridge(RgroupBridgeId bridgeId) {
        return fragmentModel.containsBridge(bridgeId);
    }

    @Override
    public Integer getRGroupId(RgroupBridgeId bridgeId) {
        return fragmentModel.getRGroupId(bridgeId);
    }

    /**
     * Unlike the fragment edits, this makes no editability check and runs no janitor; only a
     * BridgeInsertedEvent is fired.
     */
    @Override
    public int createBridge(RgroupBridgeId bridgeId) {
        int rgId = fragmentModel.createBridge(bridgeId);
        fireChangedEvent(new BridgeInsertedEvent(this, bridgeId));
        return rgId;
    }

    @Override
    public String getDisplayName(int rGroupId) {
        return fragmentModel.getDisplayName(rGroupId);
    }
}
