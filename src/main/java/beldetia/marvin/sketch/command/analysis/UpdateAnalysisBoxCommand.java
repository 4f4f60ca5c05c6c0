/*
 * Keeps the document's analysis boxes in step with the current molecules, and does nothing while
 * the document has no boxes but has molecules. Boxes whose molecule id matches a current molecule
 * are refreshed. Boxes with no match are removed. Current molecules left unmatched get new boxes
 * that are filled and positioned.
 */
package beldetia.marvin.sketch.command.analysis;

import beldetia.marvin.paint.NonVisiblePropertyKey;
import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MAnalysisBox;

import java.util.List;

/**
 * Specific implementation of RunnableSketchCommand,
 * which specifies how the analysis boxes has to be updated
 * when the document changes.
 *
 */
public class UpdateAnalysisBoxCommand extends AbstractAnalysisBoxCommand {

	public UpdateAnalysisBoxCommand(String termSettings) {
		// No action is attached, so the action-related methods of the base class are not usable on
		// this command.
		super(termSettings, null);
	}
	
	@Override
	public void execute(EditorContext context) {
		if (context == null) {
			return;
		}
		List<Molecule> molecules = getMolecules(context);
		MDocument doc = context.getDocument();
		List<MAnalysisBox> boxes = getBoxes(doc);
		// Boxes are only maintained once at least one exists; this command never creates the first
		// box.
		if (!molecules.isEmpty() && boxes.isEmpty()) {
			return;
		}
		for (MAnalysisBox box : boxes) {
			boolean found = findMolecule(box, molecules);
			if (found) {
				// Molecules still in the list after this loop are the ones that get new boxes
				// below.
				molecules.remove(box.getMolecule());
				updateContent(box);
				continue;
			}
			// A box whose molecule matches no current molecule is removed. If there are no
			// molecules at all, every existing box is removed.
			doc.removeObject(box);
		}
		if (molecules.isEmpty()) {
			return;
		}
		for (Molecule m : molecules) {
			MAnalysisBox b = addBox(m, doc);
			updateContentAndPosition(b);
		}
	}
	
	private boolean findMolecule(MAnalysisBox box, List<Molecule> molecules) {
		return findMolecule(box.getMolecule(), molecules);
	}
	
	private boolean findMolecule(Molecule m, List<Molecule> molecules) {
		for (Molecule src : molecules) {
			if (equalsId(m, src)) {
				return true;
			}
		}
		return false;
		
	}
	
	private boolean equalsId(Molecule target, Molecule src) {
		String targetId = getId(target);
		// A molecule without an id never matches, so its box counts as stale.
		return targetId != null && targetId.equals(getId(src));
	}

	private String getId(Molecule m) {
		return (String) m.getPropertyObject(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_MOLECULE_ID.toString());
	}

}
