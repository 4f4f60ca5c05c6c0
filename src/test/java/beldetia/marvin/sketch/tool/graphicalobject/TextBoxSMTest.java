package beldetia.marvin.sketch.tool.graphicalobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MTextBox;

import org.junit.Test;

/**
 * The text box tool: text selection in the focused box and rectangle drawing outside it.
 */
public class TextBoxSMTest {

    private static DPoint3 moveTo(MolEditor ed, double x, double y) {
        ed.getInputState().setPointerLocation(new DPoint3(x, y, 0));
        return ed.getPointerPos();
    }

    @Test
    public void releaseOutsideBoxEndsTextSelection() {
        Molecule m = new Molecule();
        new MDocument(m);
        MolEditor ed = new MolEditor(new MolPainter(new MolPainterCommon()));
        ed.setMol(m);
        MTextBox box = new MTextBox();
        box.setCorners(new MPoint(moveTo(ed, 50, 50)), new MPoint(moveTo(ed, 150, 150)));
        box.setText("Hello");
        ed.getDocument().addObject(box);
        ed.setFocus(box);
        TextBoxSM sm = new TextBoxSM(ed, null);

        // press inside the focused box, drag out and release outside it
        moveTo(ed, 100, 100);
        assertEquals(1, sm.buttonDown(false, 0, null));
        moveTo(ed, 400, 400);
        sm.pointerDrag(0, null);
        sm.buttonUp(0, true, null);

        // the cursor goes to the start of the text, then a drag outside the box draws a
        // rectangle and selects no text
        box.setCursorPos(0, false);
        moveTo(ed, 500, 500);
        sm.buttonDown(false, 0, null);
        moveTo(ed, 600, 600);
        sm.pointerDrag(0, null);
        assertFalse(box.hasSelection());
    }
}
