package com.beldetia.alchemist.utils.collections;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

/**
 * Selection model that never holds a selection: tables and lists using it
 * show no selected rows, and selection requests are ignored.
 */
public class NullSelectionModel implements ListSelectionModel {

    @Override
    public boolean isSelectionEmpty() {
        // Always empty, whatever was requested.
        return true;
    }

    @Override
    public boolean isSelectedIndex(int index) {
        return false;
    }

    @Override
    public int getMinSelectionIndex() {
        // -1 is the ListSelectionModel value for no selection. The min, max, lead and anchor
        // getters all return it.
        return -1;
    }

    @Override
    public int getMaxSelectionIndex() {
        return -1;
    }

    @Override
    public int getLeadSelectionIndex() {
        return -1;
    }

    @Override
    public int getAnchorSelectionIndex() {
        return -1;
    }

    @Override
    public void setSelectionInterval(int index0, int index1) {
        // nothing can be selected
    }

    @Override
    public void addSelectionInterval(int index0, int index1) {
        // nothing can be selected
    }

    @Override
    public void removeSelectionInterval(int index0, int index1) {
        // nothing is selected
    }

    @Override
    public void clearSelection() {
        // nothing is selected
    }

    @Override
    public void insertIndexInterval(int index, int length, boolean before) {
        // no selection to shift
    }

    @Override
    public void removeIndexInterval(int index0, int index1) {
        // no selection to shift
    }

    @Override
    public void setAnchorSelectionIndex(int index) {
        // no anchor without selection
    }

    @Override
    public void setLeadSelectionIndex(int index) {
        // no lead without selection
    }

    @Override
    public void setValueIsAdjusting(boolean valueIsAdjusting) {
        // the selection never changes, so it is never adjusting
    }

    @Override
    public boolean getValueIsAdjusting() {
        // Never adjusting, because the selection never changes.
        return false;
    }

    @Override
    public void setSelectionMode(int selectionMode) {
        // the mode has no effect without selection
    }

    @Override
    public int getSelectionMode() {
        // Reports single selection whatever mode was set.
        return SINGLE_SELECTION;
    }

    @Override
    public void addListSelectionListener(ListSelectionListener listener) {
        // no selection events are ever fired
    }

    @Override
    public void removeListSelectionListener(ListSelectionListener listener) {
        // no listeners are kept
    }
}
