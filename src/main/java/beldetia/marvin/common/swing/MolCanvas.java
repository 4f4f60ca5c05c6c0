package beldetia.marvin.common.swing;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * The component a Marvin panel draws its structures on. Besides painting (left to the subclasses through
 * their {@link MolPainter}), it keeps the state of a view navigation drag: the last pointer position and
 * the navigation mode chosen when the drag started.
 */
public abstract class MolCanvas extends JComponent {

    private static final long serialVersionUID = 1L;

    /** No navigation: the drag goes to the editing tool. */
    public static final int NAV_NONE = 0;
    /** Vertical drag zooms the view (middle button). */
    public static final int NAV_ZOOM = 8;
    /** Drag rotates the view in 3D (Ctrl+Shift with the left button). */
    public static final int NAV_ROTATE3D = 24;

    /** Pointer position of the last drag event, in pixels. */
    public int draggedPointerX;
    public int draggedPointerY;

    private int navMode = NAV_NONE;

    /** The painter that draws this canvas's structures. */
    public abstract MolPainter getPainter();

    /** The navigation mode of the current drag ({@link #NAV_NONE}, {@link #NAV_ZOOM}, {@link #NAV_ROTATE3D}). */
    public int getNavMode() {
        return navMode;
    }

    /**
     * Starts a drag at the pressed event: stores the pointer and chooses the navigation mode from the
     * button and modifiers.
     */
    public void initDrag(MouseEvent ev) {
        draggedPointerX = ev.getX();
        draggedPointerY = ev.getY();
        int mod = ev.getModifiersEx();
        // Ctrl and Shift must both be down; either one alone gives no navigation.
        int both = InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK;
        // The middle button zooms whatever modifiers are held.
        if (ev.getButton() == MouseEvent.BUTTON2) {
            navMode = NAV_ZOOM;
        } else if (ev.getButton() == MouseEvent.BUTTON1 && (mod & both) == both) {
            navMode = NAV_ROTATE3D;
        } else {
            // The mode stays set until the next initDrag, so it holds for the whole drag.
            navMode = NAV_NONE;
        }
    }

    public int getDraggedPointerX() {
        return draggedPointerX;
    }

    public void setDraggedPointerX(int x) {
        draggedPointerX = x;
    }

    public int getDraggedPointerY() {
        return draggedPointerY;
    }

    public void setDraggedPointerY(int y) {
        draggedPointerY = y;
    }

    /**
     * The fixed point of a navigation transform: the structure's center for a 3D rotation and for a zoom
     * alike, so the structure turns and grows in place.
     * @param nav the navigation mode
     * @param center the center of the shown structures, in model coordinates
     */
    public DPoint3 calcTransformCenter(int nav, DPoint3 center) {
        // Only the 3D rotation keeps the center's depth; every other mode gets z = 0.
        return new DPoint3(center.x, center.y, nav == NAV_ROTATE3D ? center.z : 0);
    }

    /**
     * Sets {@code u} to the rotation of a 3D navigation drag from the stored pointer position to the
     * event's: about the in-plane axis perpendicular to the drag, half a turn for a drag across the
     * whole canvas width.
     */
    public void rot3D(MouseEvent e, CTransform3D u) {
        double dx = e.getX() - draggedPointerX;
        double dy = e.getY() - draggedPointerY;
        double len = Math.hypot(dx, dy);
        // A drag back to the same pixel gives no rotation instead of a turn about a zero-length
        // axis.
        if (len == 0) {
            u.setIdentity();
            return;
        }
        // At least 1, so a canvas not yet laid out does not divide by zero.
        double width = Math.max(1, getWidth());
        // The axis (dy, dx, 0) is perpendicular to the drag in the screen plane. A 100-pixel
        // horizontal drag on a 400-pixel canvas turns about y by pi/4.
        u.setRotation(dy, dx, 0, Math.PI * len / width);
    }
}
