/*
 * Text box tool built on the rectangle tool: a drag creates a sized box, and a single click
 * creates an auto-sized box at that point. New boxes take the current text style and receive
 * focus. Presses over a focused or pointed text box place its cursor instead, and drags extend the
 * selection until release. selectingText links buttonDown, pointerDrag and buttonUp for that
 * selection gesture.
 */
package beldetia.marvin.sketch.tool.graphicalobject;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.modules.textstyle.TextStyle;
import beldetia.marvin.sketch.swing.modules.textstyle.TextStyleRepository;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TextBoxSM extends RectangleSM {

    private transient MTextBox textBox;
    /**
     * True from a press that placed the cursor until the matching release. Not serialized.
     */
    private boolean selectingText;

    public TextBoxSM(MolEditor editor, ToolOwner owner) {
        super(editor, owner, new MTextBox());
        textBox = (MTextBox) getMObject();
        // Setting TOption to 1 makes the inherited newRectangle flatten every created box with
        // transformTo2D.
        textBox.setTOption(1);
    }

    @Override
    protected MRectangle newRectangle() {
        MTextBox textBox = (MTextBox)super.newRectangle();
        TextStyleRepository repository = TextStyleRepository.getInstance();
        TextStyle textStyle = repository.getCurrentStyle();
        textBox.getTextDocument().setDefaultFont(textStyle.getFont());
        textBox.setColor(textStyle.getFontColor());
        textBox.setHorizontalAlignment(textStyle.getHorizontalAlignment());
        textBox.setVerticalAlignment(textStyle.getVerticalAlignment());
        return textBox;
    }

    public MTextBox getTextBox() {
        return textBox;
    }

    /** @inheritDoc */
    @Override
    public int buttonDown(boolean dblClick, int modifiers, MouseEvent ev) {
        // Presses on a text box whose text is exactly "+" do nothing and return 0.
        if(super.getPointedMObject() instanceof MTextBox
                && ((MTextBox)super.getPointedMObject()).getText().equals("+")) {
            return 0;
        }

        MolEditor med = getEditor();
        MTextBox t = med.getFocusedMTextBox();
        if(t != null) {
            DPoint3 ptr = med.getPointerPos();
            int i = t.determinePosition(ptr, false);
            if(i >= 0) {
                t.setCursorPos(i, false);
                selectingText = true;
                return 1;
            }
        }
        // Pointing at a different text box moves focus to it before placing the cursor. Otherwise
        // the press falls through to rectangle drawing.
        DPoint3 scrptrpos = med.getScreenPointerPos();
        MObject mo = findObjectAt(scrptrpos.x, scrptrpos.y, new double[1]);
        if(t!=mo && mo != null && mo instanceof MTextBox) {
            t = (MTextBox)mo;
            med.setFocus(t);
            DPoint3 ptr = med.getPointerPos();
            int i = t.determinePosition(ptr, false);
            if(i >= 0) {
                t.setCursorPos(i, false);
                selectingText = true;
                return 1;
            }
        }
        return super.buttonDown(dblClick, modifiers, ev);
    }

    /** @inheritDoc */
    @Override
    public int buttonUp(int modifiers, boolean doHist, MouseEvent ev) {
        MolEditor med = getEditor();
        MTextBox t = med.getFocusedMTextBox();
        // Ends a selection by placing the cursor with the extending flag, and clears selectingText
        // even when no position is found.
        if(t != null && selectingText) {
            DPoint3 ptr = med.getPointerPos();
            int i = t.determinePosition(ptr, false);
            selectingText = false;
            if(i >= 0) {
                t.setCursorPos(i, true);
                return 1;
            }
        }
        int ret = super.buttonUp(modifiers, doHist, ev);
        if(ret == 0) {
            MPoint p = med.getMPointerPos();
            // Release at the press point with a start corner pending: both corners are set to the
            // same point, and an auto-size box is created there.
            if(startPoint != null && clickPoint != null &&
               p.equals(clickPoint)) {
                startPoint = null;
                clickPoint = null;
                setCorners(p,p);
                t = (MTextBox) newRectangle();
                t.setAutoSize(true);
                addObject(t);
                return 2;
            }
        }
        return ret;
    }

    /** @inheritDoc */
    @Override
    public boolean pointerMove(int modifiers, MouseEvent ev) {
        // Always true, unlike the parent, which returns true only while a start corner is pending.
        return true;
    }

    /** @inheritDoc */
    @Override
    public boolean pointerDrag(int modifiers, MouseEvent ev) {
        MolEditor med = getEditor();
        MTextBox t = med.getFocusedMTextBox();
        if(t != null && selectingText) {
            DPoint3 ptr = med.getPointerPos();
            int i = t.determinePosition(ptr, true);
            if(i >= 0) {
                t.setCursorPos(i, true);
                return true;
            }
        }
        return super.pointerDrag(modifiers, ev);
    }
    
    /**
     * Focusing the new box lets the user type into it right away.
     */
    @Override
    protected void addObject(MObject o) {
        super.addObject(o);
        MolEditor med = getEditor();
        med.setFocus(o);
    }

    @Override
    public boolean isClipboardEnabled() {
        return false;
    }

    /**
     * Writes only the version byte; the text box reference and selectingText are rebuilt or reset
     * on reading.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0);
    }
    
    private void readObject(ObjectInputStream ois) throws IOException {
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
        textBox = (MTextBox)getMObject();
    }
}
