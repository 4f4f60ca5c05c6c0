/*
 * Removes one graphical object through AtomActions.removeObject, then resets the editor and
 * restores the identity transform if the document became empty. Removing a reaction sign also
 * triggers ReactionEditUtils.fixReaction with the painter's automatic-reaction setting. One
 * history step follows, flagged as not a chemical change.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.AtomActions;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MReactionSign;

public class RemoveMObjectCommand extends DefaultRunnableSketchCommand {
    
    private final MObject object;
    
    public RemoveMObjectCommand(final MObject object) {
        this.object = object;
        // Marks the removal as not a chemical change for doHistorize.
        this.isChemicalChange = false;
    }
    
    @Override
    public void execute(final EditorContext context) {
        AtomActions.removeObject(object, context);
        
        context.resetEditor();
        if (context.getDocument().isEmpty()) {
            context.setIdentityTransform();
        }
        if (object instanceof MReactionSign) { // -> sign was deleted
            ReactionEditUtils.fixReaction(context.getContainedMolecule(), context.getPainterCommon()
                    .isAutomaticReactionEnabled());
        }
        doHistorize(context);
    }
    
}
