package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.List;

/**
 * Facade over MolEditor that gives callers access to its document, selection, painter and editing
 * operations. Every method delegates directly to the wrapped editor.
 */
public class EditorContext {

	private MolEditor editor;

	/**
	 * Package-private so that only code in this package can create a context around an editor.
	 */
	EditorContext(MolEditor editor) {
		this.editor = editor;
	}

	public MDocument getDocument() {
		return editor.getDocument();
	}

	public MSelectionDocument getSelection() {
		return editor.getSelectionDoc();
	}

	public MolPainterTransformations getTransformations() {
		return editor.getPainter().getTransformations();
	}
	
	public MolPainterCommon getPainterCommon() {
		return editor.getPainter().getCommon();
	}
	
	public Molecule getContainedMolecule() {
		return editor.getMol();
	}

	public double getStickDistance() {
		return editor.getStickdst();
	}

	public double getMergeDistance() {
		return editor.getMergedst();
	}

	public EditorInput getInputState() {
		return editor.getInputState();
	}

	/**
     * Gives back the coordinates of a two points which rounds the selection
     * from axis-aligned coordinates
     */
	public DPoint3[] getSelectionHPoints() {
		// The cached points are filled in lazily. A null first element means the cache is stale,
		// so the points are recomputed once and read again.
		DPoint3[] points = editor.getSelectionHPoints();
		if (points[0] == null) {
			editor.updateSelectionHPoints();
			points = editor.getSelectionHPoints();
		}
		return points;
	}

	/**
	 * 
	 * @return true if atoms or bonds are selected in to the current sketch,
	 *         false otherwise.
	 */
	public boolean hasSelection() {
		return editor.hasSelection();
	}

	/**
	 * 
	 * @return true if all atoms are selected
	 */
	public boolean isAllSelected() {
		return editor.isAllSelected();
	}

	/**
	 * Save the current document to the history.
	 * 
	 * @param isChemicalChange
	 *            it is true if the chemical equivalence is changed by the
	 *            change.
	 */
	public void doHistorize(boolean isChemicalChange) {
		editor.historize(isChemicalChange);
	}

	/**
	 * Keeps the misspelled name "histrorize"; it delegates to historizeWithNoMolPropertyChange.
	 */
	public void histrorizeWithNoMolPropertyChange(boolean chemistryChanged) {
		editor.historizeWithNoMolPropertyChange(chemistryChanged);
	}

	/**
	 * Reset to empty molecule but do not trigger CHEM_STRUCT_MODIFIED,
	 * MOLECULE_MODIFIED.
	 */
	public void resetEditor() {
		editor.resetEditor();
	}

	/**
	 * Sets the transform to identity
	 */
	public void setIdentityTransform() {
		editor.setIdentityTransform();
	}

	public void invokeSelectionChangedEvent() {
		editor.invokeSelectionChangedEvent();
	}

	public void clearLastSelectionToPrepareHistorizing() {
		editor.clearLastSelectionToPrepareHistorizing();
	}

	public boolean canSetAbsStereo(boolean setStereo) {
		return editor.canSetAbsStereo(setStereo);
	}

	public void invertSelection(boolean arbitrary) {
		editor.invertSelection(arbitrary);
	}

	public void clearCurrentFragment() {
		editor.clearCurrentFragment();
	}

	public boolean isEmpty() {
		return editor.isEmpty();
	}

	public SgroupPO getSgroupPO() {
		return editor.getSgroupPO();
	}

	public SgroupPO getSgroupPOfor(BondPO pointedObject) {
		return editor.getSgroupPOfor(pointedObject);
	}
	
	public void setDataSgroupObject(DataSgroup dataSgroup) {
		editor.setDataSgroupObject(dataSgroup);
	}

	public void setPointedSgroups(List<Sgroup> sgroupList) {
		editor.setPointedSgroups(sgroupList);
	}

	/**
	 * Unselects all objects and clears belonging fields.
	 */
	public void unselect() {
		editor.unselect();
	}

	public Molecule getMolSelection() {
		return editor.getMolSelection();
	}

	public PointedObject getPointedObject() {
		return editor.getPointedObject();
	}
	
	public void setPointedObject(PointedObject pointedObject) {
		editor.setPointedObject(pointedObject);
	}
	
	public List<Sgroup> getPointedSgroups() {
		return editor.getPointedSgroups();
	}
	
	public Molecule getPiece() {
		return editor.getPiece();
	}
}
