/*
 * Expands a selected collapsed sgroup, or with nothing selected runs the expand command with no
 * target. Either way the choice is wrapped in an ExpandSgroupCommand and executed on the panel.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.command.sgroup.ExpandSgroupCommand;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;

import javax.swing.Action;

public class ExpandSGroupAction extends AbstractSelectionAction implements PopupActionProvider {
    public ExpandSGroupAction(SketchPanel panel){
        super(panel);
        stateChanged(); // set enabled state
    }

    public ExpandSGroupAction(){
    }

    protected void actionPerformed(Object selection) {
        SgroupPO sgroupPO = null;
        if (selection != null) {
            // getSelection yields the selected sgroup, so a non-null selection is cast straight to
            // Sgroup. A null selection passes a null pick object to the command.
            sgroupPO = new SgroupPO((Sgroup) selection);
        }
        RunnableSketchCommand cmd = new ExpandSgroupCommand(sgroupPO);
        getPanel().execute(cmd);
    }

    protected Object getSelection() {
        return getSelectedSGroup();
    }

    protected boolean isEnabledFor(Object selection) {
        // With no selection, the editor's hasContractableOrExpandableSgroup check with false
        // decides. A selected sgroup must be Expandable and not yet expanded.
        if (selection == null) {
            return getEditor().hasContractableOrExpandableSgroup(false);
        } else {
            return selection instanceof Expandable &&
                   !((Expandable) selection).isExpanded();
        }
    }

    public Action createLocalInstance(Context context) {
        Action ret;
        Sgroup selection = lookupSGroup(context);
        lookupSelectionDocument(context);
        if (selection != null) {
            ret = createLocalInstance(selection);
        } else {
           // Without a context sgroup, the shared action itself is returned, still passed through
           // filterAction.
           ret = this;
        }

        return filterAction(ret);
    }
}
