package beldetia.marvin.sketch.command.analysis;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.swing.actions.graphics.InsertAnalysisBoxAction;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.graphics.MAnalysisBox;

import java.util.List;

/**
 * Places analysis boxes: one for the selected part, or one for each reactant and product of a
 * reaction, or one for the structure. A box of a selection is made of a copy of it and so does
 * not follow later changes; the action warns the user about that. The insert action is disabled
 * while the document has boxes.
 */
public class PlaceAnalysisBoxCommand extends AbstractAnalysisBoxCommand {

    private final InsertAnalysisBoxAction action;

    public PlaceAnalysisBoxCommand(String termSettings, InsertAnalysisBoxAction action) {
        super(termSettings, action);
        this.action = action;
    }

    @Override
    public void execute(EditorContext context) {
        // Read before any box is added, so the warning matches the selection the boxes were made
        // from.
        boolean fromSelection = MoleculeRelatedUtilities.hasSelection(context.getDocument());
        List<MAnalysisBox> boxes = addBoxes(context);
        for (MAnalysisBox box : boxes) {
            updateContentAndPosition(box);
        }
        // When no box was made, the action stays enabled and the user gets no warning.
        if (!boxes.isEmpty()) {
            enableAction(false);
            if (fromSelection) {
                action.warnUser();
            }
        }
        // A history record is made even when no box was added.
        doHistorize(context);
    }
}
