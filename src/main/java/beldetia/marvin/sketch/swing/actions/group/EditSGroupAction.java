/*
 * Opens the group edit dialog for the sgroup behind the current selection, and reports whether
 * such an sgroup exists. The selection is a bracket, a point on a bracket's rectangle, or a
 * selection document whose main molecule graph the editor maps to an sgroup. getSelection picks
 * the input, isEnabledFor gates it, and actionPerformed resolves the sgroup and shows the dialog.
 * Popups get a per-context copy through createLocalInstance.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.util.SgroupTypeExchanger;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRectanglePoint;

import javax.swing.Action;

public class EditSGroupAction extends AbstractSelectionAction implements PopupActionProvider {
    public EditSGroupAction(SketchPanel panel){
        super(panel);
        stateChanged(); // set enabled state
    }
    public EditSGroupAction(){
    }

    protected void actionPerformed(Object selection) {
        Sgroup sgroup = null;
        // A rectangle point stands for the bracket it belongs to. The enabled check accepts a
        // point only when its parent rectangle is a bracket inside an sgroup of the editor's
        // molecule.
        if (selection instanceof MRectanglePoint) {
            MRectangle parent = ((MRectanglePoint) selection).getParentRect();
            sgroup = SgroupUtilShadow.findContainingSgroup((MBracket) parent, getEditor().getMol());
        } else if (selection instanceof MBracket) {
            MBracket bracket = (MBracket) selection;
            sgroup = SgroupUtilShadow.findContainingSgroup(bracket, getEditor().getMol());
        } else if (selection instanceof MSelectionDocument) {
            MSelectionDocument mSelection = (MSelectionDocument) selection;
            // The editor maps the selected graph to an sgroup pick object, and null means the
            // selection matches no sgroup.
            SgroupPO sgroupPO = getEditor().getSgroupPO(mSelection.getMainMoleculeGraph());
            if (sgroupPO != null) {
                sgroup = sgroupPO.getSgroup();
            }
        }
        // If no sgroup is found nothing happens. A bracket with no containing sgroup still enables
        // the action, but it shows no dialog.
        if (sgroup != null) {
            getPanel().showEditGroupDialog(sgroup);
        }
    }

    protected Object getSelection() {
        // A single selected object wins over the selection document.
        if (getSelectedMObject() != null) {
            return getSelectedMObject();
        }
        return getSelectionDocument();
    }

    protected boolean isEnabledFor(Object selection) {
        if (selection instanceof MObject)
            return isEnabled((MObject) selection);
        if (selection instanceof MSelectionDocument) {
            MSelectionDocument selDoc = (MSelectionDocument) selection;
            return isEnabled(selDoc);
        }
        return false;
    }

    private boolean isEnabled(MObject selection) {
        if (selection instanceof MRectanglePoint) {
            MRectangle parent = ((MRectanglePoint) selection).getParentRect();
            return parent instanceof MBracket && SgroupUtilShadow.findContainingSgroup((MBracket) parent, getEditor().getMol()) != null ? true : false;
        } else if (selection instanceof MBracket) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isEnabled(MSelectionDocument selection) {
        SgroupPO sgroupPO = getEditor().getSgroupPO(selection.getMainMoleculeGraph());
        Object sg = sgroupPO == null ? null : sgroupPO.getContainedObject();
        // -1 means no editable type. A data sgroup takes its parent's type, so a data sgroup with
        // no parent leaves the action disabled.
        int type = -1;
        if (sg != null && sg instanceof Sgroup) {
            Sgroup sgroup = (Sgroup) sg;
            type = SgroupTypeExchanger.getType(sgroup.getSgroupType());
            if (SgroupType.DATA.equals(sgroup.getSgroupType()))
                type = sgroup.getParentSgroup() == null ? -1 : SgroupTypeExchanger.getType(sgroup.getParentSgroup().getSgroupType());
        }
        return type != -1;
    }

    public Action createLocalInstance(Context context) {
        Action ret;
        // An object found in the popup context is used directly. Only the selection-document
        // fallback passes through filterAction.
        Object selection = lookupContainedMObject(context);
        if (selection != null) {
            ret = createLocalInstance(selection);
        } else {
            MSelectionDocument selectedDoc = lookupSelectionDocument(context);
            ret = filterAction(createLocalInstance(selectedDoc));
        }
        return ret;
    }
}
