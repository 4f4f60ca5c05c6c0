/*
 * Adds the arrow drawn with the arrow tool to the edited document as a polyline, then refits the
 * reaction to the document and records the change in history.
 */
package beldetia.marvin.sketch.command.graphical.arrow;

import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentation;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MPolyline;

/**
 * The command to add arrow to the document
 *
 */
public class AddArrowCommand extends DefaultRunnableSketchCommand {

    private ArrowRepresentation arrowRepresentation;

    /**
     * Creates an AddArrowCommand
     *
     * @param arrowRepresentation the arrow representation as defined by the arrow tool
     */
    public AddArrowCommand(ArrowRepresentation arrowRepresentation) {
        this.arrowRepresentation = arrowRepresentation;
    }

    /** {@inheritDoc} */
    @Override
    public void execute(EditorContext context) {
        // An undefined arrow ends the command early, so nothing is added, refitted or historized.
        if (!arrowRepresentation.isDefined()){
            return;
        }

        // The context's transformations map the tool's geometry into the document's coordinates.
        MPolyline arrow = (MPolyline) arrowRepresentation.getMObject(context.getTransformations());

        Molecule mol = context.getContainedMolecule();
        if (arrow != null) {
            mol.getDocument().addObject(arrow);
        }
        // Refitting runs even when no object was added.
        ReactionEditUtils.fixReaction(mol, context.getPainterCommon().isAutomaticReactionEnabled());
        doHistorize(context);
    }

}
