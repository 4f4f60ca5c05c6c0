package com.beldetia.markush.backport;

import java.util.LinkedList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * Class for the editable fragment model's Undo/Redo mechanism. A new undoable
 * edit event can be added either by calling the <code>undoableEditHappened
 * </code> method or the <code>modelChanged</code> method, both of which add 
 * a new <code>UndoableEditEvent</code> to the end of the queue. The queued
 * events are handed to the underlying <code>UndoManager</code> in the order
 * they were added.
 */
class FragmentModelUndoManager extends UndoManager
        implements FragmentModelListener {

    /** List of Undoable change listeners. */
    final EventListenerList list = new EventListenerList();
    /** Whether an Undo or a Redo operation takes place. */
    private boolean undoProgress = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void modelChanged(final FragmentModelEvent e) {
        // Events fired while undo or redo runs are not recorded again. Recording them would push a
        // new edit and wipe the redo history.
        if (e instanceof UndoableEdit && !undoProgress) {
            undoableEditHappened(new UndoableEditEvent(
                    e.getSource(), (UndoableEdit) e));
        }
        // This runs for every event, so edits queued directly through undoableEditHappened are
        // also handed over here.
        updateTask();
    }

    /**
     * Add a new <code>UndoableEdit</code> object to the end of the queue.
     *
     * @param ue the undoable edit object to add.
     */
    @Override
    public void undoableEditHappened(final UndoableEditEvent ue) {
        // This only queues the edit. It reaches UndoManager when the next modelChanged drains the
        // queue, and stays pending until then.
        synchronized (events) {
            events.add(ue);
        }
    }

    /** List of the <code>UndoableEditEvent</code> objects to handle. */
    private final LinkedList<UndoableEditEvent> events =
        new LinkedList<UndoableEditEvent>();

    /**
     * Handles the queued events in a thread-safe way; a {@code null} event
     * discards all edits.
     */
    private void updateTask() {
        while (true) {
            UndoableEditEvent ue;
            // The lock is held only while taking the head of the queue. UndoManager calls and
            // listener callbacks run outside it.
            synchronized (events) {
                if (events.isEmpty()) {
                    return;
                }
                ue = events.removeFirst();
            }
            // A queued null event is the request to discard every edit.
            if (ue == null) {
                super.discardAllEdits();
            } else {
                super.undoableEditHappened(ue);
            }
            fireChange();
        }
    }

    /**
     * Notifies the registered change listeners that the undoable edits
     * changed.
     */
    private void fireChange() {
        final Object[] l = list.getListenerList();
        if (l.length == 0) {
            return;
        }
        final ChangeEvent ev = new ChangeEvent(this);
        // the listener list holds (class, listener) pairs; listeners are at odd indexes
        for (int i = l.length - 1; i >= 0; i -= 2) {
            ((ChangeListener) l[i]).stateChanged(ev);
        }
    }

    /**
     * Inherited from <code>UndoManager</code>. In progress state must be
     * turned on. The change listeners are notified after <code>undo
     * </code> was called. After ending this operation in progress state has
     * to be turned off.
     */
    @Override
    public void undo() {
        // The flag must be set before super.undo so the model events it causes are ignored in
        // modelChanged.
        undoProgress = true;
        try {
            super.undo();
            fireChange();
        } finally {
            undoProgress = false;
        }
    }

    /**
     * Inherited from <code>UndoManager</code>. In progress state must be
     * turned on. The change listeners are notified after <code>redo
     * </code> was called. After ending this operation in progress state has
     * to be turned off.
     */
    @Override
    public void redo() {
        // As in undo, the flag suppresses recording of the events redo itself produces.
        undoProgress = true;
        try {
            super.redo();
            fireChange();
        } finally {
            undoProgress = false;
        }
    }

    /**
     * Adds a change listener that is notified when the undoable edits
     * change.
     *
     * @param cl the change listener to add.
     */
    public void addChangeListener(final ChangeListener cl) {
        list.add(ChangeListener.class, cl);
    }

    /**
     * Removes a change listener.
     *
     * @param cl the change listener to remove.
     */
    public void removeChangeListener(final ChangeListener cl) {
        list.remove(ChangeListener.class, cl);
    }

}
