/*
 * Keeps a bounded undo/redo list of editor documents together with the view state recorded for
 * each: corner, scale, auto-hydrogenize mode, scroll bars, zoom selection and rotation. All arrays
 * share one index, the cursor molHistCur; historize writes after the cursor and cuts off the redo
 * branch, and when the arrays are full it shifts out the oldest entry. back, forward and
 * forwardWith move the cursor and return cloneDocument() results, while the setters overwrite the
 * current slot's view state. Cursor changes notify listeners with "undoEnabled" and "redoEnabled"
 * events.
 */
package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;

import java.awt.Point;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Class for the undo/redo.
 */

public class History implements Serializable {

	/**
	 * Parallel arrays indexed by the same history position; each slot holds a document and the
	 * view state recorded with it.
	 */
	private MDocument[] molHist;
	private Point[] cornerHist;
	private double[] scaleHist;
	private int[] autoHydrogenizeHist;
	/**
	 * Each row holds xmin, xmax, ymin and ymax in that order, as written by setScrollBarHist.
	 */
	private int[][] scrollBarHist;
	private boolean[] selectionToZoomHist;	
	private MoleculeGraph[][] molgToZoomHist;
	private CTransform3D[] rotateMatrHist;
	
	/**
	 * Always equal to the arrays' length; only the constructor and setCapacity set it.
	 */
	private int molHistLen;
	private int molHistCur;  // array position of the current document
	private int molHistMax;  // farthest forward molecule pointer
	/**
	 * Once set it stays true, so hasChanged keeps reporting a change.
	 */
	private boolean historyOverflow = false;

	private PropertyChangeSupport changeSupport;

	public History() {
		molHistLen = 100;
		// A cursor and maximum of -1 mean nothing is stored yet.
		molHistMax = -1;
		molHistCur = -1;
		molHist = new MDocument[molHistLen];
		cornerHist = new Point[molHistLen];
		scaleHist = new double[molHistLen];
		autoHydrogenizeHist = new int[molHistLen];
		scrollBarHist = new int[molHistLen][4];
		selectionToZoomHist = new boolean[molHistLen];
		molgToZoomHist = new MoleculeGraph[molHistLen][];
		rotateMatrHist = new CTransform3D[molHistLen];
		
	}
	
	/**
	 * The support object is created on the first listener, so changed() does nothing until then.
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
		if (changeSupport == null) {
			changeSupport = new SwingPropertyChangeSupport(this);
		}
		changeSupport.addPropertyChangeListener(l);
	}
	
	public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
		if (changeSupport == null) {
			return;
		}
		changeSupport.removePropertyChangeListener(l);
	}
	
	private void changed() {
		if (changeSupport == null) {
			return;
		}
		// A null old value makes both events fire on every call, even when the flags did not
		// change.
		changeSupport.firePropertyChange("undoEnabled", null, isUndoable());
		changeSupport.firePropertyChange("redoEnabled", null, isRedoable());
	}
	
	public int getCapacity() {
		return molHistLen;
	}

	/**
	 * Replaces every array, discarding all stored entries and resetting the cursor to -1, so
	 * listeners learn that undo and redo are both off.
	 */
	public void setCapacity(int capacity) {
		molHistLen = capacity;
		molHistMax = -1;
		molHistCur = -1;
		molHist = new MDocument[capacity];
		cornerHist = new Point[capacity];
		scaleHist = new double[capacity];
		autoHydrogenizeHist = new int[capacity];
		scrollBarHist = new int[capacity][4];
		selectionToZoomHist = new boolean[capacity];
		molgToZoomHist = new MoleculeGraph[capacity][];
		rotateMatrHist = new CTransform3D[capacity];
		changed();
	}

	public void clear() {
		setCapacity(getCapacity());
	}

	public boolean isEmpty() {
		// True only when the cursor sits on the first entry; with nothing stored (-1) it is false.
		return molHistCur == 0;
	}
	
	public boolean hasChanged() {
		// With capacity 1 the cursor never leaves 0, so only the overflow flag reports later
		// historize calls.
		return molHistCur > 0 || historyOverflow;
	}

	public boolean isUndoable() {
	    
		return molHistCur > 0;
	}
	
	public synchronized boolean isRedoable() {
		return molHistCur < molHistMax;
	}
	
	/**
	 * Callers must check isUndoable first: with the cursor at 0 the pre-decrement indexes -1 and
	 * throws ArrayIndexOutOfBoundsException; the result is the entry's cloneDocument(), not the
	 * stored instance.
	 */
	MDocument back() {
		MDocument m = (molHist.length != 0) ? molHist[--molHistCur]
				.cloneDocument() : null;
		changed();
		return m;
	}

	/**
	 * Requires isRedoable; otherwise the cursor steps past molHistMax onto a leftover or null
	 * slot.
	 */
	MDocument forward() {
		MDocument m = (molHist.length != 0) ? molHist[++molHistCur]
				.cloneDocument() : null;
		changed();
		return m;
	}

	/**
	 * forwards the history pointer with the specified delta
	 * 
	 * @param delta
	 * @return the selected document
	 */
	MDocument forwardWith(int delta) {
		if (molHist.length == 0) {
			molHistCur = -1;
			molHistMax = -1;
			changed();
			return null;
		}
		// For example with cursor 3 and maximum 5, delta 2 lands on entry 5, while delta 3 returns
		// null and leaves the cursor unchanged without notifying listeners.
		int size = molHist.length;
		// The move is limited by both the array size and molHistMax, so it never steps past the
		// last stored entry.
		if (molHistCur < size - delta && molHistCur + delta <= molHistMax) {
			molHistCur += delta;
			changed();
			return molHist[molHistCur].cloneDocument();
		}
		return null;
	}
	
	/**
	 * Adds one item to the history array
	 * @param doc
	 * @param corner
	 * @param autoHydrogenize
	 * @param scale
	 * @param rotationMatrix
	 */
	void historize(MDocument doc, Point corner, int autoHydrogenize, double scale, CTransform3D rotationMatrix) {
		if (molHist.length == 0) {
			molHistCur = -1;
			molHistMax = -1;
			changed();
			return;
		}
		// Only entries after the first are collapsed: with cursor 4 and both entry 4 and doc
		// holding no structures or NoStructure objects, the cursor drops to 3 so the write below
		// replaces entry 4 instead of adding a second empty one.
		if (molHistCur > 0)
			// avoid redundant historization of empty documents
			if (molHist[molHistCur].isEmpty()
					&& NoStructure.getAllFromDocument(molHist[molHistCur])
							.isEmpty() && doc.isEmpty()
					&& NoStructure.getAllFromDocument(doc).isEmpty())
				// => the prev molecule stored is empty and the current working
				// molecule is also empty
				molHistCur--;
		int size = molHist.length;
		// With room left, the new entry goes right after the cursor, overwriting any redo entry
		// there.
		if (molHistCur < size - 1) {
			molHist[++molHistCur] = doc.cloneDocument();
			cornerHist[molHistCur] = corner;
			scaleHist[molHistCur] = scale;
			autoHydrogenizeHist[molHistCur] = autoHydrogenize;
			rotateMatrHist[molHistCur] = rotationMatrix;
		} else {
			// When full, every array shifts left by one, dropping entry 0, and the new entry takes
			// the last slot while the cursor stays on it; with 100 slots, old entry 1 becomes
			// entry 0.
			System.arraycopy(molHist, 1, molHist, 0, size - 1);
			molHist[size - 1] = doc.cloneDocument();

			System.arraycopy(cornerHist, 1, cornerHist, 0, size - 1);
			cornerHist[size - 1] = corner;

			System.arraycopy(scaleHist, 1, scaleHist, 0, size - 1);
			scaleHist[size - 1] = scale;

			System.arraycopy(autoHydrogenizeHist, 1, autoHydrogenizeHist, 0,
					size - 1);
			autoHydrogenizeHist[size - 1] = autoHydrogenize;

			System.arraycopy(rotateMatrHist, 1, rotateMatrHist,
					0, size - 1);
			rotateMatrHist[size - 1] = rotationMatrix;
			
			historyOverflow = true;
		}
		// Setting the maximum to the cursor discards the redo branch.
		molHistMax = molHistCur;
		changed();
	}

	/**
	 * removes the last item from the history
	 *
	 */
	void unhistorize() {
		// The cursor moves back without lowering molHistMax, so the removed entry becomes
		// reachable again through redo; entry 0 is never removed.
		if (molHistCur > 0) {
			molHistCur--;
			changed();
		}
	}

	/**
	 * Gets the document which is delta steps in the past
	 * 
	 * @param delta
	 * @return the document
	 */
	MDocument getPreviousDocument(int delta) {
		// Returns the stored instance, not a clone, or null when fewer than delta entries precede
		// the cursor; delta 0 gives the current entry.
		return (molHist.length == 0) || (molHistCur < delta) ? null
				: molHist[molHistCur - delta];
	}

	public MDocument getDocument() {
		return molHist.length == 0 || molHistCur < 0 ? null
				: molHist[molHistCur];
	}

	Molecule getMolecule() {
		MDocument doc = getDocument();
		// The main graph is cast to Molecule, so a document whose main graph is another
		// MoleculeGraph type throws ClassCastException.
		return doc != null ? (Molecule)doc.getMainMoleculeGraph() : null;
	}

	Point getCorner() {
		if (molHistCur < 0) {
			return null;
		}

		return cornerHist[molHistCur];
	}

	void setCorner(Point corner) {
		if (molHistCur < 0) {
			return;
		}

		cornerHist[molHistCur] = corner;
	}

	/**
	 * Returns the stored row itself, so writes to it change the history.
	 */
	int[] getScrollBarHist() {
		if (molHistCur < 0) {
			return null;
		}

		return scrollBarHist[molHistCur];
	}

	/**
	 * Overwrites the four bounds of the current entry; does nothing before the first historize.
	 */
	void setScrollBarHist(int xmin, int xmax, int ymin, int ymax) {
		if (molHistCur < 0) {
			return;
		}

		int size = molHist.length;
		if (molHistCur < size) {
			scrollBarHist[molHistCur][0] = xmin;
			scrollBarHist[molHistCur][1] = xmax;
			scrollBarHist[molHistCur][2] = ymin;
			scrollBarHist[molHistCur][3] = ymax;
		} else {
			System.arraycopy(scrollBarHist, 1, scrollBarHist, 0, size - 1);
			scrollBarHist[size - 1][0] = xmin;
			scrollBarHist[size - 1][1] = xmax;
			scrollBarHist[size - 1][2] = ymin;
			scrollBarHist[size - 1][3] = ymax;
			historyOverflow = true;
		}
	}

	double getScale() {
		if (molHistCur < 0) {
			// 0 stands for no stored entry.
			return 0;
		}

		return scaleHist[molHistCur];
	}

	void setScale(double scale) {
		if (molHistCur < 0) {
			return;
		}

		int size = molHist.length;
		if (molHistCur < size) {
			scaleHist[molHistCur] = scale;
		} else {
			System.arraycopy(scaleHist, 1, scaleHist, 0, size - 1);
			scaleHist[size - 1] = scale;
			historyOverflow = true;
		}
	}

	int getAutoHydrogenize() {
		// Unlike the other getters this has no guard, so calling it before the first historize
		// indexes -1 and throws.
		return autoHydrogenizeHist[molHistCur];
	}

	void setAutoHydrogenize(int autoHydrogenize) {
		autoHydrogenizeHist[molHistCur] = autoHydrogenize;
	}

	boolean getSelectionToZoom() {
		if (molHistCur < 0) {
			return false;
		}

		return selectionToZoomHist[molHistCur];
	}

	void setSelectionToZoom(boolean zoomSelMol) {
		if (molHistCur < 0) {
			return;
		}

		int size = molHist.length;
		if (molHistCur < size) {
			selectionToZoomHist[molHistCur] = zoomSelMol;
		} else {
			System.arraycopy(selectionToZoomHist, 1, selectionToZoomHist, 0,
					size - 1);
			selectionToZoomHist[size - 1] = zoomSelMol;
			historyOverflow = true;
		}
	}

	/**
	 * Returns the stored array itself, or null when nothing is stored or no graphs were set.
	 */
	MoleculeGraph[] getMolGraphToZoom() {
		if (molHistCur < 0) {
			return null;
		}

		return molgToZoomHist[molHistCur];
	}

	void setMolGraphToZoom(MoleculeGraph[] molGraphToZoom) {
		if (molHistCur < 0) {
			return;
		}

		int size = molHist.length;
		if (molHistCur < size) {
			molgToZoomHist[molHistCur] = molGraphToZoom;
		} else {
			System
					.arraycopy(molgToZoomHist, 1, molgToZoomHist, 0, size - 1);
			molgToZoomHist[size - 1] = molGraphToZoom;
			historyOverflow = true;
		}
	}
	
	CTransform3D getRotationMatrix() {
		if (molHistCur < 0) {
			return null;
		}

		return rotateMatrHist[molHistCur];
	}

}
