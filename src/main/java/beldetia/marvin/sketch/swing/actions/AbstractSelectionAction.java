package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.Sgroup;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * An action on a part of the sketch: the object, S-group or selection under the pointer (the
 * subclass says which through {@link #getSelection()}), enabled while it can act on it. For a
 * popup menu, {@link #createLocalInstance(Object)} makes an action bound to the object the popup
 * was opened on.
 */
@SuppressWarnings("serial")
public abstract class AbstractSelectionAction extends AbstractContextAction {

    protected AbstractSelectionAction() {
    }

    protected AbstractSelectionAction(SketchPanel panel) {
        super(panel);
    }

    /** Acts on a selection. */
    protected abstract void actionPerformed(Object selection);

    /** The part of the sketch the action acts on now. */
    protected abstract Object getSelection();

    /** Whether the action can act on the selection. */
    protected abstract boolean isEnabledFor(Object selection);

    /**
     * Acts on getSelection at the moment of performing, which may differ from what the enabled
     * state was computed on.
     */
    public void actionPerformed(ActionEvent e) {
        actionPerformed(getSelection());
    }

    public void stateChanged(SketchChangeEvent e) {
        stateChanged();
    }

    /** Brings the enabled state up to date with the current selection. */
    public void stateChanged() {
        // getEditor needs a panel, so without one the enabled state stays as it is.
        if (getPanel() != null) {
            setEnabled(isEnabledFor(getSelection()));
        }
    }

    /**
     * An action with this action's name and icon that acts on the given selection, enabled if it
     * can act on it.
     */
    public Action createLocalInstance(final Object selection) {
        // Captures the selection at popup time, so later pointer moves do not change what the
        // local action acts on.
        Action a = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                AbstractSelectionAction.this.actionPerformed(selection);
            }
        };
        // Copies name, icon and every other value set on this action. Later putValue calls on this
        // action do not reach the copy.
        for (Object key : getKeys()) {
            a.putValue(key.toString(), getValue(key.toString()));
        }
        // Computed once here; the local action does not follow later sketch changes.
        a.setEnabled(isEnabledFor(selection));
        return a;
    }

    /** The action itself for a popup menu when it is enabled, null to leave it out. */
    public Action filterAction(Action a) {
        // A null or disabled action gives null, so the popup leaves it out.
        return a != null && a.isEnabled() ? a : null;
    }

    /** The graphical object under the pointer, or null. */
    public MObject getSelectedMObject() {
        // Reads the object last under the pointer, not the selection document.
        PointedObject po = getEditor().getPointedObject();
        return po instanceof MObjectPO ? ((MObjectPO) po).getMObject() : null;
    }

    /** The S-group under the pointer, or null. */
    public Sgroup getSelectedSGroup() {
        PointedObject po = getEditor().getPointedObject();
        return po instanceof SgroupPO ? ((SgroupPO) po).getSgroup() : null;
    }

    public MSelectionDocument getSelectionDocument() {
        return getEditor().getSelectionDoc();
    }

    /** The graphical object a popup was opened on, or null. */
    public MObject lookupContainedMObject(Context context) {
        return context.lookup(MObject.class);
    }

    /** The S-group a popup was opened on, or null. */
    public Sgroup lookupSGroup(Context context) {
        // A context may carry the S-group itself or only its pointed object; the S-group is tried
        // first.
        Sgroup sg = context.lookup(Sgroup.class);
        if (sg == null) {
            SgroupPO po = context.lookup(SgroupPO.class);
            sg = po != null ? po.getSgroup() : null;
        }
        return sg;
    }

    /** The selection a popup was opened on: the one in the context, else the editor's. */
    public MSelectionDocument lookupSelectionDocument(Context context) {
        MSelectionDocument d = context.lookup(MSelectionDocument.class);
        // Falls back to the editor's selection when the popup's context carries none.
        return d != null ? d : getSelectionDocument();
    }
}
