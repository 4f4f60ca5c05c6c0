package beldetia.marvin.sketch.command.graphical.arrow;

import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;

/**
 * The command to remove an arrow from the document
 *
 */
public class RemoveArrowCommand extends DefaultRunnableSketchCommand {

    private MObject arrow;

    /**
     * Creates a RemoveArrowCommand
     */
    public RemoveArrowCommand() {
    }

    /**
     * Creates a RemoveArrowCommand
     *
     * @param arrow a presented arrow
     */
    public RemoveArrowCommand(MObject arrow) {
        this.arrow = arrow;
    }

    /** {@inheritDoc} */
    @Override
    public void execute(EditorContext context) {
        Molecule mol = context.getContainedMolecule();
        // With the no-argument constructor nothing is removed, but the reaction is still fixed and
        // history recorded.
        if (arrow != null) {
            mol.getDocument().removeObject(arrow);
        }
        // Rebuilds the reaction after the arrow is gone.
        ReactionEditUtils.fixReaction(mol, context.getPainterCommon().isAutomaticReactionEnabled());
        doHistorize(context);
    }

}
