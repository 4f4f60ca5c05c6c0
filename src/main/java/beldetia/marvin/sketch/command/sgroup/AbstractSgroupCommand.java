/*
 * Resolves which S-group an editor command should act on from the pointed object and the editor
 * context. It then runs a subclass-specific action on that S-group or, when none is found, a
 * molecule-wide contract, expand or ungroup chosen by the GeneralAction given at construction.
 * Subclasses supply only doSpecificSgroupAction, and execute owns the shared sequence. After
 * either branch it clears the pointed S-groups, drops the selection and records a history step.
 */
package beldetia.marvin.sketch.command.sgroup;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;

import java.util.ArrayList;

public abstract class AbstractSgroupCommand extends DefaultRunnableSketchCommand {

    /**
     * Fallback applied to the whole molecule when execute finds no S-group; UNGROUP_ALL also
     * rewrites a peptide input format afterwards.
     */
    enum GeneralAction {
        CONTRACT_ALL,
        EXPAND_ALL,
        UNGROUP_ALL
    }

    private final GeneralAction    action;
    private final PointedObject pointedObject;


    AbstractSgroupCommand(PointedObject pointedObject, GeneralAction action) {

        this.pointedObject = pointedObject;
        this.action = action;
    }


    @Override
    public void execute(EditorContext context) {

        Molecule mol = context.getContainedMolecule();
        Sgroup sgroup = null;

        // Lookup order: a pointed S-group itself, then the context's current S-group object, then
        // for a bond the S-group the context associates with it. An atom that is an SgroupAtom is
        // checked last, and its own S-group replaces any earlier result.
        if (pointedObject != null) {
            if (pointedObject instanceof SgroupPO) {
                sgroup = ((SgroupPO)pointedObject).getSgroup();
            }
            else {
                SgroupPO spo = context.getSgroupPO();
                if (spo != null) {
                    sgroup = spo.getSgroup();
                }
                else if (pointedObject instanceof BondPO) {
                    spo = context.getSgroupPOfor((BondPO)pointedObject);
                    if (spo != null) {
                        sgroup = spo.getSgroup();
                    }
                    else {
                        if (pointedObject instanceof AtomPO) {
                            sgroup = mol.findSgroupOf(((AtomPO)pointedObject).getAtom());
                        }
                    }
                }
                if (pointedObject instanceof AtomPO) {
                    MolAtom atom = ((AtomPO)pointedObject).getAtom();
                    if (atom instanceof SgroupAtom) {
                        sgroup = ((SgroupAtom)atom).getSgroup();
                    }
                }
            }

        }

        if (sgroup != null) {
            // A data S-group being acted on is cleared from the context before the specific action
            // runs.
            if (sgroup instanceof DataSgroup) {
                context.setDataSgroupObject(null);
            }

            doSpecificSgroupAction(context, sgroup);
        }
        else {
            doGeneralSgroupAction(context);
        }

        // Runs after either branch, so pointed S-groups and the selection are reset before the
        // history step is recorded.
        context.setPointedSgroups(new ArrayList<>());
        context.unselect();
        doHistorize(context);
    }

    abstract void doSpecificSgroupAction(EditorContext context, Sgroup sgroup);

    void doGeneralSgroupAction(EditorContext context) {

        switch (action) {
            case CONTRACT_ALL:
                SgroupUtilShadow.contractAll(context);
                break;
            case EXPAND_ALL:
                SgroupUtilShadow.expandAll(context);
                break;
            case UNGROUP_ALL:
                SgroupUtilShadow.ungroupAll(context);
                fixInputFormat(context);
                break;
        }

    }

    /**
     * After ungroupAll, an input format starting with "peptide" becomes "mrv" on the selection, or
     * on the whole molecule when nothing is selected; a null format is left alone.
     */
    private void fixInputFormat(EditorContext context) {

        Molecule mol;

        if (context.hasSelection()) {
            mol = context.getMolSelection();
        }
        else {
            mol = context.getContainedMolecule();
        }

        String inf = mol.getInputFormat();
        if (inf != null && inf.startsWith("peptide")) {
            mol.setInputFormat("mrv");
        }

    }
}
