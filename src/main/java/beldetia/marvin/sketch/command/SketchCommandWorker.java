/*
 * Collects deferred requests to a sketch panel and applies them in one pass. Each setter only
 * raises a flag and, where needed, stores the value. The later run call then replays every raised
 * flag against a panel and its editor in a fixed order. Flags are never cleared, so a second run
 * repeats the same requests. The fire-change-event flag is never applied by run. It is only
 * reported through isFireChangeEvent.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

import java.io.File;

public class SketchCommandWorker {

    /**
     * Each boolean ending in State records that the matching request was made. It is separate from
     * the stored value, so a null molecule or file, a zero dimension or a false scrollbar setting
     * can still be requested.
     */
    private boolean scrollPosState = false;
    private boolean resetToolState = false;
    private boolean documentEditedState = false;
    private boolean statusbarUpdateState = false;
    
    private boolean moleculeToSetState = false;
    private Molecule moleculeToSet;

    private boolean cleanDimToSetState = false;
    private int cleanDimToSet;
    
    private boolean setToAlignNameTextBoxState = false;
	
    private boolean setValenceCheckState = false;
    private Molecule moleculeForValenceCheck;
	
    private boolean enableScrollbarsState = false;
    private boolean enableScrollbars;

    private boolean setFileState = false;
    private File fileToSet;
	
    private boolean setSelectionModeState = false;
    private int selectionMode;
	
    private boolean resetCanvasState = false;
	
    private boolean setFireChangeEventState = false;

    public void setMolecule(Molecule mol) {
        this.moleculeToSet = mol;
        this.moleculeToSetState = true;
    }
    
    public void resetTool() {
        this.resetToolState = true;
    }
	
    public void setDocumentEdited() {
        this.documentEditedState = true;
    }
    
    public void setScrollPosition() {
        this.scrollPosState = true;
    }

    public void setCleanDim(int dim) {
        this.cleanDimToSetState = true;
        this.cleanDimToSet = dim;
    }
	
    public void setToAlignNameTextBox() {
        this.setToAlignNameTextBoxState = true;
    }

    public void setStatusbarUpdate() {
        this.statusbarUpdateState = true;
    }
	
    public void setValenceCheck(Molecule mol) {
        this.setValenceCheckState = true;
        this.moleculeForValenceCheck = mol;
    }
	
    public void enableScrollbars(boolean enable) {
        this.enableScrollbarsState = true;
        this.enableScrollbars = enable;
    }
    
    public void setFile(File file) {
        this.setFileState = true;
        this.fileToSet = file;
    }
	
    public void setSelectionMode(int selectionMode) {
        this.setSelectionModeState = true;
        this.selectionMode = selectionMode;
    }
	
    public void resetCanvas() {
        this.resetCanvasState = true;
    }
    
    public void setFireChangeEvent() {
        this.setFireChangeEventState = true;
    }

    /**
     * Applies the requests in this order: clean dimension, molecule, tool reset, edited mark,
     * scroll position, name text box alignment, status bar, valence check, scrollbars, file,
     * selection mode, canvas reset. Requests that were not raised are skipped.
     */
    public void run(SketchPanel panel) {
        MolEditor editor = panel.getEditor();
		
        if (cleanDimToSetState) {
            panel.setCleanDim(cleanDimToSet);
        }
		
        // The molecule is set before the scroll position is worked out, so the selection test
        // further down sees the new molecule.
        if (moleculeToSetState) {
            editor.setMol(moleculeToSet);
        }
		
        if(resetToolState) {
            panel.resetCurrentTool();
        }

        if (documentEditedState) {
            editor.setDocumentEdited();
        }
		
        if (scrollPosState) {
            // Scroll positioning is enabled only for a partial selection. For example, with 3 of 5
            // atoms selected this gives true, and with all 5 selected or none selected it gives
            // false.
            boolean scrollPos = editor.hasSelection() && !editor.isAllSelected();
            panel.setScrlpos(scrollPos);
        }
		
        if (setToAlignNameTextBoxState) {
            panel.getEditor().getPainter().setToAlignNameTextBox();
        }
		
        if(statusbarUpdateState) {
            panel.updateStatusBarConditionally();
        }
		
        if (setValenceCheckState) {
            panel.setValenceCheckOptions(moleculeForValenceCheck);
        }
		
        if (enableScrollbarsState) {
            panel.enableScrollbars(enableScrollbars);
        }
		
        if (setFileState) {
            panel.setFile(fileToSet);
        }
		
        if (setSelectionModeState) {
            panel.doSetSelectionMove(selectionMode);
        }
		
        if (resetCanvasState) {
            panel.resetCanvas();
        }
		
    }

    /**
     * The flag is only read by callers; run does not act on it.
     */
    public boolean isFireChangeEvent() {
        return setFireChangeEventState;
    }
}
