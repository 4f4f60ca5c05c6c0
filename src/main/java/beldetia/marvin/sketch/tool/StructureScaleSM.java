package beldetia.marvin.sketch.tool;

import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MSelectionDocument;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

/**
 * Scales the selected structure.
 */
public class StructureScaleSM extends AbstractSelectSM {

	/**
	 * Corner indices into the array of screen selection points; each corner's opposite is its
	 * index plus 2, modulo 4.
	 */
	private static final int rightTopCorner = 2,
			leftBottomCorner = 0, leftTopCorner = 1, rightBottomCorner = 3;

	/**
	 * Once the bond length is below this value, the selection may not shrink any further.
	 */
	private static final double minimum_bond_length = 0.3d;

	private static final long serialVersionUID = -5812587422334679984L;

	private static final char PERCENT_CHAR = '%';

	private MSelectionDocument selDoc = null;

	private EditorTool parentTool = null;

	private Cursor cursor;

	private DPoint3[] selectionHStartPs;

	private int actualCornerInd, scaleOrigoInd;

	private double startScale, scaleFact, startDx, startDy;

	private transient Cursor prevCursor;

	/**
	 * Creates a new instance of <code>StructureScaleSM</code>.
	 * 
	 * @param parentTool
	 *            the <code>SelectionTool</code>
	 * @param editor the <code>MolEditor</code>
	 * @param selDocument the selection document to scale
	 */
	public StructureScaleSM(EditorTool parentTool, MolEditor editor,
			MSelectionDocument selDocument) {
		super(editor, parentTool.getOwner());
		this.selDoc = selDocument;
		this.parentTool = parentTool;
	}

	/**
	 * Return true if this <tt>EditorTool</tt> equals with <tt>o</tt>.
	 * 
	 * @return true if this <tt>EditorTool</tt> is of the same class as the argument
	 */
	public boolean containedObjectEquals(EditorTool o) {
		return o != null ? o.getClass() == this.getClass() : false;
	}

	/**
	 * Stores the starting selection corners and scale, and determines the
	 * corner used as the origin of scaling.
	 */
	public int buttonDown(boolean dblClick, int mod, MouseEvent ev) {
		final MolEditor med = getEditor();
		selectionHStartPs = med.getScreenSelectionHPoints();
		startDx = selectionHStartPs[rightBottomCorner].x
				- selectionHStartPs[leftBottomCorner].x;
		startDy = selectionHStartPs[leftBottomCorner].y
				- selectionHStartPs[leftTopCorner].y;
		startScale = selDoc.getMainMoleculeGraph().bondlength();
		// the origin is the corner opposite to the dragged one
		scaleOrigoInd = actualCornerInd + 2;
		if (actualCornerInd == rightTopCorner
				|| actualCornerInd == rightBottomCorner) {
			scaleOrigoInd -= 4;
		}
		// Falls back to 1 when actualCornerInd is out of range, for example -1 from the last
		// pointer move.
		scaleOrigoInd = (scaleOrigoInd >= 0 && scaleOrigoInd < 4) ? scaleOrigoInd
				: 1;
		return 0;
	}

	/**
	 * Decides whether to add the structure to the History panel (Undo/Redo)
	 */
	public int buttonUp(int mod, boolean doHist, MouseEvent ev) {
		// History is recorded only when the dragged corner actually moved and doHist is set.
		if (selectionHStartPs[actualCornerInd].distance2D(getEditor()
				.getScreenSelectionHPoints()[actualCornerInd]) > 0 && doHist) {
			getEditor().historize(false);
		}
		return 0;
	}

	/**
	 * Changes cursor on move.
	 * 
	 * @param mod
	 *            the modifier
	 * @param ev
	 *            the <code>MouseEvent</code>
	 */
	public boolean pointerMove(int mod, MouseEvent ev) {
		MolEditor med = getEditor();
		if (ev == null) {
			return false;
		}
		Component component = ev.getComponent();
		if ((actualCornerInd = med.findSelectionHPointsAt(med
				.getScreenPointerPos())) != -1) {
			if (actualCornerInd == rightTopCorner
					|| actualCornerInd == leftBottomCorner) {
				cursor = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
			} else if (actualCornerInd == leftTopCorner
					|| actualCornerInd == rightBottomCorner) {
				cursor = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
			}
			// Saves the cursor in use before this tool's first change, so leaving the corner can
			// restore it.
			if (prevCursor == null) {
				prevCursor = component.getCursor();
			}
			component.setCursor(cursor);
		} else {
			// Leaving every corner hands control back to the parent tool and restores the cursor
			// that was saved.
			getOwner().setTool(parentTool, false, false);
			component.setCursor(prevCursor);
		}
		return true;
	}

	/**
	 * Scales the selection according to the pointer position.
	 * 
	 * @param mod
	 *            the modifier
	 * @param ev
	 *            the <code>MouseEvent</code>
	 */
	public boolean pointerDrag(int mod, MouseEvent ev) {
		double scale;
		if (ev != null) {
			ev.getComponent().setCursor(cursor);
		}
		scale = getScaleFactor(getEditor().getScreenSelectionHPoints());
		// Nothing is scaled for an empty selection or for a lone atom with no other objects.
		if (selDoc == null
				|| selDoc.isEmpty()
				|| (MoleculeDrawingUtil.isAtom(selDoc.getMainMoleculeGraph()) && selDoc
						.getObjectCount() == 1)) {
			return false;
		}
		// A scale close to 0 is refused; it would collapse the selection onto its origin.
		// calculateScaleByPointerMove also returns 0 exactly to block further shrinking.
		if (Math.abs(scale) < 0.00000001d) {
			return false;
		}
		DPoint3[] cornerPs = getEditor().getScreenSelectionHPoints();
		// Scales about the current opposite corner, then moves that origin to where it was at
		// buttonDown, so the corner stays still during the drag.
		scaleDocument(scale, cornerPs[scaleOrigoInd],
				selectionHStartPs[scaleOrigoInd]);
		getEditor().updateSelectionHPoints();
		scaleFact = selDoc.getMainMoleculeGraph().bondlength();
		return true;
	}

	/**
	 * Calculates scale factor according to the screen position of
	 * Pointer position. Before doing calculation the screen position of pointer
	 * transformed into atomic coordinate system.
	 * 
	 * @return scale factor
	 */
	private double getScaleFactor(DPoint3[] cornerPs) {
		// Clones the position, because the transform below changes the point in place.
		DPoint3 mouseP = getEditor().getScreenPointerPos().clone();
		getEditor().getPainter().getTransformations().transform(mouseP);
		DPoint3 prevP = cornerPs[actualCornerInd];
		DPoint3 mouseMovement = calculateMouseMovement(mouseP, prevP);
		DPoint3 rectangelSize = calcualteRecatngleSize(cornerPs);
		double bondl = calculateMedianBondLength(rectangelSize);
		double scale;
		// Uses the axis with the larger movement. It falls back to the other axis when the
		// starting width or height is still within 0.01 of the current one, that is, when the size
		// along that axis has not changed.
		if ((mouseMovement.x > mouseMovement.y)
				|| Math.abs(this.startDy - rectangelSize.y) < 0.01d) {
			if (Math.abs(this.startDx - rectangelSize.x) > 0.01d) {
				scale = calculateScaleByPointerMove(rectangelSize.x,
						mouseMovement.x, bondl);
			} else {
				scale = calculateScaleByPointerMove(rectangelSize.y,
						mouseMovement.y, bondl);
			}
		} else {
			scale = calculateScaleByPointerMove(rectangelSize.y,
					mouseMovement.y, bondl);
		}
		return scale;
	}

	private double calculateMedianBondLength(DPoint3 rectangelSize) {
		int bondCount = selDoc.getMainMoleculeGraph().getBondCount();
		double bondl = selDoc.getMainMoleculeGraph().bondlength();
		if (bondCount == 0) {
			// A selection with no bonds uses a tenth of the larger side as its bond length; for
			// example, a 40 by 20 box gives 4.
			bondl = Math.max(rectangelSize.x, rectangelSize.y) / 10d;
		}
		return bondl;
	}

	private DPoint3 calcualteRecatngleSize(DPoint3[] cornerPs) {
		double dx = cornerPs[rightTopCorner].x - cornerPs[leftTopCorner].x;
		double dy = cornerPs[leftBottomCorner].y - cornerPs[leftTopCorner].y;
		return new DPoint3(dx, dy, 0.0d);
	}

	private DPoint3 calculateMouseMovement(DPoint3 mouseP, DPoint3 prevP) {
		double mouseMoveX = prevP.x - mouseP.x;
		double mouseMoveY = prevP.y - mouseP.y;
		if (actualCornerInd == rightBottomCorner
				|| actualCornerInd == leftBottomCorner) {
			// Mirrors the movement by corner so that dragging outward is always positive and
			// enlarges the selection.
			mouseMoveY = -mouseMoveY;
		}
		if ((actualCornerInd == rightTopCorner)
				|| actualCornerInd == rightBottomCorner) {
			mouseMoveX = -mouseMoveX;
		}
		return new DPoint3(mouseMoveX, mouseMoveY, 0.0d);
	}

	private double calculateScaleByPointerMove(double cornerCord, double pointerCord,
			double bondl) {
		if (bondl < minimum_bond_length && pointerCord < 0) {
			return 0.0;
		}
		// The new size over the old size; for example, a width of 100 dragged out by 20 gives 1.2.
		// This divides by zero if cornerCord is 0.
		return ((cornerCord + pointerCord) / cornerCord);
	}

	private void scaleDocument(double scale, DPoint3 actualSOrigo,
			DPoint3 originalSOrigo) {
		// Order matters: move the origin to zero, scale, then move it back. Scaling first would
		// also scale the origin's offset.
		moveToOrigo(actualSOrigo);
		applyScale(scale);
		moveToPositin(originalSOrigo);
	}

	private void moveToPositin(DPoint3 originalSOrigo) {
		DPoint3 atomicOrigo = new DPoint3(originalSOrigo);
		getEditor().getPainter().getTransformations().invTransform(atomicOrigo);
		CTransform3D t = new CTransform3D();
		t.setTranslation(atomicOrigo);
		selDoc.transform(t);
	}

	private void applyScale(double scale) {
		CTransform3D ts = new CTransform3D();
		ts.setScale(scale);
		selDoc.transform(ts);
	}

	private void moveToOrigo(DPoint3 actualSOrigo) {
		DPoint3 atomicOrigo = new DPoint3(actualSOrigo);
		getEditor().getPainter().getTransformations().invTransform(atomicOrigo);
		CTransform3D t = new CTransform3D();
		// Negates x, y and z, moving the origin to zero.
		t.setTranslation(new DPoint3(-atomicOrigo.x, -atomicOrigo.y, -atomicOrigo.z));
		selDoc.transform(t);
	}

	/**
	 * Paints the scale factor to the tool display.
	 * 
	 * @param g
	 *            The <code>Graphics</code> instance to paint with.
	 * @param p
	 *            <code>DPoint3</code> instance the label is painted at.
	 */
	public void paintScaleFactor(Graphics2D g, DPoint3 p) {
		if (selDoc == null) {
			return;
		}
		if (selDoc.isEmpty()) {
			return;
		}
		if (selDoc.getMainMoleculeGraph().getBondCount() > 0) {
			// Example: a scaleFact of 1.5 against a startScale of 1.2 gives 125.0%. The value is
			// rounded to one decimal place.
			double scalePercent = 100.0d * scaleFact / startScale;
			double trimPercent = Math.round(scalePercent * 10d);
			StringBuilder sbuf = new StringBuilder();
			sbuf.append(String.valueOf(trimPercent / 10d));
			sbuf.append(PERCENT_CHAR);
			g.drawString(sbuf.toString(), (float) p.x, (float) p.y);
		}
	}

	public boolean isSelector() {
		return true;
	}

	protected void beginSelection() {}

	protected boolean isSelecting() {
		return false;
	}
}
