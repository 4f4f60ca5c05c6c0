/*
 * Deletes one selected sketch object by executing a RemoveMObjectCommand on the panel, and offers
 * a per-object copy of itself in popups.
 */
package beldetia.marvin.sketch.swing.actions.object;

import beldetia.marvin.sketch.command.RemoveMObjectCommand;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MObject;

import javax.swing.Action;

public class RemoveObjectAction extends AbstractSelectionAction implements PopupActionProvider {
    public RemoveObjectAction(SketchPanel panel){
        super(panel);
        stateChanged(); // set enabled state
    }

    public RemoveObjectAction() {
    }

    protected void actionPerformed(Object selection) {
        MObject mObject = (MObject) selection;
        RunnableSketchCommand cmd = new RemoveMObjectCommand(mObject);
        getPanel().execute(cmd);
    }

    protected Object getSelection() {
        return getSelectedMObject();
    }

    protected boolean isEnabledFor(Object selection) {
        // Any MObject enables the action, while anything else, including null, disables it.
        return selection instanceof MObject;
    }

    public Action createLocalInstance(Context context){
        MObject selection = context.lookup(MObject.class);
        // An object that is selectable inside a larger object is replaced by its container in the
        // editor's document. The popup then removes the whole container rather than the part.
        if (selection != null && selection.isInternalSelectable()) {
            selection = selection.getContainerMObject(getEditor().getContext().getDocument());
        }
        // No object in the context gives no popup action.
        return selection != null ? createLocalInstance(selection) : null;
    }
}
