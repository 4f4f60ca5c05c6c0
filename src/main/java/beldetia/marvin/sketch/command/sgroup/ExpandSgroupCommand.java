/*
 * Expands one resolved S-group in the contained molecule, or every S-group through EXPAND_ALL when
 * nothing is pointed.
 */
package beldetia.marvin.sketch.command.sgroup;

import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

public class ExpandSgroupCommand extends AbstractSgroupCommand {

    public ExpandSgroupCommand(PointedObject pointedObject) {
        super(pointedObject, GeneralAction.EXPAND_ALL);
    }


    @Override
    void doSpecificSgroupAction(EditorContext context, Sgroup sgroup) {

        if (sgroup instanceof DataSgroup) {
            context.setDataSgroupObject(null);
        }

        // After expansion the reaction is fixed up, depending on whether automatic reaction
        // handling is enabled in the painter settings.
        SgroupUtilShadow.expandSgroup(sgroup, context.getContainedMolecule());
        ReactionEditUtils.fixReaction(context.getContainedMolecule(), context.getPainterCommon().isAutomaticReactionEnabled());
    }

}
