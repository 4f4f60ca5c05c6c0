package beldetia.marvin.common.swing;

import static org.junit.Assert.assertEquals;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

public class MolCanvasTest {

    /**
     * One canvas is shared by every test, so each test sets what it reads. getPainter throws, so
     * any call here that reaches painting fails the test.
     */
    private static final MolCanvas CANVAS = new MolCanvas() {
        private static final long serialVersionUID = 1L;
        @Override
        public MolPainter getPainter() {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * A single-click press at (x, y). Both the modifier mask and the button number are passed,
     * because the canvas is checked against both.
     */
    private static MouseEvent press(int x, int y, int mods, int button) {
        return new MouseEvent(CANVAS, MouseEvent.MOUSE_PRESSED, 0, mods, x, y, 1, false, button);
    }

    @Test
    public void dragModeFollowsButtonAndModifiers() {
        CANVAS.initDrag(press(5, 6, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1));
        assertEquals(MolCanvas.NAV_NONE, CANVAS.getNavMode());
        assertEquals(5, CANVAS.getDraggedPointerX());
        assertEquals(6, CANVAS.getDraggedPointerY());
        // The middle button selects zoom. Button 1 alone, in the press above, selects no
        // navigation and only records the pointer position.
        CANVAS.initDrag(press(0, 0, InputEvent.BUTTON2_DOWN_MASK, MouseEvent.BUTTON2));
        assertEquals(MolCanvas.NAV_ZOOM, CANVAS.getNavMode());
        // Ctrl+Shift together with button 1 selects 3D rotation.
        CANVAS.initDrag(press(0, 0, InputEvent.BUTTON1_DOWN_MASK | InputEvent.CTRL_DOWN_MASK
                                    | InputEvent.SHIFT_DOWN_MASK, MouseEvent.BUTTON1));
        assertEquals(MolCanvas.NAV_ROTATE3D, CANVAS.getNavMode());
    }

    @Test
    public void dragAcrossTheWidthTurnsHalfWayAboutTheVerticalAxis() {
        CANVAS.setSize(200, 100);
        // Width 200 and a drag from x=0 to x=100 covers half the width. The y coordinate stays at
        // 50, so only the horizontal part of the drag turns the transform.
        CANVAS.initDrag(press(0, 50, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1));
        CTransform3D u = new CTransform3D();
        CANVAS.rot3D(press(100, 50, 0, MouseEvent.BUTTON1), u);
        // half the width: a quarter turn about y takes the front (+z) to the right (+x)
        DPoint3 p = new DPoint3(0, 0, 1);
        u.transform(p);
        assertEquals(1, p.x, 1e-9);
        assertEquals(0, p.y, 1e-9);
        assertEquals(0, p.z, 1e-9);
    }
}
