package beldetia.marvin.sketch.command.graphical.arrow;

import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MReactionSign;

import java.awt.geom.Point2D;

/**
 * The command to add reaction plus sign to the document
 *
 */
public class AddReactionPlusCommand extends DefaultRunnableSketchCommand {

    private Point2D whereTo;

    /**
     * Creates an AddReactionPlusCommand
     *
     * @param whereTo where the reaction plus sign is to be placed
     */
    public AddReactionPlusCommand(Point2D whereTo) {
        this.whereTo = whereTo;
    }

    /** {@inheritDoc} */
    @Override
    public void execute(EditorContext context) {
        // The point is in screen coordinates; it is turned back into molecule coordinates before
        // the sign is placed.
        DPoint3 atomicWhereTo = context.getTransformations().invTransform(whereTo);
        Molecule mol = context.getContainedMolecule();
        mol.getDocument().addObject(new MReactionSign(atomicWhereTo));
        // Rebuilds the reaction so the new plus sign is taken into account.
        ReactionEditUtils.fixReaction(mol, context.getPainterCommon().isAutomaticReactionEnabled());
        doHistorize(context);
    }

}
