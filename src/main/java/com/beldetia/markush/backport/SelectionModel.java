package com.beldetia.markush.backport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.ArrayUtils;

/**
 * Model for tracking the selection. A selection consists of a List of R-group
 * ids, and for each R-group ids, an array of fragment numbers of the fragments
 * assigned to this R-group, that are selected.
 */
public class SelectionModel {

    /**
     * Maps an R-group id to its selected fragment indexes. Key -1 stands for the scaffold and maps
     * to an empty array.
     */
    private final Map<Integer, int[]> selection = new HashMap<Integer, int[]>();
    private final List<ChangeListener> selectionListeners = new ArrayList<ChangeListener>();
    GuiFragmentModel fragmentModel;

    SelectionModel(final GuiFragmentModel fragmentModel) {
        this.fragmentModel = fragmentModel;
    }

    /**
     * @return the list of selected R-groups
     */
    public List<Integer> getSelectedRGroups() {
        final List<Integer> result = new ArrayList<Integer>(selection.keySet());
        Collections.sort(result);
        return result;
    }

    /**
     * @param rGroupId the R-group whose selected fragment indices we want
     * @return an array of selected fragment indices of the R-group or empty array if no selection registered for the R-group
     */
    public int[] getSelection(int rGroupId) {
        final int[] values = selection.get(rGroupId);
        // A fresh empty array is returned but not stored; callers that put the result back into
        // the map do create an entry.
        return values != null ? values : new int[0];
    }

    /**
     * Sets the fragments to be selected by their indices at the supplied R-group
     * @param rGroupId the R-group's id which we want to modify
     * @param selections the array containing the indices of the fragments to be selected
     */
    public void setSelection(int rGroupId, int[] selections) {
        // The caller's array is stored without copying or sorting.
        selection.put(rGroupId, selections);
        fireSelectionValueChanged(new ChangeEvent(this));
    }

    /**
     * Deletes the index of the fragment from the selection
     * @param rGroupId the R-group's id whose selection we would like to change
     * @param index the index of the fragment to be removed
     */
    void removeFragment(int rGroupId, int index) {
		// TODO: small entities (like this) Should be noop if there's nothing to change.
		// Eg. removing a fragment from a rgroup, where that rgroup entry is
		// not set (nothing is selected) - this op makes a new entry (empty array)
		// for the rgroup.
        int[] values = getSelection(rGroupId);
        // Removes the deleted index, then shifts every higher index down by one so each still
        // points at the same fragment. Example: {1,3,5}, removing 3 gives {1,4}.
        values = ArrayUtils.removeElement(values, index);
        shiftElements(values, index, -1);
        selection.put(rGroupId, values);
        fireSelectionValueChanged(new ChangeEvent(this));
    }

    /**
     * Selects the specified number of unselected fragments in the R-group starting from index
     * @param rGroupId the R-group's id
     * @param index the first newly inserted index
     * @param count number of the newly inserted indices
     */
    void addFragments(int rGroupId, int index, int count) {
        final int[] values = getSelection(rGroupId);
        // The stored array is shifted in place before it is replaced. Example: {1,3} with index 2
        // and count 2 becomes {1,5}, then {1,2,3,5}.
        shiftElements(values, index, count);
        final Set<Integer> set = new TreeSet<Integer>(Ints.asList(values));
        for (int k = 0; k < count; k++) {
            set.add(index + k);
        }
        selection.put(rGroupId, Ints.toArray(set));
        fireSelectionValueChanged(new ChangeEvent(this));
    }

    private static void shiftElements(int[] array, int limit, int shift) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] >= limit) {
                array[i] += shift;
            }
        }
    }

    public void selectRGroup(final int rGroupId) {
        final List<Molecule> fragments = fragmentModel.getFragments(rGroupId);
        final int[] selectedIndexes = new int[fragments.size()];
        for (int i = 0; i < selectedIndexes.length; i++) {
            selectedIndexes[i] = i;
        }
        selection.put(rGroupId, selectedIndexes);
        fireSelectionValueChanged(new ChangeEvent(this));
    }

    public void clearSelection() {
        selection.clear();
        fireSelectionValueChanged(new ChangeEvent(this));
    }

    void clearSelection(int rGroupId) {
        selection.remove(rGroupId);
        fireSelectionValueChanged(new ChangeEvent(this));
    }

    public void setSelection(final Set<Integer> selectedRGroups, final Set<Integer> unselectedRGroups) {
        for (final int rGroupId : selectedRGroups) {
            final List<Molecule> fragments = fragmentModel.getFragments(rGroupId);
            // For -1 the fragments list is still fetched, but only an empty array is stored.
            if (rGroupId != -1) {
                final int[] selectedIndexes = new int[fragments.size()];
                for (int i = 0; i < selectedIndexes.length; i++) {
                    selectedIndexes[i] = i;
                }
                selection.put(rGroupId, selectedIndexes);
            } else {
                selection.put(-1, new int[0]);
            }
        }
        // Unselections are applied after selections, so an id in both sets ends up unselected.
        for (final int rGroupId : unselectedRGroups) {
            selection.remove(rGroupId);
        }
        fireSelectionValueChanged(new ChangeEvent(this));
    }

    /**
     * Replaces the entries for the given keys only; all other R-groups keep their selection.
     */
    public void updateSelection(final Map<Integer, Set<Integer>> selectionMap) {
        for (final Integer key : selectionMap.keySet()) {
            final int[] array = Ints.toArray(selectionMap.get(key));
            Arrays.sort(array);
            selection.put(key, array);
        }
        fireSelectionValueChanged(new ChangeEvent(this));
    }

    public void updateSelection(final MarkushTreeNode node) {
        final Map<Integer, Set<Integer>> selectionMap = new HashMap<Integer, Set<Integer>>();
        MarkushTreeNode parent = node.getParent();
        MarkushTreeNode child = node;
        // Walks from the node up to the root. In each non-root ancestor's R-group it selects every
        // fragment that holds an R-group atom (atno 134) for the child's R-group.
        while (parent != null) {
            if (!parent.isRoot()) {
                final Integer parentId = parent.getRGroupId();
                final Integer childId = child.getRGroupId();
                final List<Molecule> list = fragmentModel.getFragments(parentId);
                for (int i = 0; i < list.size(); i++) {
                    final MolAtom[] atomArray = list.get(i).getAtomArray();
                    for (final MolAtom anAtomArray : atomArray) {
                        if ((anAtomArray.getAtno() == MolAtom.RGROUP) && (anAtomArray.getRgroup() == childId)) {
                            Set<Integer> selectionSet = selectionMap.get(parentId);
                            if (selectionSet == null) {
                                selectionSet = new HashSet<Integer>();
                                selectionMap.put(parentId, selectionSet);
                            }
                            selectionSet.add(i);
                        }
                    }
                }
            }
            child = parent;
            parent = parent.getParent();
        }
        updateSelection(selectionMap);
        // Listeners are notified twice, since updateSelection(Map) already fires.
        fireSelectionValueChanged(new ChangeEvent(this));
    }

    public boolean isOnlyScaffoldSelected() {
        return selection.size() == 1 && selection.keySet().contains(-1);
    }

    public boolean isEmptySelection() {
        return selection.isEmpty();
    }

    public List<ChangeListener> getSelectionListeners() {
        return selectionListeners;
    }

    public void removeSelectionListener(final ChangeListener selectionListener) {
        selectionListeners.remove(selectionListener);
    }

    public void addSelectionListener(final ChangeListener selectionListener) {
        selectionListeners.add(selectionListener);
    }

    private void fireSelectionValueChanged(final ChangeEvent event) {
        for (final ChangeListener listener : selectionListeners) {
            listener.stateChanged(event);
        }
    }

    public GuiFragmentModel getFragmentModel() {
        return fragmentModel;
    }

    public Map<Integer, int[]> getSelectionMap() {
        // Returns a shallow copy: the map can be changed freely, but the arrays are still shared
        // with the model.
        return new HashMap<Integer, int[]>(selection);
    }
}
