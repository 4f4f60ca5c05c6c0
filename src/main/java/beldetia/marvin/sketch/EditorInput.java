package beldetia.marvin.sketch;

import beldetia.struc.DPoint3;

/**
 * The pointer state of the editor in screen coordinates: the current and the former pointer
 * location, the drag start, whether a drag is going on and whether the pointer is inside the
 * canvas.
 */
public class EditorInput {
    private DPoint3 location = new DPoint3();
    private DPoint3 former = new DPoint3();
    private DPoint3 dragStart = null;
    private boolean dragged;
    private boolean mouseInside;
    private boolean moved;
    private int modifiers;

    /** Forgets the pointer history. */
    public void reset() {
        location = new DPoint3();
        former = new DPoint3();
        dragStart = null;
        dragged = false;
        mouseInside = false;
        moved = false;
        modifiers = 0;
    }

    /** The current pointer location (a copy). */
    public DPoint3 getPointerLocation() {
        // A copy, so callers cannot move the stored location.
        return new DPoint3(location);
    }

    /** Moves the pointer; the former location is kept for the movement vector and angle. */
    public void setPointerLocation(DPoint3 p) {
        // The old location object becomes the former one; the new one is copied, so the caller's
        // point is never shared.
        former = location;
        location = new DPoint3(p);
        if (dragged && dragStart == null) {
            dragStart = new DPoint3(former);
        }
        // Only x and y count as movement; z is ignored.
        if (former.x != location.x || former.y != location.y) {
            moved = true;
        }
    }

    /** The vector from the former to the current location. */
    public DPoint3 getPointerMovementVector() {
        return new DPoint3(location.x - former.x, location.y - former.y, location.z - former.z);
    }

    public double getPointerDeltaX() {
        return location.x - former.x;
    }

    public double getPointerDeltaY() {
        return location.y - former.y;
    }

    /**
     * The angle (radians) the pointer turned around {@code o} between the former and the current
     * location, in (-pi, pi].
     */
    public double getPointerMovementAngleFromPoint(DPoint3 o) {
        double a0 = Math.atan2(former.y - o.y, former.x - o.x);
        double a1 = Math.atan2(location.y - o.y, location.x - o.x);
        double d = a1 - a0;
        // Brings the difference into (-pi, pi], e.g. from 170 to -170 degrees the raw -340 becomes
        // +20.
        while (d > Math.PI) {
            d -= 2 * Math.PI;
        }
        while (d <= -Math.PI) {
            d += 2 * Math.PI;
        }
        return d;
    }

    /** The direction (radians) from the drag start to the current location; 0 without a drag. */
    public double getPointerDragPhi() {
        if (dragStart == null) {
            return 0;
        }
        // Measured from the drag start, not from the former location.
        return Math.atan2(location.y - dragStart.y, location.x - dragStart.x);
    }

    /** Whether the pointer moved since the last drag start. */
    public boolean isPointerMoved() {
        return moved;
    }

    public boolean isDragged() {
        return dragged;
    }

    /** Starts or ends a drag; starting one clears the moved flag and marks the drag start. */
    public void setDragged(boolean b) {
        // A repeated start keeps the first drag start and the moved flag; only a real start resets
        // them.
        if (b && !dragged) {
            dragStart = new DPoint3(location);
            moved = false;
        } else if (!b) {
            dragStart = null;
        }
        dragged = b;
    }

    public boolean isMouseInside() {
        return mouseInside;
    }

    public void setMouseInside(boolean b) {
        mouseInside = b;
    }

    /** The modifier keys of the last mouse event. */
    public int getModifiers() {
        return modifiers;
    }

    public void setModifiers(int m) {
        modifiers = m;
    }
}
